/*
 * Runs game initialisation through GameManager, then returns a new splash screen to show first.
 */
package app.effects;

import app.game.Component;
import app.menu.levelselect.SplashScreen;

public class GameLauncher {
    public static Component launch() {
        GameManager.initGame();
        return new SplashScreen();
    }
}
