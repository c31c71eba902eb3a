// Tests the rivals and HUD jobs on the desktop start: the ghost bots replayed from the shipped level's recordings, the HUD minimap that shows their and the player's progress, and the storm's floating text band.
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.game.GameManager;
import app.game.SwitchActor;
import app.menu.levelselect.GameplayScreen;

import com.taltavik.newgameproject.desktop.DesktopPlatform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.HeadlessGame;

// By name: the Level 2 race runs last, since a race after it does not load yet (LightingManager.visibleEffects keeps its lights)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RivalsTest {
    /**
     * One game for the whole class, started on DesktopPlatform; each race() leaves the race before
     * opening the next.
     */
    static HeadlessGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = HeadlessGame.start(new DesktopPlatform(), true, null);
    }

    @AfterClass
    public static void exit() {
        game.exit();
    }

    /** Opens the race of the given level as the level map does and waits until it is loaded. */
    static GameplayScreen race(int level) throws Exception {
        final Object earlier = GameManager.currentScreen;
        // A running race is left first, through event 508, before the next level is selected.
        if (earlier instanceof GameplayScreen) {
            // a race is left through the level map, as its pause menu does
            game.run(() -> app.effects.GameManager.dispatchEvent(508));
            // The outcome of this wait is not checked; if the race never closes, the load wait
            // below fails instead.
            game.waitFor(() -> !(GameManager.currentScreen instanceof GameplayScreen), 20000);
        }
        game.run(() -> {
            LevelManager.selectLevel(level);
            app.effects.GameManager.dispatchEvent(500);
        });
        // Besides the new screen and player, background (the minimap ProgressTrack) must be built,
        // since the tests read it at once.
        if (!game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen && GameManager.currentScreen != earlier && GameplayScreen.player != null
                && GameplayScreen.activeScreen == null && GameplayScreen.instanceGetter().background != null, 30000))
            throw new AssertionError("level " + level + " does not load");
        return GameplayScreen.instanceGetter();
    }

    /** Lets the race's clock run (as the start signal does) for the given number of frames. */
    static void ride(GameplayScreen race, int frames) throws Exception {
        // The clock is set running directly, so no test waits for a start signal.
        game.run(() -> race.timerRunning = true);
        // The end frame is counted from the current frame, so the wait is relative to when ride is
        // called.
        int end = GameplayScreen.frameCounter + frames;
        if (!game.waitFor(() -> GameplayScreen.frameCounter >= end, 20000))
            throw new AssertionError("the race does not run");
    }

    /**
     * Takes a snapshot of each rival's x, in rivals order, so before and after can be compared per
     * rival.
     */
    static float[] x(BikeActor[] rivals) {
        float[] x = new float[rivals.length];
        for (int i = 0; i < x.length; i++)
            x[i] = rivals[i].position.posX;
        return x;
    }

    @Test
    public void rivalsReplayTheLevelsRecordingsBesideThePlayerAndTheMinimapShowsTheirProgress() throws Exception {
        GameplayScreen race = race(1);
        // one ghost per recording in maps/Level1/Recordings, each with its vehicle's and rider's parts
        assertEquals(2, race.rivals.length);
        assertEquals(2, GameplayScreen.rivalCount);
        ProgressTrack map = race.background;
        // the minimap runs from the start checkpoint to the level clear node
        assertEquals(240, map.startX, 0);
        // The bar's distance is the clear node's x less the start's: 6700 - 240 = 6460.
        assertEquals(6700 - 240, map.totalDistance, 0);
        // Five frames let the rivals take their first positions before the snapshot.
        ride(race, 5);
        float[] before = x(race.rivals);
        // The marker's x is read before the rivals move so its shift can be compared with their
        // distance ridden.
        float botMarker = AssetCache.miniMapBotTexture.sprite.getX();
        java.util.Map<String, String> riders = new java.util.HashMap<>();
        riders.put("duneBuggy", "character2/head.png");
        riders.put("scooter", "character3/head.png");
        for (BikeActor rival : race.rivals) {
            assertNotNull(rival.keyframes);
            // partImages[3] is the rider's head, checked below against the head each vehicle type
            // gets.
            assertEquals(9, rival.partImages.length);
            // each vehicle comes with its own rider
            assertTrue(rival.partImages[3].path, rival.partImages[3].path.endsWith(riders.get(rival.vehicleType)));
            // they start where the player starts (x 300), on the ground there (y 900), raised by their lane
            assertEquals(300, rival.position.posX, 60);
            // Expected y is 900 - 50 less the lane's heightOffset, within 50; e.g. a heightOffset
            // of 20 expects 830.
            assertEquals(900 - 50 - rival.heightOffset, rival.position.posY, 50);
        }
        // 120 frames, two seconds at 60 a second, in which each rival must gain over 100 px.
        ride(race, 120);
        float[] after = x(race.rivals);
        for (int i = 0; i < after.length; i++)
            assertTrue("rival " + i + " rides on: " + before[i] + " -> " + after[i], after[i] > before[i] + 100);
        // the last rival's marker moves along the bar by the share of the level it rode
        float moved = AssetCache.miniMapBotTexture.sprite.getX() - botMarker;
        // The marker's shift is the ridden share of totalDistance scaled to trackLength. If rival
        // 1 rode 646 px, that is a tenth of 6460, so a 300-long bar would move the marker 30,
        // within 1.
        assertEquals((after[1] - before[1]) / map.totalDistance * map.trackLength, moved, 1);
        // on the rise of the first hill (x 1000 to 1400, up to the right) a ghost's chassis is drawn turned up the hill: against the clock on the y-down screen
        BikeActor climbing = race.rivals[0];
        // Waits up to 20 s for rival 0 to reach the middle of the rise, x 1100 to 1300.
        assertTrue(game.waitFor(() -> climbing.position.posX > 1100 && climbing.position.posX < 1300, 20000));
        assertTrue("chassis angle " + climbing.partRotation[0], climbing.partRotation[0] < -1);
    }

    @Test
    public void aRivalBuiltInRecordingModeStandsStillWithoutFailing() throws Exception {
        GameplayScreen race = race(1);
        // R (autoDrive, the recording mode) pressed while the race loads: the bots are then built without their recordings
        final BikeActor[] ghost = new BikeActor[1];
        final Throwable[] failed = new Throwable[1];
        game.run(() -> {
            // autoDrive is true only while this one ghost is built and is reset before its update,
            // so the rest of the race is unaffected.
            race.autoDrive = true;
            ghost[0] = new BikeActor(12, race.rivals[0].objectData, app.effects.GameManager.assetBundles[0]);
            race.autoDrive = false;
            try {
                ghost[0].update();
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        assertNull(failed[0]);
        assertNull(ghost[0].keyframes);
        // With no keyframes, the ghost's box still sits 50 px left of its x, showing update placed
        // it without failing.
        assertEquals(ghost[0].position.posX - 50, ghost[0].display.boxShape.minX, 1);
    }

    @Test
    public void theStormSwitchScrollsAndFadesItsFloatingText() throws Exception {
        // This runs last by name order, since it opens Level 2 and the class comment says a race
        // after it does not load.
        GameplayScreen race = race(2);
        StormLevel storm = (StormLevel) app.game.LevelManager.sceneEntities.get("weatherEffectManager.1");
        FloatingText text = storm.stormEffects;
        // Before the switch, the text band is fully transparent.
        assertEquals(0, text.alpha, 0);
        // the storm switch the player rides into fires its actions, among them playStorm-light-120-2-3
        game.run(() -> ((SwitchActor) app.game.LevelManager.sceneEntities.get("switch.storm")).activate());
        ride(race, 20);
        assertEquals(AssetCache.lightStormTexture, text.font);
        assertTrue("fades in: " + text.alpha, text.alpha > 20);
        // the screen-wide band moves left 120 a frame and wraps round once it has gone by
        int leftmost = 0;
        for (int k = 0; k < 12; k++) {
            ride(race, 1);
            leftmost = Math.min(leftmost, text.yPos);
            // The band may never go past one text width plus one 120 step off the left edge,
            // showing it wraps within a frame of leaving.
            assertTrue("wraps: " + text.yPos, text.yPos > -text.textWidth - 120);
        }
        // Twelve frames at 120 would move the band 1440, so reaching below -500 shows it moves
        // left.
        assertTrue("scrolls left", leftmost < -500);
        // The current alpha is kept so the end switch can be shown to lower it.
        float shown = text.alpha;
        game.run(() -> ((SwitchActor) app.game.LevelManager.sceneEntities.get("switch.stormEnd")).activate());
        ride(race, 20);
        assertTrue("fades out: " + text.alpha, text.alpha < shown);
    }
}

