// Tests riding on the desktop start: the player's bike on level 1 driven by the game's keys, a crash that restarts it at the last checkpoint, the camera following it through the level's camera nodes, and level 1 ridden on the throttle key, leaning where needed, to the result screen.
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.camera.node.CameraManager;
import app.game.CameraShake;
import app.gameplay.scene.PlayScene;
import app.menu.levelselect.GameplayScreen;
import app.scene.LevelResultScene;

import com.badlogic.gdx.Input;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.HeadlessGame;

/**
 * Each test opens a fresh level 1 race through race(), so the tests do not depend on each other's
 * order. They still share one game, its settings and any keys left held.
 */
public class RidingTest {
    static HeadlessGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = HeadlessGame.start();
    }

    @AfterClass
    public static void exit() {
        game.exit();
    }

    /** Opens level 1's race as the level map does and waits until it is loaded; returns the player's bike. */
    static PlayScene race() throws Exception {
        // The previous screen is kept so the wait needs a new GameplayScreen, not the race the
        // last test left running.
        final Object before = app.game.GameManager.currentScreen;
        game.run(() -> {
            LevelManager.selectLevel(1);
            GameManager.dispatchEvent(500);
        });
        waitUntil("level 1's race is loaded", 30000, () -> app.game.GameManager.currentScreen instanceof GameplayScreen
                && app.game.GameManager.currentScreen != before && GameplayScreen.player != null && GameplayScreen.activeScreen == null);
        // The player is returned typed as PlayScene, the type the tests read its bodies, fuel and
        // driver from.
        return GameplayScreen.player;
    }

    static void waitUntil(String what, long millis, BooleanSupplier condition) throws Exception {
        // The failure names the bike's x and the open overlay, showing where a ride stopped. With
        // a limit of 0 the condition is checked once more and the test fails only if it is still
        // false.
        if (!game.waitFor(condition, millis))
            throw new AssertionError(what + "; bike at " + (GameplayScreen.player == null ? null : GameplayScreen.player.position.posX)
                    + ", overlay " + GameplayScreen.activeScreen);
    }

    /** Holds a key down (libGDX key code), as the desktop window sends it. */
    static void press(int key) throws Exception {
        // Key events go through the game's input handler on the game thread, just as the desktop
        // window delivers them.
        game.run(() -> game.game.keyDown(key));
    }

    static void release(int key) throws Exception {
        game.run(() -> game.game.keyUp(key));
    }

    /**
     * Rides as a player does: holds the throttle (A) and leans against the bike's pitch, RIGHT
     * while the nose is up and LEFT while it is down, until the condition holds.
     */
    static void ride(String what, long millis, BooleanSupplier until) throws Exception {
        // The throttle stays down for the whole ride and is let go only in the finally block.
        press(Input.Keys.A);
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        try {
            while (!until.getAsBoolean()) {
                // Past the deadline, waitUntil with 0 ms either finds the condition now true and
                // returns, ending the loop, or fails with the bike's position.
                if (System.currentTimeMillis() > end)
                    waitUntil(what, 0, until);
                float pitch = GameplayScreen.player.rotation;
                // Rotation is taken as degrees in 0 to 360: from 15 up to 180 leans RIGHT, from
                // 180 up to 345 leans LEFT, and within 15 of level nothing is held. Example: 30
                // gives RIGHT, 200 gives LEFT, 350 gives 0.
                int lean = pitch > 15 && pitch < 180 ? Input.Keys.RIGHT : pitch >= 180 && pitch < 345 ? Input.Keys.LEFT : 0;
                // Keys change only when the wanted lean changes, so no repeated keyDown events
                // reach the game.
                if (lean != held) {
                    if (held != 0)
                        release(held);
                    if (lean != 0)
                        press(lean);
                    held = lean;
                }
                // Polls the pitch every 50 ms, about every three frames at 60 a second.
                Thread.sleep(50);
            }
        } finally {
            // Releasing in finally means a failed ride leaves no key held for the next test in the
            // same game.
            if (held != 0)
                release(held);
            release(Input.Keys.A);
        }
    }

    /** A finger on the screen at window coordinates, held until lift. */
    static void touch(int x, int y) throws Exception {
        // Pointer 0 and button 0 are passed for every touch.
        game.run(() -> game.game.touchDown(x, y, 0, 0));
    }

    static void lift(int x, int y) throws Exception {
        game.run(() -> game.game.touchUp(x, y, 0, 0));
    }

    static float angle(PlayScene bike) throws Exception {
        float[] angle = new float[1];
        // The chassis angle is read on the game thread; it is the physics body's angle in radians,
        // positive for the nose up.
        game.run(() -> angle[0] = bike.chassisBody.getAngle());
        return angle[0];
    }

    @Test
    public void theThrottleDrivesTheBikeAndTheArrowsLeanIt() throws Exception {
        PlayScene bike = race();
        // Half a second lets the newly placed bike settle on the ground before the lean checks.
        Thread.sleep(500);
        // at rest on the ground, LEFT lifts the nose and RIGHT drops it
        press(Input.Keys.LEFT);
        // 0.02 rad is a little over one degree, enough to show LEFT turned the chassis.
        waitUntil("LEFT lifts the nose", 3000, () -> bike.chassisBody.getAngle() > 0.02f);
        release(Input.Keys.LEFT);
        press(Input.Keys.RIGHT);
        waitUntil("RIGHT drops the nose", 3000, () -> bike.chassisBody.getAngle() < -0.02f);
        release(Input.Keys.RIGHT);

        float startX = bike.position.posX;
        float fuel = bike.fuel;
        press(Input.Keys.A);
        waitUntil("A drives the bike forward", 5000, () -> bike.position.posX > startX + 300);
        release(Input.Keys.A);
        // Releasing A must clear accelerating at once, with no frame between.
        assertFalse(bike.accelerating);
        assertTrue("driving burns fuel", bike.fuel < fuel);

        // the touch controls: the accelerate button (bottom right) while it is held, then the brake (bottom left)
        touch(1152, 626);
        // Checked right after touchDown returns, so the button must set accelerating in the touch
        // handler itself.
        assertTrue("the accelerate button", bike.accelerating);
        float touchX = bike.position.posX;
        waitUntil("the accelerate button drives the bike", 5000, () -> bike.position.posX > touchX + 300);
        lift(1152, 626);
        assertFalse(bike.accelerating);
        touch(128, 626);
        // speedVector.posX below 0.5 is taken as the bike having stopped.
        waitUntil("the brake stops the bike", 5000, () -> bike.speedVector.posX < 0.5f);
        lift(128, 626);
    }

    @Test
    public void aCrashRestartsTheBikeAtTheLastCheckpoint() throws Exception {
        PlayScene bike = race();
        // the jump off the hill passes checkPoint.1 in the air ...
        ride("checkPoint.1", 20000, () -> bike.driver != null && bike.driver.name.equals("checkPoint.1"));
        // ... where leaning back with the throttle open loops the bike over onto the rider's head
        press(Input.Keys.A);
        press(Input.Keys.LEFT);
        // The test takes isControlled turning true as the crash, and back to false as the restart.
        waitUntil("the rider crashes", 10000, bike::isControlled);
        release(Input.Keys.LEFT);
        release(Input.Keys.A);
        // The crash point is recorded before the restart moves the bike, to show the restart went
        // backward.
        float crashX = bike.position.posX;
        CheckPoint last = bike.driver;
        assertEquals("checkPoint.1", last.name);
        // two seconds later the race restarts there, with the rider back on the bike
        waitUntil("the bike restarts", 5000, () -> !bike.isControlled());
        // Three hundred milliseconds let the restarted bike settle before its place and angle are
        // checked.
        Thread.sleep(300);
        assertTrue(crashX > last.position.posX);
        // The bike must be back within 20 px of the checkpoint's x.
        assertEquals(last.position.posX, bike.position.posX, 20);
        // 0.3 rad, about 17 degrees, is the most tilt counted as upright.
        assertTrue("upright", Math.abs(angle(bike)) < 0.3f);
    }

    @Test
    public void theCameraFollowsTheBikeThroughTheLevelsCameraNodes() throws Exception {
        PlayScene bike = race();
        // A fresh race starts in camera_node.1, the node the later checks move away from.
        assertEquals("camera_node.1", CameraManager.currentNode.nodeName);
        // the hill's camera rect takes over and zooms out to its 1600 wide view ...
        ride("the hill's camera rect takes over", 15000, () -> CameraManager.currentNode.nodeName.equals("camrect.hill")
                && CameraManager.getCamWidth() > 1400);
        // The bike must lie between the camera's left and right edges, so the view follows it
        // while zoomed out.
        assertTrue(CameraManager.getCamLeft() < bike.position.posX && bike.position.posX < CameraManager.getCamRight());
        // ... and the next node zooms back in behind it
        ride("the next node takes over", 15000, () -> CameraManager.currentNode.nodeName.equals("camera_node.2")
                && CameraManager.getCamWidth() < 1300);
        assertTrue(CameraManager.getCamLeft() < bike.position.posX && bike.position.posX < CameraManager.getCamRight());

        // a long jump's bonus (over 200 points) shakes the camera for a moment
        game.run(() -> bike.addScore(250));
        // Read straight after the run, so addScore must turn the shake on without waiting for a
        // frame.
        assertTrue("the camera shakes", CameraShake.active);
        waitUntil("the shake ends", 5000, () -> !CameraShake.active);
    }

    @Test
    public void holdingTheThrottleRidesLevel1ToTheResultScreen() throws Exception {
        PlayScene bike = race();
        // The screen is taken before the ride because the result overlay then becomes its
        // activeScreen.
        GameplayScreen screen = GameplayScreen.instanceGetter();
        ride("the result screen", 40000, () -> GameplayScreen.activeScreen instanceof LevelResultScene);
        assertTrue("the finish line was crossed", screen.overlay.finished && bike.finished);
        // The result shown over the race is the screen's garageScreen.
        assertSame(screen.garageScreen, GameplayScreen.activeScreen);
        // At least 2, so levels unlocked earlier do not break the check.
        assertTrue("level 2 is unlocked", LevelManager.getLastUnlockedLevel() >= 2);
    }
}
