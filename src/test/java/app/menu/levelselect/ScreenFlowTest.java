// Tests the screen flow on the desktop start, as a player taps through it: splash, level map, shop, race with its loading overlay, pause, result, credits, refuel, settings, the developer level picker, and a change that waits for an ad.
package app.menu.levelselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ad.manager.AdManager;
import app.data.Storage;
import app.effects.LevelManager;
import app.game.Actor;
import app.game.GameManager;
import app.gameplay.scene.GameSettings;
import app.scene.CoinPurchaseScreen;
import app.scene.LevelResultScene;
import app.scene.LoadingScreen;
import app.scene.PauseScreen;
import app.scene.SettingsScreen;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.taltavik.newgameproject.desktop.DesktopPlatform;
import com.taltavik.riextensions.admanager.implementations.ServersideAd;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import testsupport.HeadlessGame;

public class ScreenFlowTest {
    HeadlessGame game;
    /**
     * Kept so a test can stop the game and start a new one on the same stored preferences.
     */
    String prefs;

    @After
    public void exit() throws Exception {
        // If start threw before game was set, there is nothing to wait for or exit.
        if (game == null)
            return;
        // A race still loading is let finish first (a level the assets lack goes back to the map), so
        // its loading thread does not run on into the next test's game
        game.waitFor(() -> !(GameManager.currentScreen instanceof GameplayScreen && GameplayScreen.activeScreen instanceof LoadingScreen), 20000);
        game.exit();
    }

    /** Starts the desktop game with the given stored preferences (key, value, ...). */
    void start(String... stored) throws Exception {
        prefs = Files.createTempDirectory("prefs") + "/";
        HeadlessPreferences p = new HeadlessPreferences("com.taltavik.game", prefs);
        // stored is read in pairs, key then value. A trailing key with no value makes stored[i +
        // 1] throw.
        for (int i = 0; i < stored.length; i += 2)
            p.putString(stored[i], stored[i + 1]);
        // Flushed before the game starts, so it reads these values on its first load.
        p.flush();
        game = HeadlessGame.start(new DesktopPlatform(), true, prefs);
    }

    /**
     * Unlike a bare assertTrue, a timeout here reports the current screen, the overlay and any
     * dialog title, which shows where the flow stopped.
     */
    void waitUntil(String what, BooleanSupplier condition) throws Exception {
        if (!game.waitFor(condition, 20000))
            throw new AssertionError(what + "; screen " + GameManager.currentScreen + ", overlay " + GameplayScreen.activeScreen
                    + (game.dialog() != null ? ", dialog \"" + game.dialog().title + "\"" : ""));
    }

    /** Waits for the race: its loading overlay has closed over the loaded level. */
    GameplayScreen raceLoaded() throws Exception {
        waitUntil("the race is loaded", () -> GameManager.currentScreen instanceof GameplayScreen && GameplayScreen.player != null
                && GameplayScreen.activeScreen == null);
        return (GameplayScreen) GameManager.currentScreen;
    }

    /**
     * An interrupted look-up counts as no dialog. This lets the method serve as a BooleanSupplier
     * for waitUntil.
     */
    boolean dialogOpen() {
        try {
            return game.dialog() != null;
        } catch (InterruptedException e) {
            return false;
        }
    }

    void tap(Actor button) throws Exception {
        // Taps at the actor's position, with the coordinates cut down to int.
        game.tap((int) button.getPosX(), (int) button.getPosY());
    }

    @Test
    public void aTapOnTheSplashStartsLevelOneBehindItsLoadingOverlay() throws Exception {
        // Without stored preferences this is a first start, so the splash is showing and a tap
        // starts level 1.
        start();
        assertTrue(GameManager.currentScreen instanceof SplashScreen);
        game.tap(640, 360);
        waitUntil("the race starts", () -> GameManager.currentScreen instanceof GameplayScreen);
        assertEquals(1, LevelManager.getCurrentLevel().getLevelNumber());
        // Checked right after the screen changes, while the loading overlay still covers the
        // level.
        assertTrue("the level loads behind the loading overlay", GameplayScreen.activeScreen instanceof LoadingScreen);
        raceLoaded();
        // After loading, the overlay's target progress must be exactly 100.
        assertEquals(100, LoadingScreen.getTargetProgress(), 0);
    }

    @Test
    public void afterLevelOneTheSplashLeadsToTheLevelMapWhoseLevelOpensTheShop() throws Exception {
        // With level 1's status stored, level 2 unlocked and the tutorial marked as played, the
        // splash goes on to the level map.
        start("LEVEL_STATUS_1", "40_3", "LEVEL_STATUS_2", "UNLOCKED", "isTutorialPlayed", "true");
        waitUntil("the level map follows the splash", () -> GameManager.currentScreen instanceof LevelSelectScreen);
        LevelSelectScreen map = (LevelSelectScreen) GameManager.currentScreen;
        // a locked level stays on the map
        game.tap((int) map.levelBones[2].getWorldX(), (int) map.levelBones[2].getWorldY());
        // A tap that should change nothing cannot be waited for, so the screen is checked after a
        // fixed second.
        Thread.sleep(1000);
        assertSame(map, GameManager.currentScreen);
        game.tap((int) map.levelBones[1].getWorldX(), (int) map.levelBones[1].getWorldY());
        waitUntil("the shop follows the level", () -> GameManager.currentScreen instanceof ShopScreen);
        assertEquals(2, LevelManager.getCurrentLevel().getLevelNumber());
        tap(((ShopScreen) GameManager.currentScreen).backButton);
        waitUntil("back returns to the map", () -> GameManager.currentScreen instanceof LevelSelectScreen);
    }

    @Test
    public void pauseResumesRestartsAndQuitsToTheSplash() throws Exception {
        start();
        game.tap(640, 360);
        GameplayScreen race = raceLoaded();

        // pause returns only after the menu takes taps. The same PauseScreen object is tapped
        // again below, which relies on race.menuScreen being reused from one pause to the next.
        PauseScreen pause = pause(race);
        assertSame(pause, GameplayScreen.activeScreen);
        game.tap(pause.stage, "resumeBox");
        waitUntil("play resumes", () -> GameplayScreen.activeScreen == null);

        pause(race);
        game.tap(pause.stage, "restartBox");
        waitUntil("restart is asked", this::dialogOpen);
        // Answer 0 is the one that lets the restart go ahead, as the following waits expect.
        game.answerDialog(0);
        // Waiting for the old race to go first is needed because raceLoaded would also accept the
        // old screen.
        waitUntil("the old race is left", () -> GameManager.currentScreen != race);
        GameplayScreen restarted = raceLoaded();
        assertNotSame(race, restarted);
        assertEquals(1, LevelManager.getCurrentLevel().getLevelNumber());

        // The restarted race has its own pause button and menu, so pause is called on it and not
        // on race.
        game.tap(pause(restarted).stage, "quitBox");
        waitUntil("quitting is asked", this::dialogOpen);
        game.answerDialog(0);
        // level 1 is not completed yet, so the menu is the splash
        waitUntil("the splash follows", () -> GameManager.currentScreen instanceof SplashScreen);
    }

    @Test
    public void pauseSettingsSwitchesLeaveTheRacePausedAndResumeWorksOnceThePanelIsClosed() throws Exception {
        start();
        game.tap(640, 360);
        PauseScreen pause = pause(raceLoaded());
        game.tap(pause.stage, "settingsBox");
        SettingsScreen settings = pause.settingsScreen;
        waitUntil("the settings panel opens", settings::isOpen);
        // the pause buttons see every tap after the open panel: no switch may lie over one of them
        turnEverySwitchOff(settings);
        // Checked after all three switches, since any of those taps could have reached a pause
        // button underneath.
        assertSame("the race stays paused", pause, GameplayScreen.activeScreen);
        assertFalse("nothing is asked", dialogOpen());
        // a tap on an empty spot closes the panel
        game.tap(1000, 650);
        waitUntil("the panel closes", () -> !settings.isOpen());
        // each switch still shows what is stored, though later animations replaced its own
        for (String slot : new String[] { "SOUND", "MUSIC", "vibration" })
            assertEquals(slot + "_off", settings.menu.animState.findSlot(slot).getAttachment().getName());
        game.tap(pause.stage, "resumeBox");
        waitUntil("play resumes", () -> GameplayScreen.activeScreen == null);
    }

    /** Taps the panel's SOUND, MUSIC and VIBRATION switches in turn, each once its setting is stored. */
    void turnEverySwitchOff(SettingsScreen settings) throws Exception {
        // Each switch is tapped only after the previous setting has changed, so one switch's
        // animation cannot swallow the next tap.
        game.tap(settings.stage, "soundBound");
        waitUntil("sound is off", () -> !GameSettings.isSfxEnabled());
        game.tap(settings.stage, "musicBound");
        waitUntil("music is off", () -> !GameSettings.isMusicEnabled());
        game.tap(settings.stage, "vibrationBound");
        waitUntil("vibration is off", () -> !GameSettings.isVibrationEnabled());
    }

    /** Taps the race's pause button and waits until the pause menu takes taps. */
    PauseScreen pause(GameplayScreen race) throws Exception {
        tap(race.pauseButton);
        // menuScreen is read after the tap and cast to PauseScreen. The wait then covers the
        // menu's opening.
        PauseScreen pause = (PauseScreen) race.menuScreen;
        waitUntil("the pause menu takes taps", () -> pause.inputEnabled);
        return pause;
    }

    /** Finishes the loaded level as its finish line does and waits until the result takes taps. */
    LevelResultScene finish(GameplayScreen race) throws Exception {
        // Sent through run, so garageScreen is already the active overlay when run returns.
        game.run(race::finishLevel);
        LevelResultScene result = (LevelResultScene) race.garageScreen;
        assertSame(result, GameplayScreen.activeScreen);
        waitUntil("the result takes taps", () -> result.inputEnabled);
        return result;
    }

    @Test
    public void theResultShowsTheFinishAndTheFirstTimeLeadsToTheLevelMap() throws Exception {
        start();
        game.tap(640, 360);
        LevelResultScene result = finish(raceLoaded());
        // starCount is static and reflects the level just finished.
        assertEquals("a quick finish earns 3 stars", 3, LevelResultScene.starCount);
        // playerName holds the finish time as text. Finishing at once gives a zero time.
        assertEquals("00 : 00", result.playerName);
        // The stored status of level 1 must begin with "0_" after an immediate finish.
        assertTrue(Storage.getString("LEVEL_STATUS_1", "").startsWith("0_"));
        assertEquals("level 2 is unlocked", "UNLOCKED", Storage.getString("LEVEL_STATUS_2", null));
        // until the map's tutorial has been played, next shows the level map
        game.tap(result.medalPanel, "nextBox");
        waitUntil("the level map follows", () -> GameManager.currentScreen instanceof LevelSelectScreen);
    }

    @Test
    public void nextStartsTheFollowingLevelAlsoWhenItIsTheLastOne() throws Exception {
        start("isTutorialPlayed", "true");
        game.tap(640, 360);
        GameplayScreen race = raceLoaded();
        // the level finished is the one before the last: next starts the last one (the credits come after it)
        game.run(() -> LevelManager.selectLevel(LevelManager.getLastLevelIndex() - 1));
        game.tap(finish(race).medalPanel, "nextBox");
        // Only the change of screen is waited for. Its type is asserted afterwards, so a failure
        // names the screen that actually came.
        waitUntil("the next race follows", () -> GameManager.currentScreen != race && GameManager.currentScreen != null);
        assertTrue(GameManager.currentScreen instanceof GameplayScreen);
        assertTrue(LevelManager.isCurrentLevelLast());
        // The assets hold no level 30: the game asks for its bundle and, offline, goes back to the map
        // with an alert, which is waited for so that it does not reach the next test's game
        game.waitFor(this::dialogOpen, 30000);
    }

    @Test
    public void theLastLevelEndsInTheCreditsWhoseBackButtonReturnsToTheMap() throws Exception {
        start("isTutorialPlayed", "true");
        game.tap(640, 360);
        GameplayScreen race = raceLoaded();
        // Selecting the last level under the loaded race makes its result lead on to the credits.
        game.run(() -> LevelManager.selectLevel(LevelManager.getLastLevelIndex()));
        LevelResultScene result = finish(race);
        game.tap(result.medalPanel, "nextBox");
        waitUntil("the credits follow the last level", () -> GameManager.currentScreen instanceof CreditsScreen);
        tap(((CreditsScreen) GameManager.currentScreen).backButton);
        waitUntil("the level map follows", () -> GameManager.currentScreen instanceof LevelSelectScreen);
    }

    @Test
    public void fiveSecondsOnAnEmptyTankOpenTheRefuelScreenWhoseRefuelResumesTheRace() throws Exception {
        // The game starts with 150 stored coins, so the player has coins when the refuel screen
        // opens.
        start("coins", "150");
        game.tap(640, 360);
        GameplayScreen race = raceLoaded();
        // Set on the game thread. The screen must appear within waitUntil's 20 s limit.
        game.run(() -> GameplayScreen.player.fuel = 0);
        waitUntil("the refuel screen opens", () -> GameplayScreen.activeScreen instanceof CoinPurchaseScreen);
        // boostScreen is expected to be the same object as the overlay just seen.
        CoinPurchaseScreen refuel = (CoinPurchaseScreen) race.boostScreen;
        // the first touch up after it opens is the release of a pedal: it is ignored
        tap(refuel.cancelButton);
        assertEquals(0, GameplayScreen.player.fuel, 0);
        // The second tap on the same button is the one taken, and it refuels.
        tap(refuel.cancelButton);
        assertTrue("refuelled", GameplayScreen.player.fuel > 0);
        waitUntil("play resumes", () -> GameplayScreen.activeScreen == null);
    }

    @Test
    public void settingsTogglesAreStoredForTheNextStartAndTheCreditsAreOneTapAway() throws Exception {
        start("LEVEL_STATUS_1", "40_3", "isTutorialPlayed", "true");
        waitUntil("the level map follows the splash", () -> GameManager.currentScreen instanceof LevelSelectScreen);
        LevelSelectScreen map = (LevelSelectScreen) GameManager.currentScreen;
        SettingsScreen settings = map.settingsPanel;
        game.tap(map.hitTester, "settingBox");
        // Asserted without a wait, so the panel must open while the tap itself is handled.
        assertTrue(settings.isOpen());
        // each toggle flips its setting when its animation has played
        turnEverySwitchOff(settings);
        // Turning vibration back on leaves different stored values: sound and music off, vibration
        // on. The restart checks all three.
        game.tap(settings.stage, "vibrationBound");
        waitUntil("vibration is on again", GameSettings::isVibrationEnabled);

        game.tap(settings.stage, "creditsBound");
        waitUntil("the credits open", () -> GameManager.currentScreen instanceof CreditsScreen);
        game.key(Input.Keys.BACK);
        waitUntil("back returns to the map", () -> GameManager.currentScreen instanceof LevelSelectScreen);

        // Stopping and restarting on the same preferences directory shows the toggles were stored,
        // not just held in memory.
        game.exit();
        game = HeadlessGame.start(new DesktopPlatform(), true, prefs);
        assertFalse(GameSettings.isSfxEnabled());
        assertFalse(GameSettings.isMusicEnabled());
        assertTrue(GameSettings.isVibrationEnabled());
    }

    @Test
    public void theDebugKeyOpensTheLevelPickerWhoseStartGoesToTheShopWithThePickedLevel() throws Exception {
        start();
        game.tap(640, 360);
        raceLoaded();
        game.key(Input.Keys.Q);
        waitUntil("the level picker opens", () -> GameManager.currentScreen instanceof LevelSelectScreen2);
        LevelSelectScreen2 picker = (LevelSelectScreen2) GameManager.currentScreen;
        // levelButtons[2] picks level 3, as the picker's level field confirms.
        tap(picker.levelButtons[2]);
        assertEquals(3, picker.level);
        tap(picker.startButton);
        waitUntil("the shop follows", () -> GameManager.currentScreen instanceof ShopScreen);
        assertEquals(3, LevelManager.getCurrentLevel().getLevelNumber());
        // The pick is stored as the string "3" under lastLoadedLevel.
        assertEquals("3", Storage.getString("lastLoadedLevel", null));
    }

    @Test
    public void theResultWaitsForTheAdShownAtTheFinishAndComesWhenItCloses() throws Exception {
        start();
        game.tap(640, 360);
        GameplayScreen race = raceLoaded();
        ServersideAd ad = new ServersideAd();
        // Starts as "", not null, so assertNull proves the lambda actually wrote a null overlay.
        final Object[] overlayAtTheFinish = { "" };
        game.run(() -> {
            // ads on, with an interstitial ready to show and none shown in the last minute
            AdManager.initCaches();
            // A last-shown time of 0 makes the last ad look long past, so the interval check lets
            // one show.
            AdManager.lastShownTime = 0;
            app.effects.GameManager.adsDisabled = false;
            // The ad is placed under the "start" key, which is the key checked after the finish.
            AdManager.getAdCache().put("start", ad);
            race.finishLevel();
            // Captured in the same run as finishLevel, before any later frame can open the result.
            overlayAtTheFinish[0] = GameplayScreen.activeScreen;
        });
        assertTrue("the ad is shown at the finish", ad.isReady());
        assertNull("the result waits for the ad to close", overlayAtTheFinish[0]);
        // the stand-in reports the ad closed at once; the result follows that report
        waitUntil("the result follows the ad", () -> GameplayScreen.activeScreen == race.garageScreen);
        // Once shown, the ad's entry must be gone from the cache.
        assertFalse(AdManager.isCachedAd("start"));
        // Waiting for the ad does not change the stars: an immediate finish still earns 3.
        assertEquals(3, LevelResultScene.starCount);
    }
}
