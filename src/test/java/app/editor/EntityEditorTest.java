// Tests the desktop EntityEditor on the test level's race in debug mode, through the window's keys, wheel and mouse as MainGame passes them: dropped images, selection, transforms, the delta file, revert and find.
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.game.GameEntity;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.LevelManager;

import com.badlogic.gdx.Input.Keys;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test gets a new debug race with the editor open, the view zoomed out and two fresh image
 * entities, so no test depends on what another one left behind.
 */
public class EntityEditorTest {
    /** Where Ctrl+S writes, as the code has it (relative to the working directory off Windows). */
    static final File DELTA = new File("c:/Blender/Import/delta.txt");

    /**
     * Started anew before every test; the tests drive it with key presses, clicks and drags at
     * world positions.
     */
    DebugRace race;
    EntityEditor editor;
    /**
     * Remembers whether "c:" existed before the test, so cleanup removes only a directory that the
     * save created.
     */
    boolean importDirExisted;
    /**
     * A temporary directory holding the copies that are dropped. Its paths become the entity names
     * written to the delta file.
     */
    File dropDir;
    /**
     * The entities made from rock.png and pebble.png, dropped at view x 400 and 700 on the same
     * view y 300.
     */
    GameEntity rock, pebble;
    /**
     * Slot 0 holds the zoom before the wheel turns and slot 1 the zoom after. It is an array so
     * the lambda run on the game thread can write to it.
     */
    final float[] zoom = new float[2];

    /** The race with the editor open (F2), zoomed out, and two images dropped on the window. */
    @Before
    public void editor() throws Exception {
        // Off Windows, "c:" is a relative directory in the working directory, and Ctrl+S creates
        // it. It is checked before anything runs.
        importDirExisted = new File("c:").exists();
        race = DebugRace.start();
        race.key(Keys.F2);
        editor = EntityEditor.getInstance();
        // The zoom is read and the wheel event is sent on the game's thread, so the two readings
        // come before and after that one event.
        race.game.run(() -> {
            zoom[0] = GameManager.resources.getZoom();
            race.game.game.scrolled(0, 10);
            zoom[1] = GameManager.resources.getZoom();
        });
        // The images are dropped from a fresh directory, so the copies taken by the save can't
        // collide with leftovers from an earlier run.
        dropDir = Files.createTempDirectory("drop").toFile();
        // The two drops are 300 view pixels apart on one row. That lets a single box drag in the
        // first test cover both.
        rock = drop("rock.png", 400, 300);
        pebble = drop("pebble.png", 700, 300);
    }

    @After
    public void exit() throws Exception {
        // The race is closed before its files are deleted.
        race.exit();
        deleteTree(dropDir);
        // This also removes the delta file and the images copied beside it, because they live
        // under this directory.
        if (!importDirExisted)
            deleteTree(new File("c:"));
    }

    @Test
    public void selectsMovesAndRestoresEntities() throws Exception {
        assertTrue("F2 opens the editor", EntityEditor.active2);
        assertEquals("SELECT", EntityEditor.mode);
        // The wheel event sent in setup was scrolled(0, 10). After it the zoom must be half the
        // first reading, to within 0.0001.
        assertEquals("ten wheel notches halve the zoom", zoom[0] / 2, zoom[1], 0.0001f);
        // The drop converts the pointer's view x through viewToWorldX. The entity's x must match
        // that to within one unit.
        assertEquals("a dropped image lands under the pointer", GeometryUtils.viewToWorldX(400), rock.position.posX, 1f);

        click(rock);
        click(pebble, Keys.SHIFT_LEFT);
        assertEquals("a click picks, Shift adds", Arrays.asList(rock, pebble), selection());
        click(pebble);
        assertEquals("a click without Shift starts over", Arrays.asList(pebble), selection());

        // A clears; B, then a box dragged around both images selects them
        race.key(Keys.A);
        race.key(Keys.B);
        // The press goes 40 units up and left of the rock, and the release goes 40 units down and
        // right of the pebble. The box therefore contains both centres.
        race.press(rock.position.posX - 40, rock.position.posY - 40);
        race.release(pebble.position.posX + 40, pebble.position.posY + 40);
        assertEquals(Arrays.asList(rock, pebble), selection());

        // The position is saved before the grab, so the ESC step can be checked against it.
        float x = rock.position.posX, y = rock.position.posY, z = rock.position.posZ;
        race.key(Keys.G);
        assertEquals("GRAB", EntityEditor.mode);
        // Each arrow key moves by one unit. Two RIGHT presses add 2 to x, and one UP press takes 1
        // from y.
        race.key(Keys.RIGHT);
        race.key(Keys.RIGHT);
        race.key(Keys.UP);
        assertEquals(x + 2, rock.position.posX, 0.001f);
        assertEquals(y - 1, rock.position.posY, 0.001f);
        race.key(Keys.ESCAPE);
        assertEquals("ESC restores the grabbed entities", x, rock.position.posX, 0.001f);
        assertEquals(y, rock.position.posY, 0.001f);
        assertEquals("SELECT", EntityEditor.mode);

        // z-order: ] and [ move the depth one step each, the draw order with it
        race.key(Keys.RIGHT_BRACKET);
        race.key(Keys.RIGHT_BRACKET);
        race.key(Keys.LEFT_BRACKET);
        assertEquals(z + 1, rock.position.posZ, 0.001f);
        assertEquals(rock.position.posZ, rock.depthKey, 0.001f);

        race.key(Keys.R);
        assertEquals("ROTATE", EntityEditor.mode);
        // In ROTATE, one LEFT press turns the rock to rotation 1 from its drop rotation of zero.
        race.key(Keys.LEFT);
        assertEquals(1, rock.rotation, 0.001f);
        race.key(Keys.S);
        assertEquals("SCALE", EntityEditor.mode);
        // In SCALE, one RIGHT press adds 0.01 to the scale read here.
        float scale = rock.getScale();
        race.key(Keys.RIGHT);
        assertEquals(scale + 0.01f, rock.getScale(), 0.0001f);
        // ENTER leaves the transform and keeps it, unlike ESC, which restores.
        race.key(Keys.ENTER);
        assertEquals("SELECT", EntityEditor.mode);
    }

    @Test
    public void savesTheDeltaFileAndReverts() throws Exception {
        click(rock);
        float x = rock.position.posX;
        // Five RIGHT presses in GRAB and then ENTER leave the rock 5 units right of x.
        race.key(Keys.G);
        for (int i = 0; i < 5; i++)
            race.key(Keys.RIGHT);
        race.key(Keys.ENTER);

        // S is pressed with left Control held. Without Control the same key would switch to SCALE.
        race.key(Keys.S, Keys.CONTROL_LEFT);
        assertEquals("Ctrl+S saves without starting SCALE", "SELECT", EntityEditor.mode);
        String delta = new String(Files.readAllBytes(DELTA.toPath()), StandardCharsets.UTF_8);
        // Each entity line starts with its image path, then "-->positionX=" and the float as Java
        // prints it. For example, if x is 100.0 the line holds "positionX=105.0,positionY=".
        String rockLine = new File(dropDir, "rock.png").getPath() + "-->positionX=" + (x + 5) + ",positionY=";
        assertTrue(delta, delta.contains(rockLine));
        assertTrue(delta, delta.contains(",type=decorationImage,texture=rock.png,"));
        assertTrue("the images are copied beside the delta file", new File(DELTA.getParentFile(), "pebble.png").exists());

        // The revert acts on the selection, which is still the rock from the click above.
        race.key(Keys.Z, Keys.CONTROL_LEFT);
        assertEquals("Ctrl+Z reverts the selection", x, rock.position.posX, 0.001f);
        // Saving again rewrites the file, so the second read must show the restored x followed by
        // a comma.
        race.key(Keys.S, Keys.CONTROL_LEFT);
        delta = new String(Files.readAllBytes(DELTA.toPath()), StandardCharsets.UTF_8);
        assertTrue(delta, delta.contains(new File(dropDir, "rock.png").getPath() + "-->positionX=" + x + ","));
    }

    @Test
    public void findLocatesAnEntityByName() throws Exception {
        // Ctrl+F: the typed text filters the level's entity names, ignoring case; Enter takes the first match
        assertEquals(Arrays.asList("coin.1000", "coin.1100", "coin.1200"), FindPopup.filter(EntityEditor.entityNames(), "COIN.1"));
        // The first name matching "pebble" is the dropped pebble's path, because no other entity
        // name contains it.
        String name = FindPopup.filter(EntityEditor.entityNames(), "pebble").get(0);
        final float[] offset = new float[2];
        // The find and both camera offset readings run in one game-thread task, so no frame moves
        // the camera in between.
        race.game.run(() -> {
            editor.findEntity(name);
            offset[0] = LevelManager.getInstance().cameraOffset.posX;
            offset[1] = LevelManager.getInstance().cameraOffset.posY;
        });
        assertEquals(Arrays.asList(pebble), selection());
        // Centring puts the offset at the position minus half the screen. For example, with pebble
        // x 1000 and screen width 800 the offset x is 600.
        assertEquals("the view is centred on it", pebble.position.posX - GameManager.screenWidth / 2, offset[0], 1f);
        assertEquals(pebble.position.posY - GameManager.screenHeight / 2, offset[1], 1f);
    }

    /** A copy of an image dropped on the window at the pointer, passed on as the desktop launcher does. */
    GameEntity drop(String name, int x, int y) throws Exception {
        // The image content is always the same asset icon; only the file name differs.
        File png = new File(dropDir, name);
        Files.copy(new File("src/main/assets/donotdelete/entity_icon.png").toPath(), png.toPath());
        final GameEntity[] made = new GameEntity[1];
        race.game.run(() -> {
            // The pointer is placed first, because the new entity takes its position from the
            // mouse at the moment it is created.
            race.mouse.x = x;
            race.mouse.y = y;
            // The path goes in a one-element array, in the same shape the desktop launcher passes
            // dropped files.
            made[0] = EntityEditor.createEntity(new String[] { png.getAbsolutePath() });
        });
        assertNotNull("the image is read by its absolute path", made[0]);
        // The draw queue is checked by identity (the true argument), for up to 2000 ms.
        assertTrue("it is drawn", race.game.waitFor(() -> LevelManager.getInstance().drawQueue.contains(made[0], true), 2000));
        return made[0];
    }

    /**
     * Copies the editor's selection into a java.util.List, so assertEquals can compare both order
     * and members with Arrays.asList.
     */
    List<GameEntity> selection() {
        List<GameEntity> list = new ArrayList<>();
        for (int i = 0; i < editor.selection.size(); i++)
            list.add(editor.selection.get(i));
        return list;
    }

    /**
     * Any keys given are held down during the click. The tests use Shift to add to the selection.
     */
    void click(GameEntity e, Integer... held) throws InterruptedException {
        race.click(e.position.posX, e.position.posY, held);
    }

    /**
     * Deletes children before their directory, because File.delete fails on a directory that is
     * not empty. listFiles returns null for plain files and missing paths.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }
}
