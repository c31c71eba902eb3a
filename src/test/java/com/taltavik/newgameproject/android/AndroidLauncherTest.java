/*
 * Checks the plain start under Robolectric: with consent already stored, the game view goes into
 * the root layout at once, and three driven frames create the game manager, show SplashScreen as
 * the first screen, and put the game's remote-config defaults in place.
 */
package com.taltavik.newgameproject.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.AnalyticsClient;
import app.game.GameManager;
import app.menu.levelselect.SplashScreen;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    @Test
    public void startsTheGameUpToTheSplashScreen() throws Exception {
        AndroidLauncher launcher = GameHost.startWithConsent();
        assertSame(launcher.rootLayout, launcher.gameView.getParent());

        // Three frames are enough to reach the splash screen.
        GameHost.runGame(launcher, 3);

        assertNotNull(launcher.game.gameManager);
        assertTrue("first screen: " + GameManager.currentScreen, GameManager.currentScreen instanceof SplashScreen);
        assertEquals("the game's remote-config defaults are put", "5", AnalyticsClient.getConfigValue("levelLock", null));
    }
}
