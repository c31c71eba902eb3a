// Tests the debug tools of the desktop start in debug mode on the test level's race, through the window's keys and touches: the Logger module hub, the in-game log console, the screen recorder, the camera debug keys and the debug level select.
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.camera.node.CameraManager;
import app.data.Storage;
import app.game.Actor;
import app.game.GameManager;
import app.menu.levelselect.GameplayScreen;
import app.menu.levelselect.LevelSelectScreen2;

import com.badlogic.gdx.Input.Keys;
import com.taltavik.newgameproject.desktop.DebugTools;
import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DebugToolsTest {
    /**
     * Each test starts its own debug race, and exit() ends it after the test.
     */
    DebugRace race;

    /** The desktop platform, with the commands the recorder runs noted instead of started. */
    static class Commands extends DesktopPlatform {
        final List<String> run = new ArrayList<>();

        @Override
        public Object runCommand(String command) {
            // Records the command and returns null, so the recorder's commands are never run.
            run.add(command);
            return null;
        }
    }

    @After
    public void exit() throws Exception {
        race.exit();
    }

    @Test
    public void theModulesAreRegisteredAndToggledByTheirKeys() throws Exception {
        race = DebugRace.start();
        // Every module DebugTools names must be registered with Logger.
        for (String name : DebugTools.MODULES)
            assertNotNull(name, Logger.modules.get(name));
        assertTrue(Arrays.asList(Logger.moduleKeys).containsAll(Arrays.asList("Screen Recorder", "Display All Attributes", "Relation Viewer (P)")));
        RecorderBase relations = Logger.modules.get("Relation Viewer (P)");
        // Each press of P toggles the relation viewer.
        race.key(Keys.P);
        assertTrue("P starts the relation viewer", relations.active);
        race.key(Keys.P);
        assertFalse(relations.active);
        // 9 toggles Logger.enabled off and back on.
        race.key(Keys.NUM_9);
        assertFalse("9 hides the debug view", Logger.enabled);
        race.key(Keys.NUM_9);
        assertTrue(Logger.enabled);
        race.frames(10);
        // Any console line naming paintGUI or GameManager->paint is taken as a drawing failure
        // during the ten frames.
        assertFalse("the hub draws every frame without failing", consoleHas("paintGUI") || consoleHas("GameManager->paint"));
    }

    @Test
    public void theConsoleShowsLoggerOutputAndScrolls() throws Exception {
        race = DebugRace.start();
        LogConsole console = LogConsole.getInstance();
        // Forty single lines and one two-line message, all logged on the game thread.
        race.game.run(() -> {
            for (int i = 0; i < 40; i++)
                Logger.log("console line " + i);
            // messages of more than one line, as the camera nodes log them
            Logger.log("first\nsecond");
        });
        // Logger lines reach the console with an "[INFO]" prefix.
        assertTrue(consoleHas("[INFO] console line 39"));
        race.frames(10);
        assertFalse("every line is drawn", consoleHas("paintGUI"));

        // The offset at the bottom, before any scrolling.
        int bottom = console.scrollOffset;
        // a finger held on the middle of the top fifth scrolls up (0.2 lines a frame) and pauses the console
        race.game.run(() -> race.game.game.touchDown(540, 100, 0, 0));
        race.frames(30);
        race.game.run(() -> race.game.game.touchUp(540, 100, 0, 0));
        assertTrue(console.scrollOffset + " < " + bottom, console.scrollOffset < bottom);
        assertTrue(console.paused);
        // Lifting the finger stops the scrolling, but the console stays paused.
        assertFalse(console.scrollingUp);
    }

    @Test
    public void theRecorderKeysTakeAScreenshotAndRecordThroughFfmpeg() throws Exception {
        // Notes whether "C:" existed before the test. Where it is not a drive it is a relative
        // folder, and finally deletes it only if this test made it.
        boolean shotsExisted = new File("C:").exists();
        // user.home is pointed at a temporary folder before M, so the recording lands there.
        // finally puts it back.
        String home = System.getProperty("user.home");
        File tempHome = Files.createTempDirectory("home").toFile();
        Commands commands = new Commands();
        race = DebugRace.start(commands);
        try {
            race.key(Keys.N);
            File[] shots = new File("C:/Users/devuser/Desktop/debug").listFiles();
            // N must save exactly one .png in that folder.
            assertTrue("N saves a screenshot where the code says", shots != null && shots.length == 1 && shots[0].getName().endsWith(".png"));

            System.setProperty("user.home", tempHome.getPath());
            race.key(Keys.M);
            assertTrue("M starts recording", ScreenRecorder.isRecording());
            // The first command captures audio through ffmpeg's dshow input into a file ending in
            // audio.mp3.
            assertTrue(commands.run.get(0), commands.run.get(0).startsWith("ffmpeg -y -f dshow -i audio=") && commands.run.get(0).endsWith("audio.mp3\""));
            race.frames(10);
            race.key(Keys.M);
            assertFalse(ScreenRecorder.isRecording());
            File[] folders = new File(tempHome, "Desktop/debug").listFiles();
            assertEquals(1, folders.length);
            // Frames are numbered from 0. Ten frames must have saved at least frames 0 and 5.
            assertTrue("a frame a GUI pass", new File(folders[0], "0.png").exists() && new File(folders[0], "5.png").exists());
            // The second command encodes the numbered frames at 30 fps into an x264 .mp4 beside
            // the folder, scaled to even sizes and flipped vertically.
            assertEquals("\"ffmpeg\" -framerate 30 -i \"" + folders[0].getPath() + "/%d.png\" -c:v libx264 -r 60 -pix_fmt yuv420p"
                    + " -vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2,vflip\" \"" + folders[0].getPath() + ".mp4\"", commands.run.get(1));
        } finally {
            System.setProperty("user.home", home);
            EntityEditorTest.deleteTree(tempHome);
            if (!shotsExisted)
                EntityEditorTest.deleteTree(new File("C:"));
        }
    }

    @Test
    public void theCameraKeysShowTheNodesAndZoom() throws Exception {
        race = DebugRace.start();
        // The state before the key, because 1 toggles rather than sets.
        boolean debug = CameraManager.debugMode;
        race.key(Keys.NUM_1);
        assertEquals("1 toggles the camera debug view", !debug, CameraManager.debugMode);
        race.key(Keys.NUM_2);
        assertTrue("2 turns it on with the camera overlay", CameraManager.debugMode && CameraManager.showOverlay);
        float zoom = GameManager.resources.getZoom();
        // 5 held zooms in 1% a frame until it is released
        race.game.run(() -> race.game.game.keyDown(Keys.NUM_5));
        race.frames(20);
        race.game.run(() -> race.game.game.keyUp(Keys.NUM_5));
        float zoomed = GameManager.resources.getZoom();
        assertTrue(zoomed + " > " + zoom * 1.1f, zoomed > zoom * 1.1f);
        // After the key is released, five more frames must leave the zoom unchanged.
        race.frames(5);
        assertEquals(zoomed, GameManager.resources.getZoom(), 0.0001f);
        // The camera statics are switched off again for the later tests.
        CameraManager.debugMode = CameraManager.showOverlay = false;
    }

    @Test
    public void qOpensTheDebugLevelSelect() throws Exception {
        race = DebugRace.start();
        race.key(Keys.Q);
        assertTrue(race.game.waitFor(() -> GameManager.currentScreen instanceof LevelSelectScreen2, 5000));
        LevelSelectScreen2 select = (LevelSelectScreen2) GameManager.currentScreen;
        // The button at index 2 selects level 3.
        tap(select.levelButtons[2]);
        assertEquals(3, select.level);
        tap(select.startButton);
        // START stores the chosen level as the string "3".
        assertEquals("3", Storage.getString("lastLoadedLevel", null));
        // The test waits for a screen that is neither the select screen nor the gameplay screen.
        assertTrue("START goes on to the race's next screen", race.game.waitFor(() -> GameManager.currentScreen != select
                && !(GameManager.currentScreen instanceof GameplayScreen), 5000));
    }

    void tap(Actor button) throws InterruptedException {
        race.game.tap((int) button.getPosX(), (int) button.getPosY());
    }

    static boolean consoleHas(String text) {
        // A linear scan for any console line containing the text.
        app.data.ItemList<String> lines = LogConsole.getInstance().lines;
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).contains(text))
                return true;
        return false;
    }
}
