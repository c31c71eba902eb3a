// Tests, on the shipped Level2 as the desktop start plays it, the level's decorations, its lights, the plane cinematic with its sound track, the sound and music nodes, the collision layers that fire the switches, and the level played again after its lights faded off.
package app.cinematic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.effects.FadeController;
import app.effects.LightingManager;
import app.effects.SoundManager;
import app.entity.bone.BoneEntity;
import app.entity.bone.EmitterSprite;
import app.entity.bone.MeshSprite;
import app.entity.bone.PlayerBoundSprite;
import app.entity.bone.TextSprite;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.LevelManager;
import app.menu.levelselect.GameplayScreen;
import app.sound.MusicNode;
import app.sound.SoundNode;
import game.cinematic.Cinematic;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.HeadlessGame;

/**
 * The tests run in name order, a_ to f_, on one game started once for the class. Each test carries
 * on from where the one before left the bike, the held keys and the lights, so renaming or
 * reordering them changes what they see.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CinematicsAndDecorTest {
    /**
     * Shared by every test. It is started in night() and ended in exit().
     */
    static HeadlessGame game;

    @BeforeClass
    public static void night() throws Exception {
        game = HeadlessGame.start();
        game.run(() -> {
            // These are the same two calls f_ makes to open Level2 again.
            app.effects.LevelManager.selectLevel(2);
            app.effects.GameManager.dispatchEvent(500);
        });
        // The race counts as started only once the gameplay screen has a player and no
        // activeScreen over it. The wait gives up after 30 s.
        assertTrue("Level2's race starts", game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen
                && GameplayScreen.player != null && GameplayScreen.activeScreen == null, 30000));
    }

    @AfterClass
    public static void exit() {
        game.exit();
    }

    /** The value, read on the game's thread between frames. */
    static <T> T on(Callable<T> read) throws Exception {
        // A one-element array carries the value out of the lambda, because a lambda may only
        // capture effectively final locals. The value is read after game.run returns, so this
        // relies on run having executed the runnable by then.
        Object[] value = new Object[1];
        game.run(() -> {
            try {
                value[0] = read.call();
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so a failing read is wrapped.
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) value[0];
        return t;
    }

    @SuppressWarnings("unchecked")
    static <T extends GameEntity> T entity(String name) {
        // An entity looked up by its scene name and cast to whatever type the caller expects.
        return (T) LevelManager.sceneEntities.get(name);
    }

    static boolean drawn(String name) {
        // A name counts as drawn only while its entity is in the level's drawQueue at the moment
        // of the check.
        return LevelManager.getInstance().drawQueue.contains(entity(name), true);
    }

    /**
     * Polls the condition on the game thread every 20 ms until it holds or the deadline passes.
     * The condition is always checked at least once, even when millis is 0. A 1000 ms wait makes
     * about 50 checks.
     */
    static boolean waitOn(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!on(condition)) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void a_theDecorationsInViewAreDrawnAndAnimated() throws Exception {
        // Lets the first frames of the race run before anything is sampled.
        Thread.sleep(500);
        assertTrue("the ground mesh is drawn", on(() -> drawn("groundMesh.1") && entity("groundMesh.1") instanceof MeshSprite));
        assertTrue("the hill image is drawn with its texture", on(() -> drawn("hill.0") && ((PlayerBoundSprite) entity("hill.0")).texture != null));
        assertEquals("NIGHT RUN", on(() -> drawn("text.night") ? ((TextSprite) entity("text.night")).text : null));
        // the start flag's Spine animation plays its idle loop
        float[] time = new float[2];
        // Two samples of the flag's track time, 300 ms apart. The idle loop must advance between
        // them.
        time[0] = on(() -> ((BoneEntity) entity("startFlag")).actor.camera.animPlayback.getCurrent(0).getTrackTime());
        Thread.sleep(300);
        time[1] = on(() -> ((BoneEntity) entity("startFlag")).actor.camera.animPlayback.getCurrent(0).getTrackTime());
        // The animation name is read only while the flag is drawn. Otherwise null is returned and
        // the equals fails.
        assertEquals("idle", on(() -> drawn("startFlag") ? ((BoneEntity) entity("startFlag")).actor.camera.animPlayback.getCurrent(0).getAnimation().getName() : null));
        assertTrue("the flag's animation advances", time[1] > time[0]);
        // The smoke counts only if it is both drawn and holds a loaded particle effect.
        assertTrue("the smoke's particle effect is drawn", on(() -> drawn("smoke.1") && ((EmitterSprite) entity("smoke.1")).actor.shader.effect != null));
    }

    @Test
    public void b_theNightLevelSwitchesItsLightsOn() throws Exception {
        // switch.lights, an automatic switch at the start, sets the ambient colour and fades the lights on
        assertTrue(on(() -> GameplayScreen.nitroActive));
        // The targets the switch set for the ambient red and blue, within 0.001.
        assertEquals(0.3f, on(() -> LightingManager.targetRed), 0.001f);
        assertEquals(0.5f, on(() -> LightingManager.targetBlue), 0.001f);
        // A current red below 0.9 shows the fade towards those targets has begun.
        assertTrue("the ambient light has dimmed", on(() -> LightingManager.currentRed < 0.9f));
        // riding (A) up to the lamp: its static light is drawn, and the light pass draws the lights in view
        game.run(() -> game.game.keyDown(29));
        // The ride goes on until the bike is past x 1950, by the lamp.
        assertTrue(waitOn(() -> GameplayScreen.player.position.posX > 1950, 20000));
        // then the bike coasts, braking (S), on to the cinematic switch at x 2400; stopped before
        // switch.blast at x 3450, whose explosion would throw the rider off
        game.run(() -> {
            // A is let go before S is pressed. S stays held into the next test, which releases it
            // once the bike has stopped.
            game.game.keyUp(29);
            game.game.keyDown(47);
        });
        // The lamp's own sprite must be queued, and the light pass must have drawn at least one
        // light.
        assertTrue(on(() -> drawn("staticLight.lamp") && LightingManager.renderedCount > 0));
    }

    @Test
    public void c_ridingIntoTheSwitchPlaysThePlaneCinematicWithItsSound() throws Exception {
        // The sound id is looked up by its path before the cinematic begins, so the plane's
        // playing sounds can be searched for it.
        int planeSound = SoundManager.soundIdForPath("audio/LevelSound/boostPickUp.ogg");
        // Up to 20 s for the coasting bike to reach the switch.
        assertTrue("the switch at x 2400 starts the cinematic", waitOn(() -> ((Cinematic) entity("planeCinematic")).active, 20000));
        // its first frame plays the sound track's planeSound for the plane, stopped again at frame 170
        assertTrue("the plane's sound track plays its sound", waitOn(() -> entity("plane").playingSounds.get(planeSound) != null, 1000));
        assertTrue("the track's game action switches the fireworks on", waitOn(() -> ((app.effects.CustomVfx) entity("customVfx.cine")).activated, 3000));
        assertTrue("and the flag beside it plays its other animation", waitOn(() -> "idle1".equals(((BoneEntity) entity("flag.plane")).actor.camera.animPlayback.getCurrent(0).getAnimation().getName()), 1000));
        // Polls the bike's x until it no longer grows between two checks 20 ms apart. The pair
        // starts as {0, 1}, so the first check compares the real x, e.g. 2410, with 1 and goes on.
        // Later, 2412 after 2412 stops the polling. The result is ignored, so after 3 s the test
        // carries on anyway.
        float[] x = {0, 1};
        waitOn(() -> {
            x[0] = x[1];
            x[1] = GameplayScreen.player.position.posX;
            return x[1] <= x[0];
        }, 3000);
        // The brake is released only after the bike has stopped short of switch.blast.
        game.run(() -> game.game.keyUp(47));
        assertTrue("the plane flies along its Location track", waitOn(() -> entity("plane").position.posX > 2700, 2000));
        // Up to 8 s for the track to reach its stop keyframe.
        assertTrue("the stop keyframe at frame 170 stops the plane's sound", waitOn(() -> entity("plane").playingSounds.get(planeSound) == null, 8000));
        // Checked right after the sound stops.
        assertTrue("the plane has flown on towards its last keyframe", on(() -> entity("plane").position.posX > 3700));
    }

    @Test
    public void d_theSoundNodePlaysWhenThePlayerRidesIntoIt() throws Exception {
        // The node is fetched on the game thread, and its fields are later read there through
        // on().
        SoundNode node = on(() -> entity("soundNode.1"));
        // The node must have started and hold a channel other than -1.
        assertTrue(on(() -> node.started && node.channelId != -1));
    }

    @Test
    public void e_theMusicNodeAroundTheLevelPlaysItsTrack() throws Exception {
        MusicNode node = on(() -> entity("musicNode.1"));
        // The music node reports it is playing, and the fade controller's pending track is the
        // level's gameplay music.
        assertTrue(on(() -> node.playing));
        assertEquals("audio/Music/gameplay2.ogg", on(() -> FadeController.pendingFadeTrack));
    }

    @Test
    public void f_aNightLevelLeftJustAfterItsLightsFadedOffIsPlayedAgain() throws Exception {
        // the bike by the lamp, a light-marked entity, while the lights fade on and then off
        game.run(() -> {
            // The bike is put beside the lamp, and the lights are set to fade towards level 0.3.
            GameplayScreen.player.setPosition(2500, 900);
            LightingManager.lerpLightsLevel(0.3f);
        });
        // The red must fall below 0.5 before the fade back to 1 is started.
        assertTrue(waitOn(() -> LightingManager.currentRed < 0.5f, 5000));
        game.run(() -> LightingManager.lerpLightsLevel(1));
        // The test reads nitroActive going false as the lights having faded off.
        assertTrue("the lights fade off", waitOn(() -> !GameplayScreen.nitroActive, 5000));
        // After the fade, no actor may be left in deferredActors from an earlier frame.
        assertEquals("no entity is kept for a light pass after its frame", 0, (int) on(() -> LightingManager.deferredActors.size()));
        // left for the level map, then Level2 opened again: its lights come on over the new level
        game.run(() -> app.effects.GameManager.dispatchEvent(508));
        // Waits until the gameplay screen has been left.
        assertTrue(game.waitFor(() -> !(GameManager.currentScreen instanceof GameplayScreen), 20000));
        game.run(() -> {
            app.effects.LevelManager.selectLevel(2);
            app.effects.GameManager.dispatchEvent(500);
        });
        assertTrue("Level2 starts again", game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen
                && GameplayScreen.player != null && GameplayScreen.activeScreen == null, 30000));
        // Once the lights are back on, the frame counter must pass its sampled value by more than
        // 30 within 10 s. This shows the relit level keeps drawing.
        assertTrue(waitOn(() -> GameplayScreen.nitroActive, 5000));
        int frame = on(() -> GameplayScreen.frameCounter);
        assertTrue("the lit level goes on drawing frames", game.waitFor(() -> GameplayScreen.frameCounter > frame + 30, 10000));
    }
}
