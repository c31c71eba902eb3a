/*
 * Drives the game camera through static state shared by the whole program. Level loading registers
 * nodes with addNode or addAreaNode and child rectangles with addPendingNode. initialize then
 * copies each pending rectangle into its parents' camera config, makes the first node current and
 * sets ready. Each frame, update either follows the target directly or hands control between nodes
 * overlapping camRect. In the second case it lets the current node move camRect and derives the
 * screen offset and zoom from it.
 */
package app.camera.node;

import app.data.ItemList;
import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.EditorState;
import app.editor.EntityEditor;
import app.editor.ErrorReporter;
import app.editor.Log2;
import app.editor.Logger;
import app.effects.LevelObjectData;
import app.menu.levelselect.GameplayScreen;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CameraManager {

    /**
     * Child rectangle from level data, held until initialize links it into each parent listed in
     * belongsTo.
     */
    public static class PendingNode {
        public String name;
        public String[] parents;
        public float left,right, top;
        public Vector3 bounds;

        /**
         * The bounds property needs at least four numbers, read as offsets from position; fewer
         * throw an index error.
         */
        public PendingNode(float[] position, SafeMap<String, String>properties, LevelObjectData data) {

            parents = data.attributes.get("belongsTo").split(",");
            name = properties.get("name");
            float[] relativeBounds = GeometryUtils.parseFloatArray(properties.get("bounds"));

            // Offsets are added to the position and truncated: bounds 10.7,5,110.2 at position
            // 100,200 give left 110, top 205 and right 210.
            left = (int)(relativeBounds[0] + position[0]);
            top = (int)(relativeBounds[1] + position[1]);
            right = (int)(relativeBounds[2] + position[0]);
            float bottom = relativeBounds[3] + position[1];
            int screenWidth = GameManager.screenWidth;

            // Holds the node position, not the parsed bounds; linkNode reads only its z.
            this.bounds = new Vector3(position[0],position[1], position[2]);
        }
    }

    /**
     * Toggled by key 104; gates node drawing and the debug text, and while it is clear updateScale
     * hides the overlay.
     */
    public static boolean debugMode;
    public static CameraNode currentNode;
    /**
     * Last key from handleKey that was not consumed, or -1 for none; updateScale acts on it every
     * frame.
     */
    public static int pendingKey = -1;
    /**
     * Copy of camRect taken just before the current node updates it, so it holds the previous
     * frame's rectangle.
     */
    public static Bounds savedRect;
    public static Bounds camRect;
    public static ItemList<CameraNode> nodeList;
    public static SafeMap<String, CameraNode> nodesByName;
    /**
     * Filled only by addNode, for nodes whose parsed attributes contain belongsTo.
     */
    public static SafeMap<String, CameraNode> parentNodesByName;
    public static SafeMap<String, PendingNode> pendingNodes;


    public static float gridSpacing;
    public static boolean showOverlay;

    public static GameEntity target;

    public static boolean useAltCamera;


    /**
     * Before a successful initialize only the overlay box is drawn. Afterwards, in debug mode, the
     * nodes are drawn first and then the overlay, offset by zoomOffset.
     */
    public static void drawNodes(PolygonSpriteBatch batch, Vector3 zoomOffset) {

        if (!ready) {
            if (showOverlay) {
                Texture.drawRectF(batch,
                        camRect.getScaledX() - zoomOffset.posX,
                        camRect.getScaledY() - zoomOffset.posY,
                        camRect.getScaledWidth(),
                        camRect.getScaledHeight(),
                        0, 0, 255, 255, (int) gridSpacing);
            }
            return;
        }

        if (debugMode && nodeList != null) {
            for (int i = 0; i < nodeList.size(); i++) {
                nodeList.get(i).draw(batch, zoomOffset);
            }
        }

        if (showOverlay) {
            Texture.drawRectF(batch,
                    camRect.getScaledX() - zoomOffset.posX,
                    camRect.getScaledY() - zoomOffset.posY,
                    camRect.getScaledWidth(),
                    camRect.getScaledHeight(),
                    0, 0, 255, 255, (int) gridSpacing);
        }
    }

    public static void drawDebug(PolygonSpriteBatch batch) {
        if (currentNode != null) {
            currentNode.drawAnchorLabel(batch);
        }

        if (!debugMode) { return; }

        // Shows the inverse of the zoom, so a zoom of 2 reads 0.5.
        Texture.drawTextAt(batch, "Current Scale:" + (1f/ GameManager.resources.zoom),
                0, 450, 66,133, 244, 255);

        if (minimap != null) {
            Texture.drawPixelBox(batch, 0,0,200,(200*3)/4, 195,195,195, 200);
            minimap.drawDebugColored(batch,
                    new Vector3(0,0),
                    new Vector3(0,0),
                    211,0,234, 200);
        }

    }

    /**
     * Only calls resources.update and sets no zoom itself; zoomOut likewise only calls
     * resources.resume.
     */
    public static void zoomIn() {
        GameManager.resources.update();
    }

    public static CameraConfig minimap;


    /**
     * Removes the node from nodeList only; the name maps keep their entries.
     */
    public static void removeNode(CameraNode node) {
        Logger.info("Removing CamNode : " + node.nodeName);
        nodeList.remove(node);
    }

    public static void resume() {
        paused = false;
    }

    public static void zoomOut() {
        GameManager.resources.resume();
    }

    public static void setCurrentNode(CameraNode node) {
        currentNode = node;
    }

    public static void setTarget(GameEntity target) {
        CameraManager.target = target;
    }

    /**
     * Starts a vertical shake plus an optional PlatformService.vibrate for duration2;
     * animateZoomFrom does the same with a horizontal shake.
     */
    public static void animateZoomTo(int intensity, float duration, int bounceCount, boolean vibrate, int duration2) {
        GameManager.resources.shakeVertical(intensity, duration, bounceCount);
        if (vibrate) {
            PlatformService.vibrate(duration2);
        }
    }

    public static void animateZoomFrom(int intensity, float duration, int bounceCount, boolean vibrate, int duration2) {
        GameManager.resources.shakeHorizontal(intensity, duration, bounceCount);
        if (vibrate) {
            PlatformService.vibrate(duration2);
        }
    }



    public static void setZoom(int scale) {
        setZoomSteps(scale, 1);
    }

    public static void setZoomSteps(int scale, int steps) {
        GameManager.resources.startCameraShake(scale, steps);
    }

    public static void pause() {
        paused = true;
    }


    public static void clearZoom() {
        GameManager.resources.stopShake();
    }



    /**
     * Call once per frame. gameState must be set first, and past the fallback branch the savedRect
     * and currentNode from a successful initialize are used unchecked.
     */
    public static void update() {

        LevelManager gs = gameState;


        // Runs before the pause check, so cameraTarget keeps tracking the last offset while
        // paused.
        gs.cameraTarget.posX = gs.cameraOffset.posX;
        gs.cameraTarget.posY = gs.cameraOffset.posY;


        Log2.write("cam scale", GameManager.resources.zoom);



        if (paused) {return;}


        updateScale();


        // True only on the normal camera when the player stands exactly at the target's position.
        if (!useAltCamera && target != null) {
            inView = GameplayScreen.player.position.equalsPosition(target.position);
        }else {
            inView = false;
        }

        if (!ready || EditorState.active) {
            if (target == null) {
                target = GameplayScreen.player;
            }
            // Puts the target at half the screen width and 85% of its height: on an 800 by 480
            // screen, a target at 1000,600 gives offset 600,192.
            gs.getInstance().cameraOffset.posX = target.position.posX -(GameManager.screenWidth * 0.5f);
            gs.getInstance().cameraOffset.posY = target.position.posY -(GameManager.screenHeight * 0.85f);
            camRect = new Bounds(
                    gs.getInstance().cameraOffset.posX,
                    gs.getInstance().cameraOffset.posY,
                    GameManager.screenWidth,
                    GameManager.screenHeight
            );
            return;
        }


        if (!useAltCamera) {
            updateNodes();
        }else {
            updateNodesTarget();
        }

        // Must come before currentNode.update, which moves camRect for this frame.
        savedRect.copyFrom(camRect);
        currentNode.update();

        if (!showOverlay) {
            if (!EntityEditor.active2) {
                // Centres the screen on camRect; screenWidth/2 is integer division. For a rect at
                // x 100 with scaled width 400 on an 800-wide screen: 100 + 200 - 400 = -100.
                gs.cameraOffset.posX = camRect.getScaledX() + (camRect.getScaledWidth()/2f) - (GameManager.screenWidth/2);
                gs.cameraOffset.posY = camRect.getScaledY() + (camRect.getScaledHeight()/2f) - (GameManager.screenHeight/2);


                // This zoom makes the rect fill the screen width: 800 / 400 gives 2.
                float zoom = GameManager.screenWidth/ camRect.getScaledWidth();

                GameManager.resources.setZoom(zoom);
            }
        }else {
            // With the overlay on, the view centres on the target without applying camRect's zoom,
            // so camRect shows only as a drawn box.
            gs.cameraOffset.posX = target.position.posX -(GameManager.screenWidth/2);
            gs.cameraOffset.posY = target.position.posY -(GameManager.screenHeight/2);
        }
    }

    public static void updateScale() {

        if (!debugMode) {
            showOverlay = false;
        }

        float scale = GameManager.resources.zoom;

        // Truncated to an int: zoom 0.5 gives 4, zoom 1 gives 2, and any zoom above 2 gives 0.
        gridSpacing = (int)(2.0f/ scale);


        // a held debug key keeps stepping the zoom
        switch (pendingKey) {
            case 108:
                showOverlay = true;
                // Compounds each frame: holding 108 for ten frames raises the zoom by about 10.5%.
                GameManager.resources.setZoom(scale*1.01f);
                break;
            case 107:
                showOverlay = true;
                GameManager.resources.setZoom(scale*.99f);
                break;

        }
    }


    /**
     * Creates the list and maps on first use; a repeated name adds a second entry to nodeList.
     */
    public static CameraNode addNode(float[] position, SafeMap<String, String> properties, LevelObjectData data) {

        if (nodeList == null) {
            nodeList = new ItemList<>();
        }

        String name = properties.get("name");

        // The attributes property is split on ';', and each piece is split on '=' into key and
        // value.
        SafeMap<String, String> attributes = GeometryUtils.parseKeyValueMap(
                GeometryUtils.splitString(properties.get("attributes"), ";"),
                "=");


        CameraNode node = new CameraNode(
                name,
                new Vector3(position[0], position[1], position[2]),
                properties,
                attributes,
                data);

        nodeList.add(node);

        if (nodesByName == null) {
            nodesByName = new SafeMap<>();
        }

        if (parentNodesByName == null) {
            parentNodesByName = new SafeMap<>();
        }

        nodesByName.put(name, node);

        if (attributes.containsKey("belongsTo")) {
            parentNodesByName.put(name, node);
        }


        return node;
    }

    /**
     * Like addNode, but the AreaNode constructor requires an area attribute, and the node never
     * enters parentNodesByName.
     */
    public static CameraNode addAreaNode(float[] position, SafeMap<String, String> properties, LevelObjectData data) {

        if (nodeList == null) {
            nodeList = new ItemList<>();
        }

        String name = properties.get("name");

        SafeMap<String, String> attributes = GeometryUtils.parseKeyValueMap(
                GeometryUtils.splitString(properties.get("attributes"), ";"),
                "=");


        CameraNode node = new AreaNode(
                name,
                new Vector3(position[0], position[1], position[2]),
                properties,
                attributes,
                data);

        nodeList.add(node);

        if (nodesByName == null) {
            nodesByName = new SafeMap<>();
        }

        nodesByName.put(name, node);

        return node;
    }



    /**
     * Reads minimap without a check; a null minimap throws into the catch in initialize.
     */
    public static void initCameraBounds() {

        Bounds levelBounds = LevelManager.getInstance().getLevelBounds();

        // -999 marks a limit that falls back to the level bounds
        if (minimap.hardLimitLeft == -999) {
            minimap.hardLimitLeft = levelBounds.getLeft();
        }
        if (minimap.hardLimitRight == -999) {
            minimap.hardLimitRight = levelBounds.getRight();
        }
        if (minimap.hardLimitTop == -999) {
            minimap.hardLimitTop = levelBounds.getBottom();
        }
        if (minimap.hardLimitBottom == -999) {
            minimap.hardLimitBottom = levelBounds.getTop();
        }

    }

    /**
     * True only after a successful initialize; while false, update and drawNodes skip all node
     * logic.
     */
    public static boolean ready;
    public static boolean paused;
    public static LevelManager gameState;
    public static boolean inView;

    /**
     * Parses at once, so a short bounds list fails here rather than at link time.
     */
    public static void addPendingNode(float[] position, SafeMap<String, String> properties, LevelObjectData data) {
        if (pendingNodes == null) {
            pendingNodes = new SafeMap<>();
        }
        PendingNode pending = new PendingNode(position, properties, data);
        pendingNodes.put(pending.name, pending);
    }

    public static void updateNodes() {
        if (nodeList == null) { return; }

        // While the current node still overlaps camRect at the target's position, it gets
        // onDestroy and no handoff is tried this frame.
        if (currentNode.overlaps(camRect, target.position)) {
            currentNode.onDestroy();
            return;
        }

        if (currentNode.active) {
            currentNode.deactivate();
        }

        // Every node overlapping at the player's position is handed the current node, so several
        // may receive handoff in one frame, in list order.
        for (int i = 0; i < nodeList.size(); i++) {
            CameraNode node = nodeList.get(i);
            if (node.overlaps(camRect, GameplayScreen.player.position)) {
                node.handoff(currentNode);
            }
        }

    }


    /**
     * Unlike updateNodes, this tests the loop against the target instead of the player and does
     * not stop after onDestroy.
     */
    public static void updateNodesTarget() {
        if (nodeList == null) { return; }

        if (currentNode.overlaps(camRect, target.position)) {
            currentNode.onDestroy();
        }

        if (currentNode.active) {
            currentNode.deactivate();
        }

        for (int i = 0; i < nodeList.size(); i++) {
            CameraNode node = nodeList.get(i);
            if (node.overlaps(camRect, target.position)) {
                node.handoff(currentNode);
            }
        }

    }


    /**
     * Linear, case-insensitive scan returning the first match in insertion order, else null;
     * throws if nodeList was never created.
     */
    public static CameraNode findNode(String name) {
        for (int i = 0; i < nodeList.size(); i++) {
            if (name.equalsIgnoreCase(nodeList.get(i).nodeName)) {
                return nodeList.get(i);
            }
        }
        return null;
    }



    public static float getCenterX() {
        return (camRect.minX + camRect.maxX) / 2;
    }

    public static float getCenterY() {
        return (camRect.minY + camRect.maxY) / 2;
    }

    public static Bounds getCamRect() {
        return camRect;
    }

    public static void copyCamRectTo(Bounds targetRect) {
        targetRect.copyFrom(camRect);
    }

    public static float getCamBottom() {
        return camRect.maxY;
    }

    public static float getCamHeight() {
        return camRect.getScaledHeight();
    }


    /**
     * Computed as minX plus the scaled width, whereas getCamBottom reads maxY directly.
     */
    public static float getCamRight() {
        return getCamLeft() + getCamWidth();
    }

    public static float getCamWidth() {
        return camRect.getScaledWidth();
    }

    public static float getCamLeft() {
        return camRect.minX;
    }

    public static float getCamTop(){
        return camRect.minY;
    }

    public static CameraNode getCurrentNode() {
        return currentNode;
    }

    /**
     * Links pending nodes first, while nodesByName is still filled, then takes the first added
     * node as current.
     */
    public static void initialize(LevelManager gs) {

        linkPendingNodes();

        gameState = gs;

        useAltCamera = false;

        try {

            // A null nodeList, minimap or camRect throws into the catch below.
            currentNode = nodeList.get(0);

            currentNode.attachTo(null);
            initCameraBounds();

            savedRect = camRect.clone();
            target = GameplayScreen.player;


            currentNode.lerpStep = 1;
        }catch (Exception ex) {
            Logger.info("CAUGHT EXCEPTION");
            ex.printStackTrace();
            ready = false;
            // The fallback keeps ready false with an 800 by 480 rect at the current offset, so
            // update just follows the target.
            camRect = new Bounds(gs.cameraOffset.posX, gs.cameraOffset.posY, 800, 480);
            return;
        }

        paused = false;
        ready = true;


        if (gs.gravityVector == null) {
            gs.gravityVector = new Vector3(getCamLeft(), getCamTop());
        }

    }

    /**
     * Runs a full update first so that reattachment and savedRect use this frame's camRect.
     */
    public static void reset(CameraNode parent) {
        update();
        if (currentNode != null) {
            currentNode.attachTo(null);
        }
        if (camRect != null){
            savedRect = camRect.clone();
        }
    }

    public static boolean isActive() {
        return ready && camRect != null;
    }


    /**
     * Key 104 toggles debug mode, 105 forces it on and toggles the overlay, and any other key
     * replaces pendingKey.
     */
    public static void handleKey(int keyCode) {
        switch (keyCode) {

            case 104:
                debugMode = !debugMode;
                break;

            case 105:
                debugMode = true;
                showOverlay = !showOverlay;
                break;
            default:
                pendingKey = keyCode;
        }
    }

    /**
     * If 108 is pressed, then 107, then 108 is released, 107 stays pending and keeps stepping.
     */
    public static void releaseKey(int keyCode) {
        if (keyCode == pendingKey) {
            pendingKey = -1;
        }
    }

    public static void linkPendingNodes() {
        if (pendingNodes == null || nodesByName == null) return;
        PeekIterator<String> iterator = pendingNodes.keyIterator();
        while (iterator.moveNext()) {
            linkNode(pendingNodes.get(iterator.getCurrent()));
        }
    }



    /**
     * Gives each named parent a scale that fits the child's width to the screen, and the child's
     * top-left corner as camPosition.
     */
    public static void linkNode(PendingNode pending) {
        String[] parentNames = pending.parents;

        String childNode = pending.name;

        for (String parentName : parentNames) {
            // Exact key lookup, unlike findNode; an unknown parent is reported and skipped.
            CameraNode parentNode = nodesByName.get(parentName);


            if (parentNode == null) {
                ErrorReporter.error("Unable to find parentNode for " + childNode);
                continue;
            }


            float camLeft = pending.left;
            float camTop = pending.top;
            float camRight = pending.right;

            // 800 / (210 - 110) gives 8; equal left and right give an infinite float, not an
            // exception.
            parentNode.camConfig.camScale = GameManager.screenWidth/(camRight - camLeft);

            if (parentNode.camConfig.camPosition != null) {
                // Only reported: camScale is already replaced, and the line below overwrites
                // camPosition too.
                ErrorReporter.error(parentNode.nodeName + " already has it's Rect assigned. Cannot assign " + childNode);
            }
            parentNode.camConfig.camPosition = new Vector3(camLeft, camTop, pending.bounds.posZ);

            Logger.info(childNode + "Assigned to " + parentNode.nodeName);
        }
    }

    /**
     * Clears nodesByName after initialize so that linking still finds the parents; the next
     * addNode recreates the map.
     */
    public static void restart() {

        initialize(LevelManager.getInstance());

        if (nodesByName != null) {
            nodesByName.clear();
            nodesByName = null;
        }

    }
}
