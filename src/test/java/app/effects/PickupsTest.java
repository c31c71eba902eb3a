// Tests the pickups and markers of the shipped level 1 on the desktop start: the start signal holds the clock, coins, the multi coin, fuel and the booster are taken on contact, a checkpoint becomes the restart point, and the level-clear node ends the level.
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameEntity;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;
import app.physics.BodyHolder;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.HeadlessGame;

// The level-clear test ends the race, so it runs last (z...), after the refuel screen has been left (y...)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickupsTest {
    static HeadlessGame game;
    static GameplayScreen race;
    static boolean clockRanAtStart;

    @BeforeClass
    public static void race() throws Exception {
        game = HeadlessGame.start();
        game.run(() -> {
            LevelManager.selectLevel(1);
            GameManager.dispatchEvent(500);
        });
        // Requiring activeScreen to be null as well means no overlay screen is open, so the bike
        // can be moved and the clock watched straight away. The wait gives up after 30 s and fails
        // the setup.
        assertTrue("level 1's race starts", game.waitFor(() -> app.game.GameManager.currentScreen instanceof GameplayScreen
                && GameplayScreen.player != null && GameplayScreen.activeScreen == null, 30000));
        // Both values are read in one game-thread run, before the start signal's sequence can set
        // timerRunning, so clockRanAtStart records the clock as the race was loaded.
        game.run(() -> {
            race = (GameplayScreen) app.game.GameManager.currentScreen;
            clockRanAtStart = race.timerRunning;
        });
    }

    @AfterClass
    public static void exit() {
        game.exit();
    }

    /**
     * Names are the records' names in level 1's map, such as coin.700 or checkPoint.1; the test
     * casts the result to the type that record builds.
     */
    static GameEntity entity(String name) {
        return app.game.LevelManager.sceneEntities.get(name);
    }

    /**
     * Carries the bike through the game's own physics to the point (level pixels, chassis centre):
     * high above the level, a step a few frames at a time so the camera follows, then down onto it.
     */
    static void ride(float x, float y) throws Exception {
        // The position is copied out through an array because the lambda runs on the game thread
        // and cannot assign the method's locals.
        float[] at = new float[2];
        game.run(() -> {
            at[0] = GameplayScreen.player.position.posX;
            at[1] = GameplayScreen.player.position.posY;
        });
        // Level y grows downward (place negates it for the physics world), so a small y such as
        // 150 is near the top of the level, clear of the ground and its pickups.
        float high = 150;
        // One step per 150 px of horizontal distance, rounded up, plus 2, so at least one raised
        // step always exists. Example: from x 300 to 700, ceil(400 / 150) = 3 and + 2 gives 5
        // steps, so the bike is placed at t = 0, 0.2, ... 1.0. With no horizontal distance it
        // still gives 2 steps: start, high, target.
        int steps = (int) Math.ceil(Math.abs(x - at[0]) / 150f) + 2;
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            // The first placement keeps the bike's current height and the last one sets the target
            // height. Every placement between is at the high line, so the path does not touch what
            // lies along the ground.
            place(at[0] + (x - at[0]) * t, i == 0 || i == steps ? (i == 0 ? at[1] : y) : high);
            // Four frames per step give the camera, and any pickup the bike passes, time to
            // respond before the next jump.
            frames(4);
        }
        // The repeated placement zeroes whatever speed gravity gave the bike in the last frames.
        // The ten frames after it let the game's contact handling see the bike resting on the
        // point.
        place(x, y);
        frames(10);
    }

    /** Waits until the race has stepped the given number of frames. */
    static void frames(int n) throws Exception {
        // The counter is read on the calling thread, not through game.run; the wait fails the test
        // if the race has not advanced n frames within 10 s.
        int start = GameplayScreen.frameCounter;
        assertTrue("the race steps", game.waitFor(() -> GameplayScreen.frameCounter >= start + n, 10000));
    }

    static void place(float x, float y) throws Exception {
        // Every body of the bike is moved by the same offset, worked out from the chassis, so
        // wheels and rider keep their places relative to it. Only the chassis centre lands exactly
        // on the point.
        game.run(() -> {
            Bike bike = GameplayScreen.player;
            Vector2 c = bike.chassisBody.getPosition();
            // Level pixels are divided by Bike.PIXELS to get world units, and y is negated because
            // the physics world's y points up.
            float dx = x / Bike.PIXELS - c.x, dy = -y / Bike.PIXELS - c.y;
            app.data.PeekIterator<String> bodies = bike.cache.getBodies().keyIterator();
            while (bodies.moveNext()) {
                BodyHolder holder = bike.cache.getBodies().get(bodies.getCurrent());
                holder.body.setTransform(holder.body.getPosition().x + dx, holder.body.getPosition().y + dy, holder.body.getAngle());
                // Both speeds are cleared so the bike does not carry the momentum of its last
                // frame into the new place.
                holder.body.setLinearVelocity(0, 0);
                holder.body.setAngularVelocity(0);
            }
        });
    }

    @Test
    public void aStartSignalHoldsTheClockUntilItsStartLight() throws Exception {
        // This test runs first by name, so the value was taken before any other test let frames
        // pass.
        assertFalse("a level with a LevelStartSignal starts with the clock stopped", clockRanAtStart);
        CountdownObject signal = (CountdownObject) entity("LevelStartSignal");
        // Up to 15 s is allowed for the signal's whole sequence before the clock must run.
        assertTrue("stop, start: the clock runs", game.waitFor(() -> race.timerRunning, 15000));
        // Once the clock runs, the signal's actor must show goId, tying the clock start to the
        // signal's last light.
        assertEquals(CountdownObject.goId, signal.actor.vertexCount);
        int seconds = race.elapsedSeconds;
        // 90 frames is 1.5 s at the 60 frames a second the refuel test counts with, so at least
        // one whole second must have been added.
        frames(90);
        assertTrue("the race time counts", race.elapsedSeconds > seconds);
    }

    /**
     * Adds up every coin the level marks collected: 10 for a multi coin, 1 for any other.
     * Subtracting this from GameSettings.getCoins() gives the count before any pickup; e.g. 120
     * coins with one coin and one multi coin taken gives 120 - 11 = 109.
     */
    static int coinsTaken() {
        int taken = 0;
        // keysArray yields Objects, so each name is cast back to String before the lookup.
        for (Object name : app.game.LevelManager.sceneEntities.keysArray())
            if (entity((String) name) instanceof CoinPickup && ((CoinPickup) entity((String) name)).collected)
                taken += ((CoinPickup) entity((String) name)).isMultiCoin ? 10 : 1;
        return taken;
    }

    @Test
    public void coinsAreTakenOnceOnContact() throws Exception {
        CoinPickup coin = (CoinPickup) entity("coin.700");
        // The baseline subtracts all coins taken so far, so coins the ride happens to touch on its
        // way are counted on both sides and the check does not depend on the path.
        int coins = GameSettings.getCoins() - coinsTaken();
        ride(coin.position.posX, coin.position.posY);
        assertTrue("the coin is taken", coin.collected);
        int taken = coinsTaken();
        // Holds only if each collected coin added exactly its worth to the settings' count.
        assertEquals("one coin each", coins + taken, GameSettings.getCoins());
        // still over it: no second count
        place(coin.position.posX, coin.position.posY);
        frames(10);
        assertEquals(coins + taken, GameSettings.getCoins());
    }

    @Test
    public void multiCoinIsWorthTen() throws Exception {
        CoinPickup coin = (CoinPickup) entity("multiCoin.1");
        assertTrue(coin.isMultiCoin);
        int coins = GameSettings.getCoins() - coinsTaken();
        ride(coin.position.posX, coin.position.posY);
        assertTrue(coin.collected);
        // Because coinsTaken counts the multi coin as 10, this equality holds only if taking it
        // added 10.
        assertEquals(coins + coinsTaken(), GameSettings.getCoins());
    }

    @Test
    public void fuelPickupFillsTheTank() throws Exception {
        GameEntity fuel = entity("fuel.1");
        // Lowering the tank to 5 first makes the refill visible. The 0.5 tolerance leaves room for
        // fuel burned in the frames after pickup.
        game.run(() -> GameplayScreen.player.fuel = 5);
        ride(fuel.position.posX, fuel.position.posY);
        assertEquals(GameplayScreen.player.config.maxFuel, GameplayScreen.player.fuel, 0.5f);
        // isSkipUpdate being true after contact is what marks the pickup as taken and no longer
        // updated.
        assertTrue("taken once", fuel.isSkipUpdate());
    }

    @Test
    public void boosterFillsNitroWhichTheNitroKeyBurns() throws Exception {
        BoosterPickup booster = (BoosterPickup) entity("booster.1");
        // Emptying the nitro first means a full tank can only come from this booster.
        game.run(() -> GameplayScreen.player.nitroFuel = 0);
        ride(booster.position.posX, booster.position.posY);
        assertTrue(booster.collected);
        assertEquals(GameplayScreen.player.getMaxNitro(), GameplayScreen.player.nitroFuel, 0.01f);
        // SPACE held: nitro on, the tank burns; released: off
        game.run(() -> game.game.keyDown(Keys.SPACE));
        assertTrue("nitro on", game.waitFor(() -> GameplayScreen.player.nitroActive, 2000));
        // Twenty frames of nitro must lower the tank measurably below full.
        frames(20);
        assertTrue("nitro burns", GameplayScreen.player.nitroFuel < GameplayScreen.player.getMaxNitro());
        game.run(() -> game.game.keyUp(Keys.SPACE));
        assertTrue("nitro off", game.waitFor(() -> !GameplayScreen.player.nitroActive, 2000));
    }

    @Test
    public void checkpointPassedIsTheRestartPoint() throws Exception {
        CheckPoint checkpoint = (CheckPoint) entity("checkPoint.1");
        // player.driver holds the last checkpoint the bike reached; before this ride it must not
        // be checkPoint.1.
        assertNotEquals(checkpoint, GameplayScreen.player.driver);
        ride(checkpoint.position.posX, checkpoint.position.posY);
        assertSame(checkpoint, GameplayScreen.player.driver);
        // The actor showing checkPointOnId is how the raised flag is read.
        assertEquals("the flag goes up", CheckPoint.checkPointOnId, checkpoint.actor.vertexCount);
        // further on, the bike crashes: the race goes on from the checkpoint
        ride(checkpoint.position.posX + 400, checkpoint.position.posY);
        // onDeath is called directly on the game thread instead of arranging a real crash.
        game.run(() -> GameplayScreen.player.onDeath());
        // Allows 60 px around the checkpoint's x and up to 10 s for the restart delay.
        assertTrue("back at the checkpoint", game.waitFor(() -> Math.abs(GameplayScreen.player.position.posX - checkpoint.position.posX) < 60, 10000));
    }

    @Test
    public void yAnEmptyTankOpensTheRefuelScreen() throws Exception {
        game.run(() -> GameplayScreen.player.fuel = 0);
        // 180 frames is three seconds, short of the 300 frames the refuel screen waits for.
        frames(180);
        assertEquals("not before five seconds (300 frames)", null, GameplayScreen.activeScreen);
        // The name's "y" puts this after the checkpoint test and before the level-clear test, so
        // the race is live again before it ends.
        assertTrue("then the refuel screen", game.waitFor(() -> GameplayScreen.activeScreen == race.boostScreen, 15000));
        // bought back into the race, as the refuel screen's own test shows
        app.scene.CoinPurchaseScreen refuel = (app.scene.CoinPurchaseScreen) race.boostScreen;
        // 100 coins are given first so the refuel screen has coins to spend.
        game.run(() -> GameSettings.coins = 100);
        game.tap((int) refuel.cancelButton.getPosX(), (int) refuel.cancelButton.getPosY());
        game.tap((int) refuel.cancelButton.getPosX(), (int) refuel.cancelButton.getPosY());
        // activeScreen back to null means the refuel screen is gone and the race runs again for
        // the last test.
        assertTrue(game.waitFor(() -> GameplayScreen.activeScreen == null, 5000));
    }

    @Test
    public void zLevelClearNodeEndsTheLevelAndKeepsTheCoins() throws Exception {
        GameEntity finish = entity("levelClearNode.1");
        // The level-clear node must be the race's overlay object, whose finished flag the test
        // then reads.
        assertSame(finish, race.overlay);
        // A distinct count of 42 makes it plain that the stored value was written from the
        // settings at the level's end.
        game.run(() -> GameSettings.coins = 42);
        // 100 px less y is 100 px above the node in y-down level coordinates, so the bike drops
        // onto it.
        ride(finish.position.posX, finish.position.posY - 100);
        assertTrue(race.overlay.finished);
        assertTrue("the result screen", game.waitFor(() -> GameplayScreen.activeScreen == race.garageScreen, 5000));
        // Storage holds the count as a string; the "?" default would show up if nothing had been
        // written.
        assertEquals("coins are kept", "42", app.data.Storage.getString("coins", "?"));
    }
}
