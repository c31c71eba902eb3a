/*
 * Holds the game's global settings and player progress in static fields: the sound, music and
 * vibration switches, coins, lives, the level name and the tutorial flag. Each switch setter saves
 * its value to Storage as the text "true" or "false". load reads those values back with a default
 * of "true", so a fresh install starts with every switch on. Call load before relying on the
 * getters. It also refills lives and reads coins, which saveCoins and purchaseWithCoins write
 * back. The on* methods are empty hooks that run at fixed points.
 */
package app.gameplay.scene;

import app.data.Storage;
import app.effects.FadeController;
import app.effects.GameManager;
import app.effects.LevelManager;
import app.effects.SoundManager;
import app.effects.VehicleConfig;
import app.menu.levelselect.GameplayScreen;

public class GameSettings {
    public static boolean vibrationEnabled = true;
    public static boolean sfxEnabled = true;
    public static boolean musicEnabled = true;

    public static int coins;
    public static int lives;
    public static String levelName ;
    public static boolean tutorialPlayed;
    public static boolean isFirstLaunch;

    /**
     * addCoins and spendCoins change only the in-memory count; the coins key in Storage changes
     * only through saveCoins or purchaseWithCoins.
     */
    public static void addCoins(int amt){coins += amt;}
    public static void spendCoins(int amt){coins -= amt;}
    /**
     * Turning music on calls stopFade, and turning it off calls finishFade, before the choice is
     * stored under storageMusic.
     */
    public static void setMusicEnabled(boolean enable) {
        musicEnabled = enable;
        if (enable) {
            FadeController.stopFade();
        } else{
            FadeController.finishFade();
        }
        Storage.putString("storageMusic", musicEnabled + "");
    }

    public static void setSfxEnabled(boolean enable) {
        sfxEnabled = enable;
        // Only disabling runs resetAllSounds; enabling leaves current sounds alone.
        if(!enable){
            SoundManager.resetAllSounds();
        }
        Storage.putString("storageSFX", sfxEnabled + "");
    }

    public static void setVibrationEnabled(boolean enable) {
        vibrationEnabled = enable;
        Storage.putString("storageVibration", vibrationEnabled + "");
    }

    public static int getLives(){return  lives;}
    public static int getCoins(){return  coins;}

    public static void addGameScore(int count){
        // Adds to recordCount on the current GameplayScreen instance, so a gameplay screen must
        // exist when this runs.
        GameplayScreen.instanceGetter().recordCount+=count;
    }
    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static boolean isSfxEnabled() {
        return sfxEnabled;
    }

    public static boolean isTutorialPlayed() {
        return tutorialPlayed;
    }

    public static void load() {
        // isFirstLaunch becomes true once level 1 is completed.
        setFirstLaunch(LevelManager.isLevelCompleted(1));
        sfxEnabled = Boolean.parseBoolean(Storage.getString("storageSFX", "true"));
        musicEnabled = Boolean.parseBoolean(Storage.getString("storageMusic", "true"));
        vibrationEnabled = Boolean.parseBoolean(Storage.getString("storageVibration", "true"));
        onLoadExtra();
        onLoaded();
        // Lives are not read from Storage here; any count of zero or below, such as a field never
        // set, is refilled to 5 by resetLives.
        if(getLives()<=0){
            resetLives();
        }
        setLevelName(levelName);
        onInit();

        if (GameManager.noAdsPurchased){
            // markTutorialPlayed stores "true" before the read below, so with noAdsPurchased that
            // read always yields true.
            markTutorialPlayed();
        }
        tutorialPlayed = Boolean.parseBoolean(Storage.getString("isTutorialPlayed", "false"));
        // A missing coins key gives 0.
        coins = Integer.parseInt(Storage.getString("coins","0"));
    }

    public static void purchaseWithCoins(VehicleConfig vehicleConfig) {

       Storage.putString(vehicleConfig.typeKey+"_PURCHASED","true");
       // The price is rankScore rounded up, so a rankScore of 12.3 costs 13 coins; the purchase
       // flag and the new balance are both saved at once.
       coins -=   (int)Math.ceil( vehicleConfig.rankScore);
       Storage.putString("coins",coins+"");
       vehicleConfig.purchased = true;
       System.out.println("-----INSIDE PURCHASE BY COINS------"+ coins);
    }

    public static void resetLives() {
        lives = 5;
        onReset();
    }

    public static void saveCoins() {
        Storage.putString("coins", coins+"");
        onSave();
    }
    public static void onReset() {}
    public static void setFirstLaunch(boolean b) {isFirstLaunch = b;}
    public static void onLoaded(){}
    public static void onInit() {}
    public static void onSave() {}
    public static void onLoadExtra() {}

    public static void markTutorialPlayed() {
        GameSettings.tutorialPlayed = true;
        Storage.putString("isTutorialPlayed", GameSettings.tutorialPlayed + "");
    }

    public static void setLevelName(String levelKey) {
        levelName = levelKey;
    }

}
