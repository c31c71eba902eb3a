// Tests the race's overlays on the desktop start, over the loaded test level: the result screen shows the stars earned, and the refuel screen sells fuel for 100 coins or restarts the race without them.
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.effects.LevelManager;
import app.game.Actor;
import app.game.BaseScreen;
import app.game.GameManager;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.HeadlessGame;

public class RaceOverlaysTest {
    HeadlessGame game;
    GameplayScreen race;

    @Before
    public void race() throws Exception {
        game = HeadlessGame.start();
        // Selects level 0 and dispatches 500 on the game thread; the wait also requires a player
        // and no overlay, so every test starts from a race that is running.
        game.run(() -> {
            LevelManager.selectLevel(0);
            app.effects.GameManager.dispatchEvent(500);
        });
        assertTrue("the test level's race starts", game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen
                && GameplayScreen.player != null && GameplayScreen.activeScreen == null, 20000));
        race = (GameplayScreen) GameManager.currentScreen;
    }

    @After
    public void exit() {
        game.exit();
    }

    /**
     * Sets the overlay through game.run, so it happens on the game thread between frames.
     */
    void show(BaseScreen overlay) throws Exception {
        game.run(() -> GameplayScreen.setActiveScreen(overlay));
    }

    void tap(Actor button) throws Exception {
        game.tap((int) button.getPosX(), (int) button.getPosY());
    }

    /**
     * Returns the name of the attachment in slot star1, star2 or star3 of the result's animation
     * state, which is star or starEmpty; the test reads it inside game.run.
     */
    static String star(LevelResultScene result, int i) {
        return result.uiStage.animState.findSlot("star" + i).getAttachment().getName();
    }

    @Test
    public void theResultScreenShowsTheStarsEarned() throws Exception {
        // As GameplayScreen.completeStage ends a race finished second with two stars
        LevelResultScene result = (LevelResultScene) race.garageScreen;
        game.run(() -> {
            // The placing, the overlay and the star count are set in one game.run, so no frame
            // runs between them.
            GameplayScreen.player.sortKey = 2;
            GameplayScreen.setActiveScreen(result);
            LevelResultScene.setStarCount(2);
        });
        assertTrue("two stars", game.waitFor(() -> result.currentStars == 2, 5000));
        // a third would come one star effect later
        Thread.sleep(1500);
        String[] stars = new String[3];
        game.run(() -> {
            for (int i = 0; i < 3; i++)
                stars[i] = star(result, i + 1);
        });
        // Two filled slots and an empty third; a third star added late would show here as star.
        assertEquals("star", stars[0]);
        assertEquals("star", stars[1]);
        assertEquals("starEmpty", stars[2]);
    }

    @Test
    public void refuellingCostsHundredCoinsAndTheRaceGoesOn() throws Exception {
        // As GameplayScreen.updateNitro shows it after five seconds on an empty tank
        CoinPurchaseScreen refuel = (CoinPurchaseScreen) race.boostScreen;
        game.run(() -> {
            // 150 coins and an empty tank: after the 100-coin refill, 50 remain.
            GameSettings.coins = 150;
            GameplayScreen.player.fuel = 0;
        });
        show(refuel);
        // the first touch up is the release of the pedal still held; the second buys
        tap(refuel.cancelButton);
        tap(refuel.cancelButton);
        // activeScreen going back to null shows that the overlay has closed.
        assertTrue("the race goes on", game.waitFor(() -> GameplayScreen.activeScreen == null, 5000));
        assertEquals(50, GameSettings.getCoins());
        // Fuel above 0 shows the refill really happened, not only that the overlay closed.
        assertTrue(GameplayScreen.player.fuel > 0);
    }

    @Test
    public void withoutTheCoinsTheRaceRestarts() throws Exception {
        CoinPurchaseScreen refuel = (CoinPurchaseScreen) race.boostScreen;
        // One coin short of the 100-coin price.
        game.run(() -> GameSettings.coins = 99);
        show(refuel);
        tap(refuel.cancelButton);
        tap(refuel.cancelButton);
        // The refusal asks for a restart, and answer 0 accepts it.
        assertEquals("Please restart game.", game.dialog().title);
        game.answerDialog(0);
        // A GameplayScreen that is a different object from the one @Before kept means the race was
        // built again.
        assertTrue("a new race", game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen && GameManager.currentScreen != race, 10000));
        // The coins are left untouched when the refuel is refused.
        assertEquals(99, GameSettings.getCoins());
    }
}
