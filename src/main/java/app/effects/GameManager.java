/*
 * Holds the game's shared static state and drives startup, screen switching and interstitial ads.
 * bootstrap registers a GameManager instance as the ad listener, loads UI assets and installs the
 * screen from GameLauncher.launch, which first runs initGame to set up levels, settings, vehicles,
 * layers and the ads state. Screen changes go through changeLevel. It tears down the current
 * screen and stores the target code in pendingAction, then either calls createState at once or
 * shows a cached ad, in which case onAdDismissed later hands pendingAction to ChangeScheduler.
 * Separately, loadAssetBundles reads the saved checksum response and refreshes it from a server on
 * a background thread.
 */
package app.effects;

import ad.manager.AdManager;
import ad.manager.AdManagerListener;
import app.util.ParamMap;
import app.util.Utils2;
import app.data.PlatformService;
import app.data.StoreManager;
import app.data.Storage;
import app.data.MainGame;
import app.editor.Logger;
import app.game.ChangeScheduler;
import app.game.Component;
import app.game.GeometryUtils;
import app.game.ResourceRegistry;
import app.gameplay.scene.GameSettings;
import app.gameplay.scene.PlayScene;
import app.menu.levelselect.CreditsScreen;
import app.menu.levelselect.GameplayScreen;
import app.menu.levelselect.LevelSelectScreen;
import app.menu.levelselect.LevelSelectScreen2;
import app.menu.levelselect.LoadingScreen;
import app.menu.levelselect.ShopScreen;
import app.menu.levelselect.SplashScreen;
import app.ui.dialog.UiAssets;
import app.ui.group.CollisionManager;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import game.menu.CarSelectMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class GameManager implements AdManagerListener {

    public static TextureHandle[] assetBundles;
    /**
     * Set from the local checksum file by loadAssetBundles, then replaced by the server response
     * once the background request in that method returns.
     */
    public static String recentChecksumResponse;
    /**
     * Only cleared by reset here; changeLevel declares a local of the same name that shadows it
     * and works on app.game.GameManager.currentScreen instead.
     */
    public static Component currentState;
    /**
     * -1 means no pending change. changeLevel stores its target state code here, and onAdDismissed
     * passes it to ChangeScheduler once the ad closes.
     */
    public static int pendingAction = -1;


    //Flags
    public static boolean isInitialized = false;
    public static boolean gameReady = false;
    public static boolean firstRunDone = false;
    public static boolean settingsLoaded = false;
    /**
     * Recomputed by updateAdsState from the purchase flags; changeLevel shows ads only while it is
     * false.
     */
    public static boolean adsDisabled = false;
    /**
     * While true, initGame sets adsDisabled after updateAdsState, so purchases and store state no
     * longer decide it.
     */
    public static boolean forceAdsOff = true;

    /**
     * Returns the whole text of recentChecksumResponse.txt in the local storage path, or null when
     * the file is missing or any step throws.
     */
    public static String readChecksumFile() {
        String jsonString = null;

        try {
            File recentChecksumResponseFile = new File(Gdx.files.getLocalStoragePath() + "/recentChecksumResponse.txt");

            if (recentChecksumResponseFile.exists()) {
                FileInputStream fin = new FileInputStream(recentChecksumResponseFile);

                // Sized from File.length so the array holds the whole file; its bytes serve only
                // to test whether a read succeeds.
                byte[] data = new byte[(int) recentChecksumResponseFile.length()];
                try {
                    if (fin.read(data) == -1) {
                        return jsonString;
                    }

                    // The \A delimiter makes the Scanner return the entire file as one token. An
                    // empty file gives null: next finds no token, throws NoSuchElementException,
                    // and the inner catch prints it.
                    jsonString = new Scanner(recentChecksumResponseFile).useDelimiter("\\A").next();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path after the stream opens, including the early return.
                    fin.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonString = null;
        }
        return jsonString;
    }

    /**
     * Replaces the file in full; errors are printed, not thrown.
     */
    public static void writeChecksumFile(String jsonString) {
        FileOutputStream fout = null;
        try {
            File recentChecksumResponseFile = new File(Gdx.files.getLocalStoragePath() + "/recentChecksumResponse.txt");

            // Opening the stream truncates the file, so a null jsonString, whose getBytes call
            // then throws, leaves the file empty.
            fout = new FileOutputStream(recentChecksumResponseFile);
            fout.write(jsonString.getBytes());
            fout.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Covers the case where write throws before the close inside the try block runs.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Does nothing unless both the saved preloaded_assets_bundles list and the local
     * assets_bundles_extracted folder exist.
     */
    public static void loadAssetBundles() {
        // Runs first, so recentChecksumResponse holds the saved response even when no request is
        // sent.
        GameManager.recentChecksumResponse = GameManager.readChecksumFile();
        String preloadedBundlesList = Storage.getString("preloaded_assets_bundles", (String) null);
        if (preloadedBundlesList != null) {
            if (Gdx.files.local("assets_bundles_extracted").exists()) {
                // Entries are split by | and their fields by comma; only each entry's first field
                // is kept. Example: "city,3|desert,5" becomes "city.zip|desert.zip".
                String[] preloadedBundles = GeometryUtils.splitString(preloadedBundlesList, "|");
                String bundles = "";
                if (preloadedBundles.length > 0) {
                    for (int i = 0; i < preloadedBundles.length; i++) {
                        String[] preloadedBundle = GeometryUtils.splitString(preloadedBundles[i], ",");
                        // The separator follows every name except the last, so the list has no
                        // trailing |.
                        if (i != preloadedBundles.length - 1) {
                            bundles += preloadedBundle[0] + ".zip|";
                        } else {
                            bundles += preloadedBundle[0] + ".zip";
                        }
                    }
                }
                final String bundleNames = bundles;
                // The request runs off the calling thread, so this method returns before
                // recentChecksumResponse is updated.
                new Thread(new Runnable() {
                    public void run() {
                        String url = "http://assets.example/RemoteAssets/getAssetBundle.php";

                        String params;

                        // Desktop builds send fixed package and version parameters instead of the
                        // device parameters from Utils2.
                        if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
                            params = Utils2.toQueryString(Utils2.getDeviceParams(false));
                        } else {
                            params = "&packageName=com.example.offroadracing" + "&appVersion=16";
                        }

                        params += "&bundleName=" + bundleNames;

                        // The initialize=true flag is appended only here; the response replaces
                        // the field and is then written back to the checksum file.
                        GameManager.recentChecksumResponse = PlatformService.sendRequest(url, params + "&initialize=true");
                        GameManager.storeChecksum(recentChecksumResponse);

                    }
                }).start();
            }
        }
    }

    /**
     * Returns the static state to its starting values (Initializer runs it on a fresh start).
     */
    public static void reset() {
        assetBundles = null;
        // the bundle maps are built again, once, by the first lookup of this start
        app.game.BundleManager.preloadedBundles = null;
        recentChecksumResponse = null;
        currentState = null;
        pendingAction = -1;
        isInitialized = false;
        gameReady = false;
        firstRunDone = false;
        settingsLoaded = false;
        adsDisabled = false;
        forceAdsOff = true;
        // Every value here matches its field initialiser; tutorialCompleted has none and so starts
        // false as well.
        noAdsPurchased = false;
        cameraZoom = 1;
        musicEnabled = true;
        rivalAssets = false;
        starsLimit = 50;
        tutorialCompleted = false;
        showHints = true;
        storeAvailable = false;
    }

    public static void storeChecksum(String response) {
        GameManager.writeChecksumFile(response);
    }

    /**
     * Ads count as removed when either the local noAdsPurchased flag or StoreManager reports
     * removal; initGame can still override this through forceAdsOff.
     */
    public static void updateAdsState() {
        adsDisabled = noAdsPurchased || StoreManager.isAdsRemoved();
        StoreManager.isAdsRemoved();
    }

    /**
     * Read by updateAdsState; reset clears it.
     */
    public static boolean noAdsPurchased = false;

    /**
     * VehicleRegistry.initVehicles builds configs whose body paths depend on rivalAssets, so that
     * flag must be set before this runs.
     */
    public static void initGame() {
        LevelManager.initLevels();
        GameSettings.load();
        VehicleRegistry.initVehicles();
        CollisionManager.initLayers();

        LevelManager.selectLevel(0);
        updateAdsState();

        // With forceAdsOff at its starting value of true, adsDisabled always ends up true here, so
        // interstitials are disabled and nothing is downloaded below.
        if (forceAdsOff) adsDisabled = true;
        if (adsDisabled) {
            AdManager.disableInterstitialAds();
        } else {
            AdManager.enableInterstitialAds();
        }

        Logger.logLevel("disable Ads" + adsDisabled, (short) 1);
        // Prefetches the three named ads only when ads are on; changeLevel later checks the start
        // and middle ones with isCachedAd.
        if (!adsDisabled) {
            AdManager.downloadAd("start");
            AdManager.downloadAd("video1");
            AdManager.downloadAd("nativeAd1");
        }
    }

    /**
     * Plays the buttonForward sound through SoundManager.playSoundLooped, passing false.
     */
    public static void showBanner() {
        SoundManager.playSoundLooped(VehicleStates.SoundIds.buttonForward, false);
    }

    /**
     * gameReady is set last, after the UI assets are loaded and cameraZoom is reset.
     */
    public static void resetGameState() {
        if (PlatformService.getDayOfMonth() == 0) {
            PlatformService.getDayOfMonth();
        }
        UiAssets.loadAssets();
        GameManager.cameraZoom = 1.0f;


        gameReady = true;
    }

    /**
     * The listener registered here is a fresh instance, but its callbacks touch only static state,
     * so it behaves the same as any other instance.
     */
    public static void bootstrap() {
        Logger.version = 231;
        AdManager.setListener(new GameManager());

        resetGameState();
        ResourceRegistry.enabled = true;
        // The first screen is assigned directly rather than through createState, so updateCount is
        // not set to 516 for it.
        app.game.GameManager.currentScreen = GameLauncher.launch();
    }


    /**
     * Reset to 1 by both resetGameState and reset.
     */
    public static float cameraZoom = 1;
    public static boolean musicEnabled = true;
    /**
     * When true, VehicleConfig.applyConfig picks rival body files for several vehicles; it is read
     * only while configs are built.
     */
    public static boolean rivalAssets = false;
    public static int starsLimit = 50;
    public static boolean tutorialCompleted;
    public static boolean showHints = true;
    public static boolean storeAvailable = false;

    /**
     * Computes a progress rank, stores it in PlayScene.cooldown and logs the inputs.
     */
    public static void logStarsAndRank() {
        int lastLevelUnlocked = LevelManager.getSavedLastUnlockedLevel();
        int totalStars = 0;

        // Sums getLevelRank over level numbers 1 to 30 (i + 1).
        for (int i = 0; i < 30; i++) {
            totalStars += LevelManager.getLevelRank(i + 1);
        }


        int highestCompletedLevel = LevelManager.getHighestCompletedLevel();
        // Floored at 1 so the stars denominator below is at least 3 and never zero.
        if (highestCompletedLevel < 1) highestCompletedLevel = 1;

        float rank = 0;
        int city1 = 0;
        int city2 = 0;
        // The order-based rank is used only when exactly two level indexes are stored and both map
        // to a non-zero order.
        if (LevelManager.levelIndexes.size() == 2) {
            city1 = LevelManager.getLevelOrder(LevelManager.levelIndexes.get(0));
            city2 = LevelManager.getLevelOrder(LevelManager.levelIndexes.get(1));
        }

        if (city1 != 0 && city2 != 0) {
            // The two orders summed over 8 pick a step: orders 1 and 3 give 0.5 and rank 0.7; a
            // ratio above 1 matches no branch and leaves rank at 0.
            float cityRank = (city1 + city2) / 8f;

            if (cityRank <= 0.25) {
                rank = 1;
            } else if (cityRank <= 0.5) {
                rank = 0.7f;
            } else if (cityRank <= 0.75) {
                rank = 0.5f;
            } else if (cityRank <= 1) {
                rank = 0.2f;
            }
        } else {
            // Averages unlocked progress over 30 levels with stars over three per completed level:
            // 15 unlocked, 30 stars and highest completed 10 give (0.5 + 1.0) / 2 = 0.75.
            float completedLevelsRank = 1 * ((float) lastLevelUnlocked) / 30;
            float starsRank = 1 * ((float) totalStars) / (highestCompletedLevel * 3);

            rank = (completedLevelsRank + starsRank) / 2;
        }

        // The average can exceed 1 when totalStars passes three per completed level, so the value
        // goes through GeometryUtils.clamp with bounds 0 and 1 first.
        PlayScene.cooldown = GeometryUtils.clamp(0.0f, 1.0f, rank);

        Logger.log("Total Stars            : " + totalStars);
        Logger.log("Last Level Unlocked    : " + lastLevelUnlocked);
        Logger.log("rank                   : " + PlayScene.cooldown);
    }

    /**
     * app.game.GameManager.currentScreen must be non-null here; during changeLevel it stays null until the new
     * state is created.
     */
    public static void dispatchEvent(int eventID) {
        // every screen except the splash screen re-centres the pointer
        if (eventID != 516) app.game.GameManager.moveViewport(app.game.GameManager.screenWidth / 2, app.game.GameManager.screenHeight / 2);
        app.game.GameManager.currentScreen.setPoolIndex(eventID);
    }

    /**
     * The state code is stored in app.game.GameManager.updateCount before the screen is built. An unlisted code
     * leaves currentScreen unchanged, which is null when called from changeLevel.
     */
    public static void createState(int state) {
        app.game.GameManager.updateCount = state;
        switch (state) {
            case 500:
                app.game.GameManager.currentScreen = new GameplayScreen();
                break;
            case 508:
                app.game.GameManager.currentScreen = new LevelSelectScreen();
                break;
            case 522:
                app.game.GameManager.currentScreen = new LevelSelectScreen2();
                break;
            case 516:
                app.game.GameManager.currentScreen = new SplashScreen();
                break;
            case 502:
                app.game.GameManager.currentScreen = new CreditsScreen();
                break;
            case 525:
                app.game.GameManager.currentScreen = new ShopScreen();
                break;
            case 524:
                app.game.GameManager.currentScreen = new LoadingScreen();
                break;
            case 30000:
                app.game.GameManager.currentScreen = new CarSelectMenu();
                break;
        }
        // This also applies to unlisted codes: every state except 516 asks the platform for a
        // render.
        if (state != 516) MainGame.instance.platform.requestRender();
    }

    /**
     * A screen must be current on entry, because its layer is read at once.
     */
    public static void changeLevel(int newAction) {
        Component currentState = app.game.GameManager.currentScreen;
        app.game.GameManager.previousLayer = currentState.layer;
        // From here until createState runs, currentScreen is null; the ad callbacks guard against
        // this with try/catch.
        app.game.GameManager.currentScreen = null;

        ResourceRegistry.disposeAll();
        currentState.init();

        // Stored on every path, even when createState runs below, so onAdDismissed always sees the
        // latest target.
        pendingAction = newAction;

        boolean bFromGamePlay = false;


        // The GameplayScreen-to-508 case is tested first, so the general gameplay branch further
        // down handles only other targets leaving GameplayScreen.
        if (currentState instanceof GameplayScreen) bFromGamePlay = true;

        // when an ad is shown, the new state is created after returning from it
        if (currentState instanceof GameplayScreen && newAction == 508) {
            // A cached start ad is preferred, then a cached middle ad; in both cases createState
            // waits for onAdDismissed.
            if (!GameManager.adsDisabled && AdManager.isCachedAd("start")) {
                // The middle ad is fetched while the start ad shows, so the next switch has
                // another cached ad to try.
                AdManager.downloadAd("middle");
                AdManager.showAd("start");
            } else if (!GameManager.adsDisabled && AdManager.isCachedAd("middle")) {
                AdManager.downloadAd("start");
                AdManager.showAd("middle");
            } else {
                // Without a usable ad the state is built at once, and the start ad is requested
                // again.
                AdManager.downloadAd("start");
                createState(newAction);
            }
        } else if(currentState instanceof ShopScreen && newAction == 500){
            // Leaving the shop for gameplay (500) follows the same start-then-middle preference.
            if (!GameManager.adsDisabled && AdManager.isCachedAd("start")) {
                AdManager.showAd("start");
                AdManager.downloadAd("middle");
                AdManager.downloadAd("end");
            }
            else if (!GameManager.adsDisabled && AdManager.isCachedAd("middle")){
                AdManager.showAd("middle");
                AdManager.downloadAd("middle");
                AdManager.downloadAd("start");
            }
            else {
                AdManager.downloadAd("middle");
                createState(newAction);
            }
        }else if (bFromGamePlay) {
            // Example: target 525 from gameplay with only the middle ad cached shows middle and
            // fetches start and end.
            if (!GameManager.adsDisabled && AdManager.isCachedAd("start")) {
                AdManager.showAd("start");
                AdManager.downloadAd("middle");
                AdManager.downloadAd("end");
            } else if (!GameManager.adsDisabled && AdManager.isCachedAd("middle")) {
                AdManager.showAd("middle");
                AdManager.downloadAd("start");
                AdManager.downloadAd("end");
            } else {
                AdManager.downloadAd("start");
                createState(newAction);
            }
        } else {
            // Changes that start outside these screens never show an ad.
            createState(newAction);
        }
    }

    /**
     * Only logs; the state change is driven by onAdDismissed.
     */
    @Override
    public void onAdHidden() {
        Logger.logLevel("onadshown", (short) 1);
    }

    /**
     * The try/catch covers a null currentScreen, which happens while changeLevel waits for an ad
     * to close.
     */
    @Override
    public void onAdCached(String name) {
        Logger.log("onAdDownloadEvent(" + name + ")");
        try {
            app.game.GameManager.currentScreen.setTag(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdFailed(String name) {
        // setLabel runs before the log line, so if it throws, the failure is printed but not
        // logged.
        try {
            app.game.GameManager.currentScreen.setLabel(name);
            Logger.log("onAdDownloadFailed(" + name + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors, received data and reset events from AdManager are ignored; these three methods are
     * empty.
     */
    @Override
    public void onError() {
    }

    @Override
    public void onAdDismissed() {
        Logger.logLevel("onReturnFromAdEvent ", (short) 1);
        // Completes a change that changeLevel deferred for an ad; pendingAction is not reset to -1
        // afterwards.
        ChangeScheduler.scheduleChange(pendingAction);
    }

    @Override
    public void onDataReceived(ParamMap data) {
    }

    @Override
    public void onReset() {
    }

}
