// Tests the desktop boot chain without a window: MainGame on the desktop platform, under libGDX's headless backend with a GL that only answers, reaches the splash screen.
package com.taltavik.newgameproject.desktop;

import static org.junit.Assert.assertTrue;

import app.game.GameManager;
import app.menu.levelselect.SplashScreen;

import org.junit.Test;

import testsupport.HeadlessGame;

public class DesktopBootTest {
    @Test
    public void theDesktopStartReachesTheSplashScreen() throws Exception {
        // start() already waits for a first screen other than the one an earlier game left behind.
        HeadlessGame game = HeadlessGame.start();
        // The result is ignored: the assertion after exit checks the same screen and prints it on
        // failure.
        game.waitFor(() -> GameManager.currentScreen instanceof SplashScreen, 10000);
        // Exit comes before the assertion, so a failing run still stops the backend loop.
        game.exit();
        assertTrue("first screen: " + GameManager.currentScreen, GameManager.currentScreen instanceof SplashScreen);
    }
}
