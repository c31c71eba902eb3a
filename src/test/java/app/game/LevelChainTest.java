// Tests a run from level 2 on the desktop start: its plane cinematic ends, its decoration text has its font, and after its result Next loads level 3 without level 2's lights.
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.menu.levelselect.GameplayScreen;
import app.scene.LevelResultScene;

import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.HeadlessGame;

// One game: level 2 is played first (a*), then its result's Next leads to level 3 (b*)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelChainTest {
    /**
     * One game is shared by every test in name order (a, b, then z), so each test starts from the
     * state the one before it left. The z test must stay last because it leaves level 2.
     */
    static HeadlessGame game;

    @BeforeClass
    public static void start() throws Exception {
        // A new temporary directory is used on each run, so preferences stored by earlier runs
        // never reach this game. The path is passed on with a trailing separator.
        String prefs = Files.createTempDirectory("prefs") + "/";
        HeadlessPreferences p = new HeadlessPreferences("com.taltavik.game", prefs);
        // Stored and flushed before the game starts, so the game already sees the tutorial as
        // played when it reads its preferences at start-up.
        p.putString("isTutorialPlayed", "true");
        p.flush();
        game = HeadlessGame.start(new DesktopPlatform(), true, prefs);
        // Level selection and the event are both sent through game.run, the way every change of
        // game state in these tests is made.
        game.run(() -> {
            app.effects.LevelManager.selectLevel(2);
            app.effects.GameManager.dispatchEvent(500);
        });
        // Passing null lets any GameplayScreen count, because there is no earlier race to tell
        // apart.
        raceLoaded(null);
    }

    @AfterClass
    public static void exit() {
        game.exit();
    }

    /**
     * Returns only once the screen is a GameplayScreen other than before, its player exists and no
     * overlay is open. That means the loading overlay has closed. If this has not happened within
     * 40 s, the assertion fails.
     */
    static GameplayScreen raceLoaded(Object before) throws Exception {
        assertTrue("the race is loaded", game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen && GameManager.currentScreen != before
                && GameplayScreen.player != null && GameplayScreen.activeScreen == null, 40000));
        return (GameplayScreen) GameManager.currentScreen;
    }

    /** Waits until the race has stepped the given number of frames. */
    static void frames(int n) throws Exception {
        // The count starts from the counter's value at this call, so n is measured from now and
        // not from the start of the level.
        int start = GameplayScreen.frameCounter;
        assertTrue("the race steps", game.waitFor(() -> GameplayScreen.frameCounter - start >= n, 30000));
    }

    @Test
    public void aThePlaneCinematicPlaysItsFramesOnceAndEnds() throws Exception {
        // Putting the player at these coordinates is what trips the cinematic's switch in this
        // test.
        game.run(() -> GameplayScreen.player.setPosition(2340, 900));
        game.cinematic.Cinematic plane = (game.cinematic.Cinematic) LevelManager.sceneEntities.get("planeCinematic");
        assertTrue("the switch starts it", game.waitFor(() -> plane.active, 5000));
        // Waiting 200 frames leaves 20 to spare over the 180 that are expected. The check still
        // holds if the cinematic became active a few frames before active was first seen.
        frames(200);
        assertFalse("it ends after its 180 frames", plane.active);
    }

    @Test
    public void bTheLevelTextIsDrawnWithItsFont() throws Exception {
        // the font is loaded on the loading thread, with the level's other textures
        assertNotNull(((app.entity.bone.TextSprite) LevelManager.sceneEntities.get("text.night")).font);
    }

    @Test
    public void zNextAfterLevelTwoLoadsLevelThree() throws Exception {
        // Depends on the earlier tests having left level 2's race as the current screen.
        GameplayScreen race = (GameplayScreen) GameManager.currentScreen;
        assertEquals(2, app.effects.LevelManager.getCurrentLevel().getLevelNumber());
        assertTrue("level 2's night lights are on", GameplayScreen.nitroActive);
        // finishLevel runs to completion inside run. So the next two lines can read garageScreen
        // and expect it to already be the active overlay.
        game.run(race::finishLevel);
        LevelResultScene result = (LevelResultScene) race.garageScreen;
        assertSame(result, GameplayScreen.activeScreen);
        // Taps are taken only once inputEnabled is set, so a tap sent sooner would be lost.
        assertTrue(game.waitFor(() -> result.inputEnabled, 20000));
        game.tap(result.medalPanel, "nextBox");
        // Passing the level 2 race makes the wait skip it, since it would otherwise meet every
        // other condition.
        raceLoaded(race);
        assertEquals(3, app.effects.LevelManager.getCurrentLevel().getLevelNumber());
        // nitroActive is static, so only loading level 3 can have cleared it.
        assertFalse("level 3 rides without them", GameplayScreen.nitroActive);
    }
}
