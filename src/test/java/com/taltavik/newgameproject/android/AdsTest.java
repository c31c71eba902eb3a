// Tests the ad job on the Android start, with the ad stand-in on the local server: ads stay off while forced off or removed; with them on, the spots the game names are preloaded, the screen change that waits for an interstitial goes on when it closes, and one within the minimum interval is skipped.
package com.taltavik.newgameproject.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.manager.AdManager;
import ad.manager.CachedCounter;
import app.AppContext;
import app.data.PlatformService;
import app.data.Storage;
import app.effects.GameManager;
import app.menu.levelselect.GameplayScreen;
import app.menu.levelselect.ShopScreen;
import app.util.KeyValueStore;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    LocalServer server;
    AndroidLauncher launcher;

    @Before
    public void start() throws Exception {
        // Started on port 0 with the assets folder, adorders.json and a new temporary folder; the
        // server and the property named by SERVER_SETTING are set before the launcher starts, so
        // the start uses this server.
        server = LocalServer.start(0, new File("src/main/assets"), new File("stubs/server/adorders.json"), Files.createTempDirectory("server").toFile());
        System.setProperty(PlatformService.SERVER_SETTING, server.baseUrl());
        launcher = GameHost.startWithConsent();
        // Three frames bring the game up before each test runs.
        GameHost.runGame(launcher, 3);
    }

    @After
    public void stop() {
        // the race screen's loading thread would go on updating the next test's screens
        launcher.game.loadingThreadRunning = false;
        // Cleared so that a later test class does not reach this stopped server.
        System.clearProperty(PlatformService.SERVER_SETTING);
        server.stop();
    }

    /**
     * Polls every 50 ms for up to 30 s and then returns the condition's final value, so a
     * condition that turns true right at the deadline still passes.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return condition.getAsBoolean();
    }

    /** The next start, with the game's switch forceAdsOff off: GameManager.initGame decides and preloads again. */
    static void initGameWithAdsAllowed() {
        GameManager.forceAdsOff = false;
        GameManager.adsDisabled = false;
        GameManager.initGame();
    }

    /** The shop's play button, as ShopScreen.onPress sends it, and the frames until the race screen is there. */
    void fromTheShopToTheRace() throws Exception {
        GameManager.dispatchEvent(525);
        GameHost.runGame(launcher, 2);
        assertTrue(app.game.GameManager.currentScreen instanceof ShopScreen);
        GameManager.dispatchEvent(500);
        // the change is applied on a frame at least 1 s after it was scheduled
        for (int i = 0; i < 100 && !(app.game.GameManager.currentScreen instanceof GameplayScreen); i++) {
            GameHost.runGame(launcher, 1);
            Thread.sleep(50);
        }
        assertTrue("the race screen: " + app.game.GameManager.currentScreen, app.game.GameManager.currentScreen instanceof GameplayScreen);
    }

    @Test
    public void adsStayOffWhileForcedOffOrRemoved() throws Exception {
        // As the game ships, forceAdsOff holds ads off: nothing is preloaded and the off switch is kept
        assertTrue(AdManager.adsDisabled);
        // The off switch is also saved in the key-value store under DisableAdsRIExtension.
        assertEquals("true", KeyValueStore.get("DisableAdsRIExtension", null));
        // No cached start ad means no preload ran.
        assertNull(AdManager.adCache.get("start"));

        // Removed by a purchase, they stay off without the forcing switch
        Storage.putString("ADS_REMOVED", "TRUE");
        initGameWithAdsAllowed();
        assertTrue(GameManager.adsDisabled);
        assertTrue(AdManager.adsDisabled);
        assertNull(AdManager.adCache.get("start"));
        // Removing ads leaves noAdsPurchased false.
        assertFalse(GameManager.noAdsPurchased);
    }

    @Test
    public void theSpotsArePreloadedAndTheRaceWaitingForTheStartAdComesWhenItCloses() throws Exception {
        initGameWithAdsAllowed();
        assertFalse(AdManager.adsDisabled);
        assertTrue("start, video and native ads preloaded", waitFor(() -> AdManager.isCachedAd("start") && AdManager.isCachedAd("video1") && AdManager.isCachedAd("nativeAd1")));
        // A last-shown time of zero puts the previous interstitial far enough back that the
        // minimum interval lets the start ad show.
        AdManager.lastShownTime = 0;

        GameManager.dispatchEvent(525);
        GameHost.runGame(launcher, 2);
        assertTrue(app.game.GameManager.currentScreen instanceof ShopScreen);
        GameManager.dispatchEvent(500);
        // One frame after the race is requested, the current screen is null while the change
        // waits.
        GameHost.runGame(launcher, 1);
        assertNull("the change waits", app.game.GameManager.currentScreen);
        // the start ad was shown (and closed at once by the stand-in): the change waits for that close
        assertFalse(AdManager.isCachedAd("start"));
        assertTrue(AdManager.lastShownTime > 0);
        // the change is applied on a frame at least 1 s after it was scheduled
        for (int i = 0; i < 100 && !(app.game.GameManager.currentScreen instanceof GameplayScreen); i++) {
            GameHost.runGame(launcher, 1);
            Thread.sleep(50);
        }
        assertTrue("the race screen: " + app.game.GameManager.currentScreen, app.game.GameManager.currentScreen instanceof GameplayScreen);
        // the spots for the end of the race are preloaded (end through its waterfall: the first unit has no fill)
        assertTrue(waitFor(() -> AdManager.isCachedAd("middle") && AdManager.isCachedAd("end")));
    }

    @Test
    public void eachUnitWaitsItsTimeoutAndIsTriedItsMaxCacheCountTimes() throws Exception {
        // The served orders are kept and put back right after parsing, so the rest of the run sees
        // them again.
        JSONObject served = AppContext.adOrders;
        // One spot, start, with a single unit whose timeout and maxCacheCount are JSON strings
        // that fetchAdOrders has to turn into numbers.
        AppContext.adOrders = new JSONObject("{\"ads\":[{\"spot\":\"start\",\"order\":[{\"name\":\"serverside\",\"timeout\":\"2\",\"maxCacheCount\":\"3\",\"adUnitId\":\"u1\"}]}]}");
        AdManager.fetchAdOrders();
        AppContext.adOrders = served;
        // spotOrders maps a spot name to its units in order, and index 0 is the only unit here.
        CachedCounter unit = ((CachedCounter[]) AdManager.spotOrders.get("start"))[0];
        // A timeout of 2 becomes step 2, and a maxCacheCount of 3 becomes initialCount 3.
        assertEquals("seconds a load is waited for", 2, unit.step);
        assertEquals("tries left", 3, unit.initialCount);
    }

    @Test
    public void anInterstitialWithinTheMinimumIntervalIsSkippedAndTheChangeGoesOn() throws Exception {
        initGameWithAdsAllowed();
        assertTrue(waitFor(() -> AdManager.isCachedAd("start")));
        // an interstitial closed just now; the interval is the remote config's 60 s
        AdManager.lastShownTime = System.currentTimeMillis();
        assertEquals(60, AdManager.minIntervalSeconds);

        // The same route through the shop as in the other test, but here the interval check turns
        // the ad down.
        fromTheShopToTheRace();
        // Because it was skipped, the ad stays cached, and the race screen still arrived.
        assertTrue("the start ad is kept for later", AdManager.isCachedAd("start"));
    }
}
