// Tests the Credits screen on the desktop start: opened as the settings panel opens it, the credits scroll by themselves, and the back button or the back key returns to the level select.
package app.menu.levelselect;

import static org.junit.Assert.assertTrue;

import app.game.GameManager;

import com.badlogic.gdx.Input;

import org.junit.After;
import org.junit.Test;

import testsupport.HeadlessGame;

public class CreditsTest {
    /**
     * Each test starts its own game. The field stays null if the start throws, and the teardown
     * checks for that.
     */
    HeadlessGame game;

    @After
    public void exit() {
        if (game != null)
            game.exit();
    }

    CreditsScreen openCredits() throws Exception {
        // After dispatching the event, waits up to 10 s for a CreditsScreen and returns it.
        game.run(() -> app.effects.GameManager.dispatchEvent(502));
        assertTrue(game.waitFor(() -> GameManager.currentScreen instanceof CreditsScreen, 10000));
        return (CreditsScreen) GameManager.currentScreen;
    }

    @Test
    public void theCreditsScrollAndBackReturnsToTheLevelSelect() throws Exception {
        game = HeadlessGame.start();
        CreditsScreen credits = openCredits();
        // A one-element array lets the lambda given to game.run hand the starting top back to the
        // test thread.
        float[] top = new float[1];
        game.run(() -> top[0] = credits.creditsRoot.top);
        // Scrolling counts only once top has dropped by more than 5. For example, from 300 it must
        // fall below 295.
        assertTrue("the credits scroll", game.waitFor(() -> credits.creditsRoot != null && credits.creditsRoot.top < top[0] - 5, 5000));

        game.tap((int) credits.backButton.getPosX(), (int) credits.backButton.getPosY());
        assertTrue(game.waitFor(() -> GameManager.currentScreen instanceof LevelSelectScreen, 10000));

        // Opening the credits a second time checks the back key from the same starting point as
        // the button.
        openCredits();
        game.key(Input.Keys.BACK);
        assertTrue(game.waitFor(() -> GameManager.currentScreen instanceof LevelSelectScreen, 10000));
    }
}
