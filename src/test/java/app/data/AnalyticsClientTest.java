// Tests the analytics and remote-config job: the screens read the remote values through AnalyticsClient (a missing one keeps its default), and the game's events reach AnalyticsManager with their parameters.
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ad.manager.AdManager;
import analytics.AnalyticsManager;
import app.menu.levelselect.SplashScreen;

import com.game.engine.remoteconfig.RemoteConfig;

import org.junit.After;
import org.junit.Test;

import testsupport.HeadlessGame;

public class AnalyticsClientTest {
    /**
     * The remote keys these tests may set. stop() puts null back for each of them, so the next
     * game start finds none of them.
     */
    static final String[] KEYS = { "adInterval", "levelLock", "showIAP", "removeAdsVariant" };
    HeadlessGame game;

    @After
    public void stop() {
        // The game is null when the test failed before starting it.
        if (game != null)
            game.exit();
        for (String key : KEYS)
            RemoteConfig.values.put(key, null);
    }

    @Test
    public void theSplashScreenReadsRemoteValuesAndDefaultsForTheMissingOnes() throws Exception {
        // What a remote-config fetch would have brought: two of the four values
        RemoteConfig.values.put("adInterval", "45");
        RemoteConfig.values.put("removeAdsVariant", "false");
        game = HeadlessGame.start();
        assertTrue(game.waitFor(() -> app.game.GameManager.currentScreen instanceof SplashScreen, 10000));

        // The remote "45" arrives as the int 45 in GameConfig.adInterval and is also copied into
        // AdManager.minIntervalSeconds.
        assertEquals(45, GameConfig.adInterval);
        assertEquals(45, AdManager.minIntervalSeconds);
        assertFalse(GameConfig.removeAdsVariant);
        // levelLock was never put, so it keeps its default of 5.
        assertEquals("default level lock", 5, GameConfig.levelLock);
        // showIAP was never put either, so it must equal showIAPDefault.
        assertEquals("default", GameConfig.showIAPDefault, GameConfig.showIAP);
    }

    @Test
    public void levelStartClearAndRatingReachAnalyticsWithTheirParameters() throws Exception {
        game = HeadlessGame.start();
        assertTrue(game.waitFor(() -> app.game.GameManager.currentScreen instanceof SplashScreen, 10000));

        // Each call runs on the game thread, and the test then reads the static eventParams. The
        // level and unlocked level arrive as the strings "3" and "5".
        game.run(() -> AnalyticsClient.logLevelStart(3, 5));
        assertEquals("3", AnalyticsManager.eventParams.get("level"));
        assertEquals("5", AnalyticsManager.eventParams.get("unlockedLevel"));

        game.run(() -> AnalyticsClient.logLevelClear(3, 5));
        assertEquals("a level never cleared has rank 0", "0", AnalyticsManager.eventParams.get("rank"));

        game.run(() -> AnalyticsClient.logRateApp(4));
        // The rating is passed as a string too, "4".
        assertEquals("4", AnalyticsManager.eventParams.get("rating"));
        // (the home key's event: AndroidJobsTest; downloadFailed: app.game.BundleDownloadTest)
    }
}
