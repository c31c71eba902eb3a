/*
 * Static registry of collision layers and the per-frame pass that pairs bodies for overlap tests.
 * initLayers registers each layer with addLayer, which gives it the next index and grows the
 * square layerMatrix, then linkLayers marks which layer pairs may collide. checkCollisions walks
 * the spatial grid cells listed in LevelManager.updateIndices, tests each linked pair of locked
 * bodies once per pass, and calls canLink on both when their display shapes overlap. Layers must
 * be registered before any Shape2 is built, because Shape2's field initializer looks up
 * defaultLayer.
 */
package app.ui.group;

import app.data.SafeMap;
import app.editor.Log2;
import app.editor.Logger;
import com.badlogic.gdx.graphics.Color;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.PhysicsActor2;

public class CollisionManager {

    /**
     * Number of distinct pairs tested in the last checkCollisions pass.
     */
    public static int collisionCount;
    /**
     * These static fields are reassigned throughout checkCollisions; after a pass they hold the
     * last body pair, keys and indices used.
     */
    public static PhysicsActor2 bodyA, bodyB;
    public static Object[] bodyKeys;
    public static int[] bodyIndices;

    public static SafeMap<String, Integer> layerNameToIndex = new SafeMap<>();
    public static SafeMap<Integer, Color> layerByIndex = new SafeMap<>();
    public static SafeMap<Integer, String> layerIndexToName = new SafeMap<>();

    // 1 where the two layers collide with each other
    public static int[][] layerMatrix = new int[0][0];
    /**
     * Replaced by each cell's node map during checkCollisions, so this empty map is only the value
     * before the first pass.
     */
    public static SafeMap<Integer, GameEntity> shapeByIndex = new SafeMap<>();
    /**
     * Keys are unordered pair indices of body ids already tested in the current pass; cleared at
     * the start of every checkCollisions.
     */
    public static SafeMap<Integer, Integer> collisionPairs = new SafeMap<>();


    public static void initLayers() {

        // Registration order fixes the indices: defaultLayer gets 0, playerLayer 1, and so on up
        // to layerRival at 11, leaving a 12 by 12 matrix.
        addLayer("defaultLayer", Color.MAGENTA);
        addLayer("playerLayer", Color.GREEN);
        addLayer("layerBotOne", Color.PURPLE);
        addLayer("layerBotTwo", Color.YELLOW);
        addLayer("layerBotThree", Color.ORANGE);

        addLayer("layerKeyNodeBot1", Color.PURPLE);
        addLayer("layerKeyNodeBot2", Color.YELLOW);
        addLayer("layerKeyNodeBot3", Color.ORANGE);

        addLayer("switch", Color.LIGHT_GRAY);
        addLayer("layerCheckpoint", Color.RED);
        addLayer("layerWater", Color.BLUE);
        addLayer("layerRival", Color.CYAN);

        // Both names must already be added, since linkLayers throws on an unknown name.
        linkLayers("layerBotOne", "playerLayer");
        linkLayers("layerBotTwo", "playerLayer");
        linkLayers("layerBotThree", "playerLayer");

        linkLayers("layerKeyNodeBot1", "layerBotOne");
        linkLayers("layerKeyNodeBot2", "layerBotTwo");
        linkLayers("layerKeyNodeBot3", "layerBotThree");

        linkLayers("switch", "playerLayer", "layerBotOne", "layerBotTwo", "layerBotThree");
        linkLayers("layerCheckpoint", "playerLayer");
        linkLayers("layerWater", "playerLayer", "layerBotOne", "layerBotTwo", "layerBotThree");
        linkLayers("layerRival", "switch");
    }

    public static Color getLayer(int layerIndex) {
        final Color color = layerByIndex.get(layerIndex);
        if (color == null) {
            Logger.log("No Layer Found With index " + layerIndex + " setting to Default", (short) 2);
            // An unknown index gets black, not the default layer's magenta.
            return Color.BLACK;
        } else return color;
    }

    public static int getLayerIndex(String layerName) {
        final Integer integer = layerNameToIndex.get(layerName);
        if (integer == null) {
            Logger.log("No Layer Found With Name " + layerName + " setting to Default", (short) 2);
            // Falls back to defaultLayer's index; if defaultLayer itself is not registered,
            // unboxing the null result throws NullPointerException.
            return layerNameToIndex.get("defaultLayer");
        } else return integer;
    }

    public static void linkLayers(String layerA, String... layersTo) {
        final Integer layerIndex = layerNameToIndex.get(layerA);
        if (layerIndex == null) {throw new RuntimeException("CollisionManager : Layer With Name " + layerA + " does not exists");}
        for (int i = 0; i < layersTo.length; i++) {
            final Integer layerIndexLink = layerNameToIndex.get(layersTo[i]);
            if (layerIndexLink == null) {throw new RuntimeException("CollisionManager : Layer With Name " + layersTo[i] + " does not exists");}

            // Both cells are set so the matrix stays symmetric and the lookup in checkCollisions
            // works whichever body comes first.
            layerMatrix[layerIndex][layerIndexLink] = 1;
            layerMatrix[layerIndexLink][layerIndex] = 1;

        }
    }

    public static void addLayer(String layerName, Color color) {
        // A duplicate name is logged and ignored, keeping its first index and color.
        if (layerNameToIndex.containsKey(layerName)) {
            Logger.log(layerName + "already exists unable to create new one", (short) 2);
            return;
        }
        // The new index equals the current matrix size, so indices run 0 to n-1 with no gaps.
        int layerIndex = layerMatrix.length;

        layerNameToIndex.put(layerName, layerIndex);
        layerByIndex.put(layerIndex, color);
        layerIndexToName.put(layerIndex, layerName);

        // grow the matrix by one row and column, keeping the existing links
        int[][] newArr = new int[layerMatrix.length + 1][layerMatrix.length + 1];
        for (int i = 0; i < layerMatrix.length; i++)
            for (int j = 0; j < layerMatrix.length; j++)
                newArr[i][j] = layerMatrix[i][j];

        layerMatrix = newArr;

    }

    public static void checkCollisions() {

        collisionPairs.clear();

        Log2.instance.begin();
        long tim = System.nanoTime();
        collisionCount = 0;
        LevelManager tm = LevelManager.getInstance();
        bodyIndices = LevelManager.updateIndices;
        for (int cellIndex : bodyIndices) {
            // Out-of-range cell indices are skipped rather than failing.
            if (cellIndex < 0 || cellIndex > tm.spatialGrid.cells.length - 1)
                continue;
            shapeByIndex = tm.spatialGrid.getCell(cellIndex).getNodeMap();

            bodyKeys = shapeByIndex.keysArray();
            for (int j = 0; j < bodyKeys.length; j++) {
                bodyA = shapeByIndex.get((int) bodyKeys[j]).physics;
                // Only bodies with a display shape and isLocked true take part.
                if (bodyA.display == null || !bodyA.isLocked()) continue;
                // k starts after j so each pair within a cell is visited once.
                for (int k = j + 1; k < bodyKeys.length; k++) {
                    bodyB = shapeByIndex.get((int) bodyKeys[k]).physics;
                    if (bodyB.display == null || !bodyB.isLocked()) continue;
                    if (layerMatrix[bodyA.display.layerIndex][bodyB.display.layerIndex] != 1) continue;

                    // each pair is tested only once per pass, even when it shares several cells
                    final int neighId = GeometryUtils.unorderedPairIndex(bodyA.id, bodyB.id);
                    if (collisionPairs.containsKey(neighId)) continue;

                    collisionCount++;

                    Log2.logPair(bodyA, bodyB);

                    collisionPairs.put(neighId, 1);


                    // Both queues are cleared whenever a pair is tested, before the overlap result
                    // is known.
                    bodyA.clearQueue();
                    bodyB.clearQueue();


                    if (bodyA.display.overlaps(bodyB.display)) {
                        bodyA.canLink(bodyB);
                        // Displays are checked again after the first canLink, so
                        // bodyB.canLink(bodyA) runs only while both are still set.
                        if (bodyA.display != null) {
                            if (bodyB.display != null) {
                                bodyB.canLink(bodyA);
                                if (bodyA.display != null) {
                                    Shape2 displayB = bodyB.display;
                                }
                            }
                        }
                    }
                }
            }


        }

        Log2.logValue("collisionCount", collisionCount);
        // Time since the pass began, converted from nanoseconds to microseconds.
        Log2.logValue("collisionTime us", (System.nanoTime() - tim) / 1000);
    }

}
