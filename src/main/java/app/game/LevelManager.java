/*
 * Builds a level from text map records and runs it each frame. loadMaps reads every record between
 * the start and end marker lines of each map file, and processEntityRecords turns each record into
 * entities, physics bodies, colliders, paths, waves or camera nodes. The MAPINFO record is handled
 * first so that its bounds and attributes exist before anything else is made. initFromRecords then
 * creates the deferred joints, links the hierarchy and indexes everything in a SpatialGrid sized
 * to the level bounds. On each frame, updateLevel fits four work rects to the camera, ticks the
 * entities near the update rect, re-files moved entities in the grid and fills the sorted draw
 * queue that render and renderForeground consume. The static maps, rects and instance are shared
 * with other classes, and dispose together with releaseStaticResources tears everything down.
 */
package app.game;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.data.BufferedList;
import app.data.ConfigLoader;
import app.data.DownloadTask;
import app.data.InflatingLineReader;
import app.data.ItemList;
import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Storage;
import app.data.TextReader;
import app.data.Texture;
import app.editor.EntityEditor;
import app.editor.ErrorReporter;
import app.editor.Log2;
import app.editor.Logger;
import app.effects.AdditiveObjectManager;
import app.effects.BoneFollower;
import app.effects.CheckPoint;
import app.effects.EffectCache;
import app.effects.LevelObjectData;
import app.effects.LightingManager;
import app.effects.VehicleEntity;
import app.effects.Wave;
import app.effects.WaveManager;
import app.menu.levelselect.GameplayScreen;
import app.physics.BodyHolder;
import app.physics.JointHolder;
import app.physics.PhysicsBodyRegistry;
import app.entity.bone.BoneEntity;
import app.entity.bone.EmitterSprite;
import app.entity.bone.HitEmitterSprite;
import app.entity.bone.MeshSprite;
import app.entity.bone.MovingPlatform;
import app.entity.bone.PathBoneEntity;
import app.entity.bone.PlayerBoundSprite;
import app.entity.bone.SkeletonAnimation;
import app.entity.bone.TextSprite;
import app.camera.node.CameraManager;
import game.cinematic.Cinematic;
import game.cinematic.CinematicManager;
import app.ui.group.Collider;
import app.sound.MusicNode;
import app.sound.SoundNode;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.MassData;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.taltavik.newgameproject.EntityCreator;

/**
 * One manager per loaded level; createInstance stores it in the static instance, and some code
 * paths (PHYSICSJOINT records, attachPhysicsBody) reach it through getInstance() rather than this.
 */
public class LevelManager {
    /**
     * Name-to-entity registry filled by the create* methods and passed to HierarchyLinker in
     * buildSpatialGrid; releaseStaticResources disposes every non-null value in it.
     */
    public static SafeMap<String, GameEntity> sceneEntities      = null;
    public static SafeMap<String, Wave> waveMap                  = null;
    public static SafeMap<String, PhysicsActor2> decorationMap = null;
    public static SafeMap<String, PhysicsActor2> timelineMap = null;
    /**
     * Camera rect scaled by 2 each frame; entities intersecting it are ticked, and its cells feed
     * the update passes.
     */
    public static Bounds updateRect                        = null;
    /**
     * Camera rect scaled by 1.5 each frame; it is only fitted and drawn as a debug label in this
     * class.
     */
    public static Bounds soundRect                         = null;
    /**
     * Camera rect scaled by 1.75 each frame; it is only fitted and drawn as a debug label here.
     */
    public static Bounds removeRect                        = null;
    /**
     * Camera rect scaled by 1.1 each frame; entities intersecting it go into the draw queue, and
     * its cells feed the static draw pass.
     */
    public static Bounds paintRect                         = null;
    /**
     * Grid cell indices recomputed each frame; the loops that read it skip any index outside the
     * cells array.
     */
    public static int[] updateIndices                            = null;
    /**
     * Given a fixed value by initStaticData and released with touch() in releaseStaticResources.
     */
    public static Vector3 gravityVector                    = null;
    public static int[] drawIndices                              = null;
    public static LevelManager instance                  = null;
    /**
     * Per-frame set of entity ids already ticked in the dynamic pass of updateLevel, so an entity
     * listed in several cells ticks once; it is cleared after that pass.
     */
    public SafeMap<Integer, Integer> usedCells               = new SafeMap<>();
    /**
     * uid-to-entity map that keeps each entity in drawQueue at most once per frame; updateLevel
     * clears it at the start of the frame.
     */
    public SafeMap<Integer, GameEntity> entitiesById                = null;
    /**
     * Set by findEntityAt to the collider map of the cell it last queried; dispose disposes
     * whatever colliders it holds at that time.
     */
    public SafeMap<Integer, Collider> cellEntities                   = null;
    public ItemList<GameEntity> entityQueue                      = null;
    public ItemList<String> removedNames                = null;
    /**
     * Number of entities re-filed in the grid by refreshGridEntity during the current updateLevel,
     * logged at the end of the frame.
     */
    public int gridInsertionCount;
    /**
     * PHYSICSJOINT records kept until createPhysicsJoints runs, which is after every record has
     * been processed.
     */
    public ItemList<LevelObjectData> jointDefs                    = null;
    /**
     * Each entry becomes a VehicleEntity in addGridEntities.
     */
    public ItemList<LevelObjectData> entityDefs                   = null;
    public PhysicsBodyRegistry physicsContainer            = null;
    /**
     * Moving platforms that received a physics body through attachPhysicsBody.
     */
    public BufferedList<MovingPlatform> physicsPolygons            = null;
    public ItemList<CheckPoint> spareList = null;
    /**
     * Makes a call to dispose that arrives while dispose is running return at once; the flag is
     * reset at the end, so a later call runs again over the now-null fields.
     */
    public boolean disposed = false;
    public SafeMap<String, SkeletonAnimation> polygonCache               = null;
    /**
     * Main update list walked by updateLevel; entities flagged skipUpdate are removed from it
     * through the iterator between beginBuffering and flush.
     */
    public BufferedList<GameEntity> entities     = null;
    /**
     * Entities that updatePhysics reinitializes; createMovingPolygon adds each moving platform
     * here.
     */
    public BufferedList<GameEntity> updatableEntities     = null;
    public BufferedList<GameEntity> decoPolyMoving    = null;
    public BufferedList<GameEntity> fxEntities;
    public BufferedList<GameEntity> triggerEntities;
    public ItemList<Collider> overlayEntities    = null;
    public ItemList<PhysicsActor2> foregroundEntities                   = null;
    /**
     * Rebuilt each frame by addToDrawQueue and sorted before render draws it in order.
     */
    public Array<GameEntity> drawQueue              = null;
    public SafeMap<String, Track> paths                  = null;
    public Vector3 cameraOffset                  = null;
    public Vector3 cameraTarget             = null;
    public String[] mapPaths                   = null;
    public SpatialGrid spatialGrid                     = null;
    /**
     * Mode 101 puts decoration images and text in decorationList (grid statics) instead of
     * entities, and it stops updateLevel from clearing deferredEntities.
     */
    public int mapMode                         = 0;
    public SafeMap<String, Texture> textures                 = null;
    public SafeMap<String, BitmapFont> cachedDefs             = null;
    public ItemList<GuardedLayer> staticLights                  = null;
    public ItemList<GameEntity> deferredEntities                     = null;
    public ItemList<GameEntity> decorationList                 = null;
    /**
     * Starts as a very large box in initCollections; setMapInfo replaces it with the MAPINFO
     * bounds, and the spatial grid takes its size from it.
     */
    public Bounds levelBounds                    = null;
    public SafeMap<String, String> levelAttributes                  = null;
    public String levelId;
    public String mapFolder;
    /**
     * Created last in initFromRecords and drawn after the deferred overlays in renderForeground.
     */
    public MessageQueue backgroundLayers;

    /**
     * Tears down the static state: it disposes every non-null value of sceneEntities,
     * decorationMap and timelineMap, while waveMap is only dropped and its waves are not disposed.
     * It then resets and nulls the four rects and finally disposes the instance.
     */
    public static void releaseStaticResources() {
        if (sceneEntities != null) {
            PeekIterator<String> it = sceneEntities.keyIterator();
            while (it.moveNext())
                if (sceneEntities.get(it.getCurrent()) != null) sceneEntities.get(it.getCurrent()).dispose();
            sceneEntities.clear();
        }
        sceneEntities = null;
        if (waveMap != null) waveMap = null;
        if (decorationMap != null) {
            PeekIterator<String> it = decorationMap.keyIterator();
            while (it.moveNext()) {
                if (decorationMap.get(it.getCurrent()) != null) {
                    decorationMap.get(it.getCurrent()).dispose();
                }
            }
            decorationMap.clear();
        }
        decorationMap = null;
        if (timelineMap != null) {
            PeekIterator<String> it = timelineMap.keyIterator();
            while (it.moveNext()) {
                if (timelineMap.get(it.getCurrent()) != null) {
                    timelineMap.get(it.getCurrent()).dispose();
                }
            }
            timelineMap.clear();
        }
        timelineMap = null;
        // resetFlag is called before the reference is dropped, for each rect that exists.
        if (updateRect != null) updateRect.resetFlag();
        updateRect = null;
        if (soundRect != null) soundRect.resetFlag();
        soundRect = null;
        if (removeRect != null) removeRect.resetFlag();
        removeRect = null;
        if (paintRect != null) paintRect.resetFlag();
        paintRect = null;
        updateIndices = null;
        drawIndices = null;
        if (gravityVector != null) gravityVector.touch();
        gravityVector = null;
        // Instance dispose runs last; it does not touch the static maps, which were already
        // cleared above.
        if (instance != null) instance.dispose();
        instance = null;
    }

    /**
     * Nulls the static references without disposing anything, so it is meant for a fresh start or
     * to follow releaseStaticResources; only gravityVector gets a new object.
     */
    public static void initStaticData() {
        sceneEntities =  null;
        waveMap = null;
        decorationMap = null;
        timelineMap = null;
        updateRect = null;
        soundRect = null;
        removeRect = null;
        paintRect = null;
        updateIndices = null;
        drawIndices = null;
        gravityVector = new Vector3( -2713f, -737f, 0f);
        instance = null;
    }

    public static LevelManager getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance without disposing the previous one.
     */
    public static LevelManager createInstance() {
        instance = new LevelManager();
        return instance;
    }

    /**
     * Always returns null, so createDecorationText falls back to a plain TextSprite.
     */
    public final TextSprite buildDecorationData(LevelObjectData data) {
        String customName = data.attributes.getOrDefault("data", "");
        return null;
    }

    public Bounds getLevelBounds() {
        return levelBounds;
    }

    /**
     * Gives the level fresh, empty containers, and the static maps and rects are replaced as well.
     * loadMaps calls it before any record is read, because every create* method writes into these
     * collections.
     */
    public final void initCollections() {
        entityQueue = new ItemList<>();
        textures = new SafeMap<>();
        cachedDefs = new SafeMap<>();
        polygonCache = new SafeMap<>();
        entities = new BufferedList<>();
        updatableEntities = new BufferedList<>();
        decoPolyMoving = new BufferedList<>();
        fxEntities = new BufferedList<>();
        triggerEntities = new BufferedList<>();
        BufferedList<GameEntity> ignoredEntities = new BufferedList<>();
        decorationList = new ItemList<>();
        removedNames = new ItemList<>();
        ItemList<GameEntity> entityNodes = new ItemList<>();
        overlayEntities = new ItemList<>();
        staticLights = new ItemList<>();
        foregroundEntities = new ItemList<>();
        drawQueue = new Array<>();
        deferredEntities = new ItemList<>();

        entitiesById = new SafeMap<>();
        sceneEntities = new SafeMap<>();
        decorationMap = new SafeMap<>();
        waveMap = new SafeMap<>();
        timelineMap = new SafeMap<>();
        paths = new SafeMap<>();
        // Cinematic state is reset along with the level collections.
        CinematicManager.init();

        cameraOffset = new Vector3(0f, 0f);
        cameraTarget = new Vector3(0f, 0f);

        // Placeholder bounds, so that intersects checks made before MAPINFO is processed pass for
        // almost any position.
        levelBounds = new Bounds(-9999999f, -9999999f, 9999999f, 9999999f);
        updateRect = new Bounds();
        soundRect = new Bounds();
        removeRect = new Bounds();
        paintRect = new Bounds();
        paintRect.setLayer(1001);

        ItemList<String[]> subResourceTokens = new ItemList<>();
        jointDefs = new ItemList<>();
        entityDefs = new ItemList<>();
        physicsContainer = new PhysicsBodyRegistry();

        physicsPolygons = new BufferedList<>();
        spareList = new ItemList<>();
    }

    /**
     * Normalises the map paths, loads the shared atlas, reads every record and builds the level.
     * When no record is read it returns after initCollections, so buildSpatialGrid never runs and
     * spatialGrid stays null.
     */
    public void loadMaps(int mode, String[] maps, Texture[] atlases, String levelId, String mapFolder, EntityFactory creator) {
        this.mapMode = mode;
        this.mapPaths = new String[maps.length];

        boolean isGUI[] = new boolean[mapPaths.length];

        for (int i = 0; i < maps.length; i++) {
            Logger.log("LOADING MAP(s): " + maps[i]);
            // The caller's maps array is changed in place: a leading '/' is removed.
            if (maps[i].startsWith("/")) {
                maps[i] = maps[i].substring(1);
            }
            // A '|' suffix marks a GUI map; for example "lv/a.map|gui" gives the path "lv/a.map"
            // with isGUI true, and readMapFiles then tags every record of that file with
            // isGUIEntity.
            String[] strings = maps[i].split("\\|");
            mapPaths[i] = strings[0];
            if(strings.length > 1) isGUI[i] = true;

            Texture.skipAtlas = false;
        }

        Texture.loadAtlas("Images/ride/package");

        initCollections();
        ItemList<SafeMap<String, String>> entityRecords = readMapFiles(mapPaths, isGUI);

        if(entityRecords.size() == 0) return;

        initFromRecords(entityRecords, atlases, levelId, mapFolder, creator);
    }

    /**
     * Returns the highest-priority collider in the point's grid cell whose shape contains (x, y),
     * or null when the point maps outside the grid or nothing contains it. Ties keep the first one
     * found in the map's iteration order.
     */
    public Collider findEntityAt(float x, float y) {
        GridCell cell = null;
        Collider obj = null;
        int gridIdx = spatialGrid.indexOf(x, y);
        if (gridIdx < 0 || gridIdx > spatialGrid.cells.length - 1) return null;
        cell = spatialGrid.getCell(gridIdx);
        // Kept in a field, so dispose later disposes the colliders of the last cell queried.
        cellEntities = cell.getEntityMap();
        PeekIterator<Integer> it = cellEntities.keyIterator();
        while (it.moveNext()) {
            Collider temp = cellEntities.get(it.getCurrent());
            if (temp.containsPoint(x, y)) {
                // Every collider that contains the point gets it written into speedX and speedY,
                // not just the one returned.
                temp.speedX = x;
                temp.speedY = y;
                if (obj == null || temp.getPriority() > obj.getPriority()) obj = temp;
            }
        }
        return obj;
    }

    /**
     * Calls linkOwner on every parent node that CameraManager holds by name; it does nothing when
     * that map is null.
     */
    public final void clearAnimationCaches() {
        if (CameraManager.parentNodesByName == null) return;

        Object[] keys = CameraManager.parentNodesByName.keysArray();

        for (Object key : keys) {
            CameraManager.parentNodesByName.get(((String) key)).linkOwner();
        }
    }

    /**
     * Builds the asset path from the directory of texturePath plus mapFolder plus name; for
     * example "lv/map.map", mapFolder "art" and name "tree" give "lv/art/tree". texturePath must
     * contain a '/', or substring throws.
     */
    public final SkeletonAnimation createSpriteRef(String name, String texturePath) {
        String pathName = texturePath.substring(0, texturePath.lastIndexOf('/')) + "/" + mapFolder + "/" + name;
        return new SkeletonAnimation(pathName, 1f);
    }

    /**
     * Creates the first MAPINFO record before all others and removes it from the list, so that
     * levelBounds, cameraOffset and levelAttributes are set when the other entities are made. The
     * remaining records are then created in file order.
     */
    public final void processEntityRecords(EntityFactory creator, ItemList<SafeMap<String, String>> records) {
        int unifiedCount;
        int i = 0;
        while (true) {
            unifiedCount = records.size();
            if (i >= unifiedCount) break;
            // Each record must have a "type" entry; a missing one throws here.
            if (records.get(i).get("type").trim().toUpperCase().equals("MAPINFO")) {
                createEntity(creator, records.get(i));
                records.removeAt(i);
                // The count is refreshed after removeAt, so the second loop covers the shortened
                // list; with no MAPINFO record the count is simply the full size.
                unifiedCount = records.size();
                break;
            }
            i++;
        }
        for (i = 0; i < unifiedCount; i++) createEntity(creator, records.get(i));
    }

    /**
     * Reads each path as text when the file exists, otherwise from the same name with ".map"
     * replaced by ".bin" through InflatingLineReader. It returns one key/value map per record
     * found between the start and end marker lines. Any exception is printed and ends all reading,
     * and the records parsed before it are still returned.
     */
    public final ItemList<SafeMap<String, String>> readMapFiles(String[] paths, boolean isGuiEntity[]) {
        ItemList<SafeMap<String, String>> entityMaps = new ItemList<SafeMap<String, String>>();
        try {
            DownloadTask streamReader = null;
            for (int m = 0; m < paths.length; m++) {
                if (ConfigLoader.exists(paths[m])) {
                    Logger.logWithLevel("Loading..." + paths[m], (short) 64);
                    streamReader = new TextReader(paths[m]);
                } else {
                    Logger.logWithLevel("Loading..." + paths[m].replace(".map", ".bin"), (short) 64);
                    streamReader = new InflatingLineReader(paths[m].replace(".map", ".bin"));
                }
                String line;
                while ((line = streamReader.readLine()) != null) {
                    // Category id passed to parseByType, taken from the record's first "type"
                    // line: 1 for gameObject or switch (checked first), 2 for decorationPolygon, 3
                    // for decorationImage, 4 for collider, and -1 otherwise.
                    int cultureId = -1;
                    if (line.contains("=====###=====")) {
                        // Holds at most 100 lines per record; a longer record throws, and the
                        // catch below ends the whole read.
                        String entityDataTokens[] = new String[100];
                        int i = 0;
                        // A file that ends before the end marker makes readLine return null, and
                        // contains then throws into the catch.
                        while (!(line = streamReader.readLine()).contains("=====***=====")) {
                            if (line.startsWith("type") && cultureId == -1) {
                                if (line.contains("gameObject") || line.contains("switch")) cultureId = 1;
                                else if (line.contains("decorationPolygon")) cultureId = 2;
                                else if (line.contains("decorationImage")) cultureId = 3;
                                else if (line.contains("collider")) cultureId = 4;
                            }
                            entityDataTokens[i++] = line;
                        }
                        // Trimmed to the real line count so parseByType sees no null slots.
                        String[] neatEntityDataTokens = new String[i];
                        System.arraycopy(entityDataTokens, 0, neatEntityDataTokens, 0, i);
                        SafeMap<String, String> map = GeometryUtils.parseByType(neatEntityDataTokens, ":", cultureId);
                        // Each record remembers its source file; data loaders such as
                        // getOrCreatePolygonRef resolve asset paths from it.
                        map.put("mapPath", paths[m]);
                        entityMaps.add(map);
                        if(isGuiEntity[m]) map.put("isGUIEntity", "true");
                    }
                }
                streamReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityMaps;
    }

    /**
     * Wraps each stored definition in a VehicleEntity and registers it under its name through
     * EntityCreator.addToList.
     */
    public final void addGridEntities() {
        for (int j = 0; j < entityDefs.size(); j++) {
            GameEntity e = new VehicleEntity(entityDefs.get(j));
            EntityCreator.addToList(this, e, e.name);
        }
    }

    /**
     * Runs after processEntityRecords in initFromRecords, so every body record has been handled
     * before any joint is created from jointDefs.
     */
    public final void createPhysicsJoints(EntityFactory creator) {
        for (int k = 0; k < jointDefs.size(); k++) {
            LevelObjectData data1 = jointDefs.get(k);
            creator.createPhysicsJoint(this, data1);
        }
    }

    /**
     * Reads the rotation settings of a moving polygon record into a MovingPlatform. A non-numeric
     * speed, stopTimer or stopDivisions makes the parse calls throw NumberFormatException.
     */
    public final MovingPlatform createRotationEntity(LevelObjectData xmlNode) {
        String type = xmlNode.attributes.get("rotationType");
        String speed = xmlNode.attributes.getOrDefault("speed", "0");
        String pathType = xmlNode.attributes.getOrDefault("pathType", "loop");
        String stopTimer = xmlNode.attributes.getOrDefault("stopTimer", "0");
        String pausePerAngle = xmlNode.attributes.getOrDefault("stopDivisions", "1");

        MovingPlatform sprite = new MovingPlatform(xmlNode);
        sprite.lockX        = Boolean.parseBoolean(xmlNode.attributes.getOrDefault("lockX", "false"));
        // The key's presence alone locks rotation, whatever its value.
        sprite.lockRotation = xmlNode.attributes.containsKey("dontRotateWithParent");
        sprite.lockY        = Boolean.parseBoolean(xmlNode.attributes.getOrDefault("lockY", "false"));
        sprite.readParentName(xmlNode.attributes);
        sprite.setReverseDelay(Float.parseFloat(stopTimer));
        int noStops = Integer.parseInt(pausePerAngle);
        // Angle per stop: start 0, destination 90 and stopDivisions 3 give 30. The division is in
        // float, so stopDivisions 0 yields Infinity (NaN if the angles are equal) instead of
        // throwing.
        sprite.angleStep = ((float) Math.abs(sprite.destinationAngle - sprite.startAngle)) / noStops;
        sprite.setSpeed(Float.parseFloat(speed));
        // pathType pingPong sets layer 1, once or stopOnEdge set layer 2, and any other value
        // leaves the layer unchanged.
        if (pathType.equalsIgnoreCase("pingPong"))
            sprite.setLayer(1);
        else if (pathType.equalsIgnoreCase("once") || pathType.equalsIgnoreCase("stopOnEdge"))
            sprite.setLayer(2);
        // rotationType once gives movement type 2, pingPong 1, loop 3 and path 4; a missing or
        // unknown type keeps the platform's default.
        if (type != null) {
            if (type.equalsIgnoreCase("once")) {
                sprite.setMovementType(2);
            } else if (type.equalsIgnoreCase("pingPong")) {
                sprite.setMovementType(1);
            } else if (type.equalsIgnoreCase("loop")) {
                sprite.setMovementType(3);
            } else if (type.equalsIgnoreCase("path")) {
                sprite.setMovementType(4);
            }
        }
        return sprite;
    }

    /**
     * Draws the frame's draw queue in its sorted order, then the debug overlays, then the collider
     * overlays, which therefore end up on top. It relies on updateLevel having filled drawQueue
     * first.
     */
    public void render(PolygonSpriteBatch g) {
        if (Logger.debug) {
            if (ResourceRegistry.getDisposables() != null)
                Log2.logStat("total Bitmaps Loaded", "" + ResourceRegistry.getDisposables().size());
            Log2.logStat("total entities", "" + entities.size());
            Log2.logStat("total DecoPolyMoving", "" + decoPolyMoving.size());
        }
        for (GameEntity e : drawQueue) {
            // Entities flagged pendingLight are handed to LightingManager before they are drawn.
            if (e.pendingLight) LightingManager.addDeferredActor(e);
            e.renderWithBlend(g, cameraOffset);
            // Debug outlines are suppressed while the entity editor is active.
            if (Logger.debug && !EntityEditor.active2) {
                e.renderWithDebug(g, cameraOffset);
            }
            if (Logger.showLabels && e.name != null && e.position != null) {
                Texture.drawTextShadow(g, e.name, e.position.posX, e.position.posY, cameraOffset);
            }
        }
        if (Logger.debug) {
            CinematicManager.drawActive(g, cameraOffset);
            CinematicManager.drawById(g, cameraOffset);
        }
        if (Logger.debug && !EntityEditor.active2) {
            // Debug outlines of the four work rects: green for update and paint, cyan for sound
            // and red for remove.
            updateRect.drawLabel(g, "updateRect", cameraOffset, 0, 255, 0, 255, CameraManager.gridSpacing);
            soundRect.drawLabel(g, "soundRect", cameraOffset, 0, 255, 255, 255, CameraManager.gridSpacing);
            paintRect.drawLabel(g, "paintRect", cameraOffset, 0, 255, 0, 255, CameraManager.gridSpacing);
            removeRect.drawLabel(g, "objectRemoveRect", cameraOffset, 255, 0, 0, 255, CameraManager.gridSpacing);
        }
        if (Logger.showGrid) spatialGrid.render(g, cameraOffset);
        renderOverlays(g);
    }

    /**
     * Draws every collider overlay built by createCollider, offset by the camera.
     */
    public final void renderOverlays(PolygonSpriteBatch g) {
        for (int i = 0; i < overlayEntities.size(); i++) {
            Collider o = overlayEntities.get(i);
            o.draw(g, cameraOffset);
        }
    }

    /**
     * Draws the deferred entities' overlays, then the background layers. updateLevel empties
     * deferredEntities at the end of each frame unless mapMode is 101.
     */
    public void renderForeground(PolygonSpriteBatch g) {
        for (int i = 0; i < deferredEntities.size(); i++) {
            deferredEntities.get(i).drawOverlay(g);
        }
        backgroundLayers.draw(g);
    }

    /**
     * Finishes a load in a fixed order: register the atlases, create the entities (MAPINFO first),
     * create the joints, add the grid entities, and build the grid. Each step depends on what the
     * step before it registered.
     */
    public final void initFromRecords(ItemList<SafeMap<String, String>> entities, Texture[] atlases, String levelId, String levelFolder, EntityFactory creator) {
        if (atlases != null) {
            for (Texture atlas : atlases) {
                // Atlases are keyed by file name without ".png"; for example
                // "Images/ride/pack1.png" becomes "pack1", so getOrCreateTexture returns the atlas
                // for that name.
                int idx = atlas.path.lastIndexOf("/");
                String name = atlas.path.substring(idx + 1).replace(".png", "");
                textures.put(name, atlas);
            }
        }
        // Dots are removed from the id, so "1.2" becomes "12"; getOrCreateTexture appends it to
        // texture names.
        this.levelId = levelId.replace(".", "");
        this.mapFolder = levelFolder;

        processEntityRecords(creator, entities);
        createPhysicsJoints(creator);
        addGridEntities();
        buildSpatialGrid();
        backgroundLayers = new MessageQueue();
    }

    /**
     * Returns the font cached under texturePath or loads it from localPath's directory plus
     * mapFolder plus texturePath. On any exception it logs the message and returns null, and
     * nothing is cached.
     */
    public BitmapFont getOrCreatePathDef(String texturePath, String localPath) {
        BitmapFont def = null;
        try {
            def = cachedDefs.get(texturePath);
            if (def == null) {
                def = new BitmapFont(localPath.substring(0, localPath.lastIndexOf('/')) + "/" + mapFolder + "/" + texturePath);
                cachedDefs.put(texturePath, def);
            }
        } catch (Exception e) {
            Logger.log("================= exception message: " + e.getMessage());
        }
        return def;
    }

    /**
     * Returns a SkeletonAnimation for texturePath, creating and caching one when the cache lookup
     * misses, and returns null if creation throws.
     */
    public final SkeletonAnimation getOrCreatePolygonRef(String texturePath, String localPath) {
        String name;
        // A leading '/' removes the first and the last character, so "/a/b/" becomes "a/b".
        if (texturePath.startsWith("/")) {
            name = texturePath.substring(1, texturePath.length() - 1);
        } else {
            name = texturePath;
        }
        // When the name still ends in '/', its last two characters are cut.
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 2);
        }
        SkeletonAnimation anim = null;
        try {
            anim = polygonCache.get(texturePath) ;
            if (anim == null) {
                // Loaded with the untrimmed texturePath, and given that same path as its name.
                anim = createSpriteRef(texturePath, localPath);
                polygonCache.put(name, anim);
                anim.setName(texturePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return anim;
    }

    /**
     * Returns the cached texture for texturePath, or loads one from localPath's directory plus
     * mapFolder. The alias table is only used to decide whether the file or atlas region exists.
     * On an exception it logs and returns whatever was found, possibly null.
     */
    public Texture getOrCreateTexture(String texturePath, String localPath) {
        String textureName = texturePath;
        String fullName = localPath.substring(0, localPath.lastIndexOf('/')) + "/" + mapFolder + "/" + texturePath + ".png";
        String updatedName = Texture.aliases.getOrDefault(fullName, fullName);
        Texture img = null;
        try {
            img = textures.get(texturePath);
            if (img == null) {
                boolean isWrap = false;
                // When neither an atlas region nor a file exists for the aliased name, the level
                // id is appended and the texture uses wrap mode 1; for example "rock" with levelId
                // "12" loads ".../rock.12". Otherwise wrap mode 2 is used.
                if (Texture.hasAtlasRegion(updatedName) || ConfigLoader.exists(updatedName)) {
                } else {
                    textureName += "." + levelId;
                    isWrap = true;
                }
                img = new Texture(localPath.substring(0, localPath.lastIndexOf('/')) + "/" + mapFolder + "/" + textureName);
                if (isWrap) img.setWrap(1, 1);
                else img.setWrap(2, 2);
                // The level suffix is stripped from the cache key, so "rock.12" is stored as
                // "rock" and the next lookup with texturePath hits.
                textures.put(textureName.replace("." + levelId, ""), img);
            }
        } catch (Exception e) {
            Logger.log("================= exception message: " + e.getMessage());
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Disposes the texture and drops it from the cache; an unknown key does nothing.
     */
    public void disposeTexture(String key) {
        if (textures.containsKey(key)) {
            textures.get(key).dispose();
            textures.remove(key);
        }
    }

    /**
     * Puts every registered body back into its stored state: position with angle 0, body type,
     * linear and angular velocity, and awake. Bodies whose callback has flipped set are left
     * untouched. It then rebuilds the joints and calls reinitialize on every updatable entity.
     */
    public void updatePhysics() {
        PeekIterator<String> it = physicsContainer.getBodies().keyIterator();
        while (it.moveNext()) {
            BodyHolder temp = physicsContainer.getBodies().get(it.getCurrent());
            Body b = temp.body;
            if (!temp.callback.flipped) {
                b.setTransform(temp.bodyData.position.x, temp.bodyData.position.y, 0f);
                b.setType(temp.bodyData.type);
                b.setLinearVelocity(temp.bodyData.linearVelocity);
                b.setAngularVelocity(temp.bodyData.angularVelocity);
                b.setAwake(true);
            }
        }

        // Any joint whose getUserData() is null is rebuilt from its stored definition in the gameplay world,
        // and the holder gets the new joint with the same callback.
        PeekIterator<String> itr = physicsContainer.getJoints().keyIterator();
        while (itr.moveNext()) {
            JointHolder temp = physicsContainer.getJoints().get(itr.getCurrent());
            if (temp.joint.getUserData() == null) {
                JointDef jointDef = temp.jointData;
                // The new joint is created in the gameplay screen's world, so that world must
                // exist.
                Joint j = GameplayScreen.instanceGetter().world.createJoint(jointDef);
                j.setUserData(temp.callback);
                temp.joint = j;
            }
        }

        PeekIterator<GameEntity> iter = new PeekIterator<GameEntity>(updatableEntities.listIterator());
        // The reinitialize calls run inside the same beginBuffering/flush bracket that updateLevel
        // uses for entities.
        updatableEntities.beginBuffering();
        while (iter.moveNext()) {
            iter.getCurrent().reinitialize();
        }
        updatableEntities.flush();
    }

    /**
     * Reinitializes the entity, then adds it to the level and files it in the grid. Entities with
     * a parentWave attribute are reinitialized but not added or filed.
     */
    public void addEntityToLevel(GameEntity sprite) {
        sprite.reinitialize();
        if (!sprite.objectData.attributes.containsKey("parentWave")) {
            EntityCreator.addToList(this, sprite, sprite.name);
            reinsertEntity(sprite);
        }
    }

    /**
     * Sets the completed count on app.effects.LevelManager, a different class with the same simple
     * name: 22 for levelType "night", and 11 for any other or missing type.
     */
    public final void setLevelType() {
        switch (levelAttributes.getOrDefault("levelType", "")) {
            case "night":
                app.effects.LevelManager.completedCount = 22;
                break;
            default:
                app.effects.LevelManager.completedCount = 11;
                break;
        }
    }

    /**
     * Frees this level's instance resources. Textures, fonts, polygon refs, paths and the grid are
     * disposed. The entities and updatableEntities lists are only cleared, while the overlay,
     * foreground, deferred, decoration, cell-collider and queue entries are disposed. The static
     * maps are left to releaseStaticResources.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (this.textures != null) {
            PeekIterator<String> it = textures.keyIterator();
            while (it.moveNext()) {
                if (textures.get(it.getCurrent()) != null) textures.get(it.getCurrent()).dispose();
            }
            this.textures.clear();
        }
        this.textures = null;
        if (cachedDefs != null) {
            PeekIterator<String> it = cachedDefs.keyIterator();
            while (it.moveNext()) {
                if (cachedDefs.get(it.getCurrent()) != null) cachedDefs.get(it.getCurrent()).dispose();
            }
            cachedDefs.clear();
        }
        cachedDefs = null;
        if (polygonCache != null) {
            PeekIterator<String> it = polygonCache.keyIterator();
            while (it.moveNext()) {
                if (polygonCache.get(it.getCurrent()) != null) polygonCache.get(it.getCurrent()).releaseResources();
            }
            polygonCache.clear();
        }
        polygonCache = null;
        if (entities != null) entities.clear();
        entities = null;
        if (updatableEntities != null) updatableEntities.clear();
        updatableEntities = null;
        if (physicsContainer != null) physicsContainer.dispose();
        physicsContainer = null;
        if (overlayEntities != null) {
            for (int i = 0; i < overlayEntities.size(); i++) if (overlayEntities.get(i) != null) overlayEntities.get(i).dispose();
            overlayEntities.clear();
        }
        overlayEntities = null;
        if (staticLights != null) staticLights.clear();
        staticLights = null;
        if (foregroundEntities != null) {
            for (int i = 0; i < foregroundEntities.size(); i++) if (foregroundEntities.get(i) != null) foregroundEntities.get(i).dispose();
            foregroundEntities.clear();
        }
        foregroundEntities = null;
        if (deferredEntities != null) {
            for (int i = 0; i < deferredEntities.size(); i++) if (deferredEntities.get(i) != null) deferredEntities.get(i).dispose();
            deferredEntities.clear();
        }
        deferredEntities = null;
        if (decorationList != null) {
            for (int i = 0; i < decorationList.size(); i++) if (decorationList.get(i) != null) decorationList.get(i).dispose();
            decorationList.clear();
        }
        decorationList = null;
        drawQueue = null;
        if (paths != null) {
            PeekIterator<String> it = paths.keyIterator();
            while (it.moveNext()) {
                if (paths.get(it.getCurrent()) != null) paths.get(it.getCurrent()).dispose();
            }
            paths.clear();
        }
        paths = null;
        if (cameraOffset != null) cameraOffset.touch();
        cameraOffset = null;
        if (cameraTarget != null) cameraTarget.touch();
        cameraTarget = null;
        if (levelBounds != null) levelBounds.resetFlag();
        levelBounds = null;
        levelAttributes = null;
        // The grid and the background layers are disposed before the lookup maps are dropped.
        if (spatialGrid != null) spatialGrid.dispose();
        spatialGrid = null;
        if (backgroundLayers != null)
            backgroundLayers.dispose();
        backgroundLayers = null;
        entitiesById = null;
        if (cellEntities != null) {
            PeekIterator<Integer> it = cellEntities.keyIterator();
            while (it.moveNext()) {
                if (cellEntities.get(it.getCurrent()) != null) cellEntities.get(it.getCurrent()).dispose();
            }
            cellEntities.clear();
        }
        cellEntities = null;
        if (entityQueue != null) {
            for (int i = 0; i < entityQueue.size(); i++) if (entityQueue.get(i) != null) entityQueue.get(i).dispose();
            entityQueue.clear();
        }
        entityQueue = null;
        disposed = false;
    }

    /**
     * Links parents, paths and waves, then builds a grid over levelBounds. It files the
     * decorations and lights that intersect the bounds, builds the cells, and adds overlays and
     * entities. It needs MAPINFO to have set levelBounds, which processEntityRecords guarantees by
     * handling it first.
     */
    public final void buildSpatialGrid() {
        HierarchyLinker.linkChildren(entities, sceneEntities, decorationList);
        Track.attachAll(paths);
        WaveManager.linkWaves(waveMap);
        WaveManager.linkObjects(timelineMap);
        Wave.attachToWaves(decorationMap);
        spatialGrid = new SpatialGrid(levelBounds.getLeft(), levelBounds.getBottom(), levelBounds.getScaledWidth(), levelBounds.getScaledHeight());

        // Decorations outside the level bounds are only logged and never enter the grid, so they
        // are never updated or drawn through it.
        for (int i = 0; i < decorationList.size(); i++) {
            if (decorationList.get(i).intersects(levelBounds))
                spatialGrid.insertAndUpdate(decorationList.get(i));
            else
                Logger.logColored(" Ignoring  " + decorationList.get(i).name, (short) 1, "\u001b[30m", "\u001b[46m");
        }

        for (int i = 0; i < LightingManager.visibleEffects.size(); i++) {
            NoRotateActor a = LightingManager.visibleEffects.get(i);
            if (a.intersects(levelBounds)) {
                // Lights that already have grid cells refresh their bounds and are added by those
                // bounds; the others go through insertInto.
                if (a.gridCells != null) {
                    a.refreshBounds();
                    spatialGrid.addToCellsBounds(a);
                } else spatialGrid.insertInto(a);
            } else
                Logger.logColored(" Ignoring  " + a.name, (short) 1, "\u001b[30m", "\u001b[46m");
        }

        // The cells are built after the static decorations and lights are inserted, and before
        // overlays and entities are added.
        for (int i = 0; i < spatialGrid.cells.length; i++) spatialGrid.cells[i].build();

        for (int i = 0; i < overlayEntities.size(); i++) {
            spatialGrid.insertEntity(overlayEntities.get(i));
        }

        // Every entity is filed by its current bounds, then sorted into the per-kind lists.
        for (int i = 0; i < entities.size(); i++) reinsertEntity(entities.get(i));

        sortEntitiesByKind();

        CinematicManager.stopAll();
        clearAnimationCaches();
    }

    /**
     * libGDX Array.sort without a comparator uses the elements' natural ordering, so draw order
     * follows GameEntity's compareTo.
     */
    public final void sortDrawQueue() {
        drawQueue.sort();
    }

    /**
     * Runs one frame. It fits the work rects to the camera, marks the statics in view, ticks and
     * re-files the entities near the update rect, ticks the dynamic nodes of the update cells once
     * each, queues the statics in the paint rect and sorts the draw queue. render must come after
     * it.
     */
    public void updateLevel() {
        //Reset values
        Log2.frameEntityCount = 0;
        Log2.entities.clear();
        Log2.uniqueEntities.clear();
        // Clearing entitiesById together with drawQueue lets each entity be queued again, once,
        // this frame.
        entitiesById.clear();
        entityQueue.clear();
        drawQueue.clear();

        //Fit the work rects to the camera
        CameraManager.copyCamRectTo(updateRect);
        updateRect.setScale(2f, 2f);
        CameraManager.copyCamRectTo(soundRect);
        soundRect.setScale(1.5f, 1.5f);
        CameraManager.copyCamRectTo(removeRect);
        removeRect.setScale(1.75f, 1.75f);
        CameraManager.copyCamRectTo(paintRect);
        paintRect.setScale(1.1f, 1.1f);

        // updateIndices is queried with updateRect's x scale for both arguments, while drawIndices
        // uses paintRect's x and y scale.
        updateIndices = spatialGrid.queryCell(updateRect.getScaleX(), updateRect.getScaleX());
        drawIndices = spatialGrid.queryCell(paintRect.getScaleX(), paintRect.getScaleY());

        // In the editor the rects are replaced by the exact screen area in world units. The scale
        // is the world width over the rect's width; for example a view 800 units wide over a rect
        // 400 wide gives 2.
        if (EntityEditor.active2) {
            float left = GeometryUtils.viewToWorldX(0);
            float right = GeometryUtils.viewToWorldX(GameManager.screenWidth);
            float top = GeometryUtils.viewToWorldY(0);
            float bottom = GeometryUtils.viewToWorldY(GameManager.screenHeight);
            float scale = (right - left) / updateRect.getScaledWidth();
            updateRect.setUniformScale(scale);
            paintRect.setUniformScale((right - left) / paintRect.getScaledWidth());

            updateRect.minX = left;
            updateRect.maxX = right;
            updateRect.minY = top;
            updateRect.maxY = bottom;

            paintRect.minX = left;
            paintRect.maxX = right;
            paintRect.minY = top;
            paintRect.maxY = bottom;

            updateIndices = spatialGrid.cellIndices(left, right, top, bottom);
            drawIndices = spatialGrid.cellIndices(left, right, top, bottom);
        }

        // Mark the static entities of the update cells that touch the update rect
        PeekIterator<GameEntity> iter = new PeekIterator<>(entities.listIterator());
        // The iterator is created before buffering starts; removals through it are settled by
        // entities.flush() at the end of the frame.
        entities.beginBuffering();

        for (int x : updateIndices) {
            if (x < 0 || x > spatialGrid.cells.length - 1) continue;

            SafeMap<Integer, GameEntity> statics = spatialGrid.getCell(x).getRenderMap();
            PeekIterator<Integer> keys = statics.keyIterator();
            while (keys.moveNext()) {
                GameEntity e = statics.get(keys.getCurrent());
                // Only statics not yet marked are tested; those inside updateRect get
                // visitedThisFrame, which the main loop below resets for each entity it walks.
                if (!e.visitedThisFrame) {

                    if (!e.intersects(updateRect)) {
                        continue;
                    }

                    e.visitedThisFrame = true;
                }
            }
        }

        beforeEntityUpdate();

        gridInsertionCount = 0;

        while (iter.moveNext()) {

            GameEntity e = iter.getCurrent();

            // Entities near the update rect are loaded on demand and ticked; entities away from it
            // are unloaded at the else branch.
            if (e.isActiveNear(updateRect)) {

                if (!e.isLocked()) e.lockAndLoad();

                if (e.gridCells != null) {
                    // Owned or skipping entities are taken out of every cell they occupy and
                    // marked dirty, so refreshGridEntity files them again by their new bounds.
                    if (e.isOwned() || e.isSkipUpdate()) {

                        e.gridDirty = true;

                        for (int i = 0; i < e.gridCells.length; i++) {
                            // A cell index outside the grid marks the entity skipUpdate and stops
                            // the removal, leaving the entity in any cells not yet visited.
                            if (e.gridCells[i] < 0) {
                                e.setSkipUpdate(true);
                                break;
                            }
                            if (e.gridCells[i] > spatialGrid.cells.length - 1) {
                                e.setSkipUpdate(true);
                                break;
                            }

                            spatialGrid.getCell(e.gridCells[i]).getRenderMap().remove(e.uid);

                            if (e.physics != null) {

                                // Trigger bodies live in the cell's trigger map and other bodies
                                // in its node map, so each is removed from the map it was filed
                                // in.
                                if (e.physics.isTrigger) {
                                    spatialGrid.getCell(e.gridCells[i]).getTriggerMap().remove(e.uid);
                                } else
                                    spatialGrid.getCell(e.gridCells[i]).getNodeMap().remove(e.uid);
                            }
                        }

                    }
                } else {
                    // Entities with no grid cells yet are marked dirty so that they get filed
                    // after this tick.
                    e.gridDirty = true;
                }

                try {
                    e.tick();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The exception is printed and the entity is reported through
                    // ErrorReporter.fatal.
                    ErrorReporter.fatal("Exception in: " + e);
                }

                Log2.frameEntityCount++;

                Log2.trackDrawn(e);


                // Skipping entities end their frame and leave the entities list; a physics entity
                // also has its timer zeroed and its children released.
                if (e.isSkipUpdate()) {
                    e.finishFrame();
                    iter.removeCurrent();

                    if (e.physics != null) {
                        e.resetTimer = 0;
                        e.physics.releaseChildren();
                    }

                } else {
                    //Render the entities
                    if (e.intersects(paintRect)) addToDrawQueue(e);
                    else e.onDeactivate();
                    refreshGridEntity(e);
                }
            } else {
                // Locked entities outside the update rect are stopped, released and get refreshed
                // bounds.
                if (e.isLocked()) {
                    e.stopAndRelease();
                    e.refreshBounds();
                }
            }

            e.visitedThisFrame = false;
        }
        CinematicManager.update();
        // Update the dynamic entities of the update cells once each
        for (int ii : updateIndices) {

            if (ii < 0 || ii > spatialGrid.cells.length - 1) continue;

            GridCell cell = spatialGrid.getCell(ii);

            // Each dynamic node is refreshed first, and only those intersecting updateRect are
            // considered; usedCells keeps a node that appears in several cells from ticking more
            // than once.
            for (int i = 0; i < cell.countDynamic(); i++) {
                GameEntity e = cell.getDynamicNode(i);
                e.refreshBounds();
                if (!e.intersects(updateRect)) {
                    continue;
                }
                if (usedCells.get(e.getId()) == null) {
                    usedCells.put(e.getId(), 1);
                    e.tick();
                }
            }
        }

        usedCells.clear();

        for (int ii : drawIndices) {
            if (ii < 0 || ii > spatialGrid.cells.length - 1) continue;
            GridCell cell = spatialGrid.getCell(ii);
            // Statics inside the paint rect are loaded and queued, and addToDrawQueue drops
            // duplicates across cells; those outside are released if loaded.
            for (int i = 0; i < cell.countStatic(); i++) {

                GameEntity e = cell.getStaticNode(i);
                if (e.intersects(paintRect)) {
                    if (!e.isLocked()) e.lockAndLoad();
                    //Render the entities
                    addToDrawQueue(e);
                } else if (e.isLocked()) {
                    e.stopAndRelease();
                }
            }
        }

        Log2.logStat("entitiesToBeDrawn", drawQueue.size);

        sortDrawQueue();

        // Deferred entities are kept across frames only in mapMode 101.
        if (mapMode != 101) clearDeferredEntities();

        entities.flush();
        Log2.logStat("Grid Insertions", "" + gridInsertionCount);
    }

    /**
     * Queues an entity once per frame, keyed by uid; an entity found in two cells is added only
     * the first time.
     */
    public void addToDrawQueue(GameEntity e) {
        if (!entitiesById.containsKey(e.uid)) {
            entitiesById.put(e.uid, e);
            drawQueue.add(e);
            Log2.trackAdded(e);
        }
    }

    /**
     * Re-files a dirty entity by its refreshed bounds and counts it toward the frame's grid
     * insertions; clean entities are left where they are.
     */
    public void refreshGridEntity(GameEntity e) {
        if (e.gridDirty) {
            e.gridDirty = false;
            gridInsertionCount++;
            e.refreshBounds();
            spatialGrid.addToCells(e);
        }
    }

    public final void clearDeferredEntities() {
        deferredEntities.clear();
    }

    /**
     * Files the entity by its refreshed bounds without checking gridDirty; it is used while
     * building the grid and when adding entities.
     */
    public void reinsertEntity(GameEntity e) {
        e.refreshBounds();
        spatialGrid.addToCells(e);
    }

    /**
     * Records the name in removedNames; the entity itself is left in every list.
     */
    public void removeEntityName(GameEntity e) {
        removedNames.add(e.name);
    }

    /**
     * Runs startup logic on every entity and wave. When no AdditiveObjectManager exists yet, it
     * adds the two default ones around the player.
     */
    public void reloadAssets() {

        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).runStartupLogic();
        }

        PeekIterator<String> it = waveMap.keyIterator();
        while (it.moveNext()) {
            String key = it.getCurrent();
            waveMap.get(key).runStartupLogic();
        }

        if (AdditiveObjectManager.managers == null || AdditiveObjectManager.managers.size() == 0)
            createDefaultBodies();

    }

    /**
     * Adds two AdditiveObjectManager entities at the player's x: one 15 units lower with depth 10
     * less, and one 15 higher with depth 10 more. GameplayScreen.player must be set.
     */
    public final void createDefaultBodies() {
        LevelObjectData data = new LevelObjectData();
        data.initDefaults();
        data.position = new float[]{GameplayScreen.player.position.posX, GameplayScreen.player.position.posY - 15, GameplayScreen.player.depthKey - 10};
        AdditiveObjectManager manager = new AdditiveObjectManager(data);
        entities.add(manager);
        // The same data object is reused; only its position array is replaced before the second
        // manager is built.
        data.position = new float[]{GameplayScreen.player.position.posX, GameplayScreen.player.position.posY + 15, GameplayScreen.player.depthKey + 10};
        manager = new AdditiveObjectManager(data);
        entities.add(manager);
    }

    /**
     * Area lights go into sceneEntities and LightingManager.visibleEffects; buildSpatialGrid files
     * the ones inside the level bounds.
     */
    public final GameEntity createAreaLight(SafeMap<String, String> sprite) {
        LevelObjectData data = new LevelObjectData();
        data.loadMesh(this, sprite);

        NoRotateActor e = new NoRotateActor(data);
        sceneEntities.put(data.name, e);
        LightingManager.visibleEffects.add(e);
        return e;
    }

    /**
     * Turns a collider record into a static edge body in the gameplay world and into a Collider
     * overlay used for point queries. Vertices and edges come as "(x,y),(x,y)" lists, and
     * attributes as "key=value;key=value".
     */
    public final void createCollider(EntityFactory creator, SafeMap<String, String> sprite) {
        String name = sprite.get("name");

        float[] originPix = GeometryUtils.parseFloatArray(sprite.get("position"));

        float[] boundsPix = GeometryUtils.parseFloatArray(sprite.get("bounds"));

        String verts = sprite.get("vertices");
        String edges = sprite.get("edges");

        String[] vertParts = GeometryUtils.splitString(verts, "),(");

        String[] edgeParts = GeometryUtils.splitString(edges, "),(");

        // Each edge row holds two vertex indices, which createColliderBody turns into the ends of
        // one edge.
        float[][] vertexCodes = GeometryUtils.parseFloatMatrix(vertParts);
        float[][] edgeCodes = GeometryUtils.parseFloatMatrix(edgeParts);

        //Vertices coordinates
        Vector2[] vertices = toVectors(vertexCodes);
        Vector2[] edgeVertices = toVectors(edgeCodes);

        String[] attribParts = GeometryUtils.splitString(sprite.get("attributes"), ";");

        SafeMap<String, String> map = GeometryUtils.parseKeyValueMap(attribParts, "=");

        Body body = createColliderBody(GameplayScreen.instanceGetter().world, name, originPix, new float[]{1.0f, 1.0f, 1.0f}, vertices, edgeVertices, map);
        ((SceneNode) body.getUserData()).flipped = true;

        // dampingCollider bodies are paused with zOrder set from "lane" (default 0); deathCollider
        // bodies get looping; other types keep their defaults.
        switch (map.getOrDefault("colliderType", "")) {
            case "dampingCollider" -> {
                ((SceneNode) body.getUserData()).paused = true;
                ((SceneNode) body.getUserData()).zOrder = Integer.parseInt(map.getOrDefault("lane", "0"));
            }
            case "deathCollider" -> ((SceneNode) body.getUserData()).looping = true;

        }
        // The same record's collision shape in level pixels (y down, so the y-up vertices are
        // negated), found through the spatial grid (findEntityAt) and drawn as an overlay.
        float[][] points = new float[vertexCodes.length][];
        for (int i = 0; i < points.length; i++) points[i] = new float[]{vertexCodes[i][0], -vertexCodes[i][1]};
        // The bounds values are passed in the order 0, 2, 1, 3.
        Collider collider = new Collider(name, originPix, points, boundsPix[0], boundsPix[2], boundsPix[1], boundsPix[3], map);
        overlayEntities.add(collider);
        if (creator != null) creator.onColliderCreatedEvent(collider, map);
    }

    // One static body with an edge fixture per edge; edge ends are offset by the origin and scaled by 0.01
    public Body createColliderBody(World world, String name, float[] origin, float[] scale, Vector2[] vertices, Vector2[] edges, SafeMap attributes) {
        BodyDef.BodyType bodyType = BodyDef.BodyType.StaticBody;
        Vector2 startVelocity;
        Vector2 centerOffset = startVelocity = Vector2.Zero;
        Body body = WorldLoader.createBody(null, world, name, bodyType, 0.0f, 0.0f, 0.0f, false, false, false, startVelocity, 0.0f, centerOffset, true, true, "",
                null);
        // The origin's y is negated into the body's space; for example origin (100, 50) and vertex
        // (20, 10) give (120, -40), and scaling by 0.01 gives (1.2, -0.4).
        Vector2 originVector = new Vector2(origin[0], -origin[1]);
        for (int i = 0; i < edges.length; i++) {
            // Each fixture is named after the body with ">edge" and its index; the edge's x and y
            // are cast to int and used as vertex indices.
            WorldLoader.createEdgeFixture(body, name + ">edge" + i, GeometryUtils.scaleVector(GeometryUtils.addVectors(originVector, vertices[(int) edges[i].x]), 0.01f),
                    GeometryUtils.scaleVector(GeometryUtils.addVectors(originVector, vertices[(int) edges[i].y]), 0.01f), 1.0f, 1, 65535, 0, 1.0f, 0.0f, false,
                    new MassData(), "", attributes, null);
        }
        return body;
    }

    /**
     * Builds an animated decoration. Timeline FX records go to createDecorationTimelineFX;
     * otherwise the polygon ref is wrapped in a PathBoneEntity (subType moving) or a BoneEntity,
     * either of which goes into decorationList and sceneEntities.
     */
    public GameEntity createDecorationAnimation(SafeMap<String, String> sprite) {
        LevelObjectData data = new LevelObjectData();
        data.loadSimpleSprite(this, sprite);
        // The bounds are zeroed before any entity is built from this data.
        data.bounds = new float[]{0, 0, 0, 0};

        if (data.attributes.get("isTimelineFX") != null)
            return createDecorationTimelineFX(data);
        String name = sprite.get("name");
        Logger.log("createDecorationAnimation: " + name);
        SkeletonAnimation temp = getOrCreatePolygonRef(data.texture, data.mapPath);

        // createDecorationSprite always returns null, so the built-in fallback below always runs.
        BoneEntity entity = createDecorationSprite(temp, data);

        if (entity == null) {
            if (data.attributes.getOrDefault("subType", "---").toLowerCase().equals("moving")) {
                entity = new PathBoneEntity(temp, data);
                // Moving animations are also registered as element entities under their name.
                EntityCreator.addElementEntityList(this, entity, name);
                decorationList.add(entity);
            } else {
                entity = new BoneEntity(temp, data);
                decorationList.add(entity);
            }
            sceneEntities.put(name, entity);
        }
        return entity;
    }

    /**
     * Builds an image decoration, or returns null when the storage conditions fail or when a GUI
     * record gets no custom sprite. showWhen needs the storage key to be present, and hideWhen
     * needs it to be absent.
     */
    public PlayerBoundSprite createDecorationImage(SafeMap<String, String> sprite) {
        String name = sprite.get("name");
        LevelObjectData data = new LevelObjectData();
        data.loadSprite(this, sprite);

        if(data.attributes.containsKey("showWhen")) {
            String key = data.attributes.get("showWhen");
            if(Storage.getString(key,null) == null) {
                Logger.log(name + " not initializing because storage doesn't have the key " + key);
                return null;
            }
        }

        if(data.attributes.containsKey("hideWhen")) {
            String key = data.attributes.get("hideWhen");
            if(Storage.getString(key,null) != null) {
                Logger.log(name + " not initializing because storage have the key " + key);
                return null;
            }
        }

        // createCustomDecoration always returns null, so non-GUI records always get a plain
        // PlayerBoundSprite.
        PlayerBoundSprite sd = createCustomDecoration(data);

        if (sd == null && !data.properties.containsKey("isGUIEntity")) sd = new PlayerBoundSprite(data);
        if (sd == null) return null;

        sceneEntities.put(name, sd);
        // In mapMode 101 the image becomes a grid static; otherwise it joins the update list.
        if (mapMode == 101) decorationList.add(sd);
        else entities.add(sd);

        return sd;
    }

    /**
     * Polygons become grid statics through decorationList and are registered by name.
     */
    public MeshSprite createDecorationPolygon(LevelObjectData data) {
        MeshSprite py = new MeshSprite(data);
        sceneEntities.put(py.name, py);
        decorationList.add(py);
        return py;
    }

    /**
     * Moving polygons join the update list, the list that updatePhysics reinitializes, and the
     * name registry.
     */
    public final MovingPlatform createMovingPolygon(LevelObjectData lvlData) {
        MovingPlatform e = createRotationEntity(lvlData);
        entities.add(e);
        updatableEntities.add(e);
        sceneEntities.put(e.name, e);
        return e;
    }

    /**
     * Text decorations follow the same mode rule as images: grid static in mapMode 101, the update
     * list otherwise.
     */
    public final TextSprite createDecorationText(SafeMap<String, String> sprite) {
        LevelObjectData data = new LevelObjectData();
        data.loadSprite(this, sprite);
        String name = data.name;
        TextSprite sd = buildDecorationData(data);
        if (sd == null)
            sd = new TextSprite(data);
        if (mapMode == 101)
            decorationList.add(sd);
        else
            entities.add(sd);
        sceneEntities.put(name, sd);
        return sd;
    }

    /**
     * Moving emitters (subType moving) become HitEmitterSprite in both the update list and
     * decorationList; the others become EmitterSprite in decorationList only.
     */
    public GameEntity createDecorationTimelineFX(LevelObjectData data) {
        EmitterSprite e;

        String name = data.name;
        Logger.log("createDecorationTimelineFX: " + name);

        if (data.attributes.getOrDefault("subType", "---").toLowerCase().equals("moving")) {
            e = new HitEmitterSprite(data);
            entities.add(e);
            decorationList.add(e);
        } else {
            e = new EmitterSprite(data);
            decorationList.add(e);
        }

        sceneEntities.put(name, e);
        return e;
    }

    /**
     * Dispatches one record on its trimmed, upper-cased type. Most cases build an entity, finish
     * its move and report it to the creator. With a null creator, the creator-only types
     * (GAMEOBJECT, CAMNODE, custom and GUI types) produce nothing.
     */
    public final void createEntity(EntityFactory creator, SafeMap<String, String> sprite) {
        String eType = sprite.get("type").trim().toUpperCase();

        Logger.log("create Entity:: type:" + eType + ", name:" + (String) sprite.get("name"));

        switch (eType) {
            case "DECORATIONPOLYGON" -> {
                LevelObjectData data = new LevelObjectData();
                data.loadMesh(this, sprite);
                MeshSprite poly;
                // A physics-only polygon creates just the body, and break leaves the whole switch,
                // so no sprite or callback follows.
                if (data.attributes.containsKey("isPhysicsBodyOnly")) {
                    if (creator != null) creator.createPhysicsBody(this, data);
                    break;
                }
                switch (data.attributes.getOrDefault("subType", "---").toLowerCase()) {
                    case "moving" -> {
                        MovingPlatform platform = createMovingPolygon(data);
                        poly = platform;
                        // Only moving polygons can carry a physics body; it is attached and the
                        // platform is recorded in physicsPolygons.
                        if (creator != null && data.attributes.containsKey("isPhysicsBody")) {
                            attachPhysicsBody(creator, platform, data);
                            physicsPolygons.add(platform);
                        }
                    }
                    default -> poly = createDecorationPolygon(data);
                }
                poly.finishMove();
                if (creator != null) creator.onEntityCreatedEvent(this, poly);
            }
            case "GAMEOBJECT" -> {
                if (creator != null) creator.createGameObject(this, sprite);
            }
            case "DECORATIONIMAGE" -> {
                GameEntity img = createDecorationImage(sprite);
                // A null image, from failed storage conditions or a GUI record, skips finishMove,
                // but the creator callback still receives it.
                if (img != null) img.finishMove();
                if (creator != null) creator.onEntityCreatedEvent(this, img);
            }
            case "CINEMATICNODE" -> {
                LevelObjectData mapData = new LevelObjectData();
                mapData.loadSprite(this, sprite);
                Cinematic cine = new Cinematic(this, mapData);
                if (creator != null) creator.onEntityCreatedEvent(this, cine);
            }
            case "DECORATIONANIMATION" -> {
                GameEntity ts = createDecorationAnimation(sprite);
                ts.finishMove();
                if (creator != null) creator.onEntityCreatedEvent(this, ts);
            }
            case "DECORATIONTEXT" -> {
                GameEntity txt = createDecorationText(sprite);
                txt.finishMove();
                if (creator != null) creator.onEntityCreatedEvent(this, txt);
            }
            case "CAMRECT" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                CameraManager.addAreaNode(lvlData.position, sprite, lvlData);
            }
            case "AREALIGHT" -> {
                GameEntity light = createAreaLight(sprite);
                light.finishMove();
                if (creator != null) creator.onEntityCreatedEvent(this, light);
            }
            case "STATICLIGHT" -> {
                GameEntity light = createStaticLight(sprite);
                light.finishMove();
                if (creator != null) creator.onEntityCreatedEvent(this, light);
            }
            case "PATH" -> {
                // Paths are only stored here; Track.attachAll links them in buildSpatialGrid.
                Track track = new Track(sprite);
                paths.put(track.name, track);
            }
            case "SOUNDNODE" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                GameEntity node = new SoundNode(lvlData);
                EntityCreator.addElementEntityList(this, node, node.name);
            }
            case "MUSICNODE" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                GameEntity node = new MusicNode(lvlData);
                EntityCreator.addElementEntityList(this, node, node.name);
            }
            case "WAVE" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                Wave wave = new Wave(lvlData);
                if (creator != null) creator.onEntityCreatedEvent(this, wave);
            }
            case "WAVE_MANAGER" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                WaveManager waveManager = new WaveManager(lvlData);
                if (creator != null) creator.onEntityCreatedEvent(this, waveManager);
            }
            case "COLLIDER" -> createCollider(creator, sprite);
            case "PHYSICSBODY" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                if (creator != null) creator.createPhysicsBody(this, lvlData);
            }
            case "PHYSICSJOINT" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                // The joint data is queued on the shared instance; createPhysicsJoints builds it
                // after every record is processed.
                LevelManager.getInstance().jointDefs.add(lvlData);
            }
            // Normally reached first, because processEntityRecords pulls the first MAPINFO record
            // forward.
            case "MAPINFO" -> setMapInfo(sprite);
            case "SWITCH" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                String type = lvlData.attributes.getOrDefault("type", "---").trim().toUpperCase();
                SwitchActor switchActor = new SwitchActor(lvlData);
                if (creator != null) creator.onEntityCreatedEvent(this, switchActor);
            }
            case "CAMNODE" -> {
                if (creator != null) creator.createCustomObject(this, sprite, eType);
            }
            case "SPAWNPOINT" -> {
                LevelObjectData lvlData = new LevelObjectData();
                lvlData.loadSprite(this, sprite);
                BoneFollower spawner = new BoneFollower(lvlData);
                if (creator != null) creator.onEntityCreatedEvent(this, spawner);
            }
            case "SPAWNPOINTPLAYER" -> {
                // Player spawn records are only logged; no entity is made for them.
                Logger.log("Can't create Entity:: type:" + eType + ", name:" + (String) sprite.get("name"));
            }
            default -> {
                if (creator != null) {
                    // Unknown types containing "GUI" go to createGUIEntity, and all others go to
                    // createCustomObject.
                    if (eType.contains("GUI"))
                        creator.createGUIEntity(this, sprite, eType);
                    else
                        creator.createCustomObject(this, sprite, eType);
                }
            }
        }
    }

    /**
     * Sets the level bounds to the box around the MAPINFO vertices, shifted by the origin, and
     * puts the camera offset at its left-bottom corner. For example, origin (100, 200) with
     * vertices (0,0), (500,0), (500,300), (0,300) gives bounds (100, 200, 500, 300). At least one
     * vertex is required.
     */
    public final void setMapInfo(SafeMap<String, String> sprite) {
        String name = sprite.get("name");
        float[] originPix = GeometryUtils.parseFloatArray(sprite.get("position"));
        float[] boundsPix = new float[4];
        float[][] vertexCodes;
        String verts = sprite.get("vertices");
        String[] vertParts = GeometryUtils.splitString(verts, "),(");
        vertexCodes = GeometryUtils.parseFloatMatrix(vertParts);
        String[] attribParts = GeometryUtils.splitString(sprite.get("attributes"), ";");
        SafeMap<String, String> map = GeometryUtils.parseKeyValueMap(attribParts, "=");
        float left = vertexCodes[0][0];
        float right = vertexCodes[0][0];
        for (int i = 1; i < vertexCodes.length; i++) {
            if (vertexCodes[i][0] < left) left = vertexCodes[i][0];
            if (vertexCodes[i][0] > right) right = vertexCodes[i][0];
        }
        float bottom = vertexCodes[0][1];
        float top = vertexCodes[0][1];
        for (int i = 1; i < vertexCodes.length; i++) {
            if (vertexCodes[i][1] < bottom) bottom = vertexCodes[i][1];
            if (vertexCodes[i][1] > top) top = vertexCodes[i][1];
        }
        boundsPix[0] = left + originPix[0];
        boundsPix[1] = bottom + originPix[1];
        boundsPix[2] = right - left;
        boundsPix[3] = top - bottom;
        levelBounds = new Bounds(boundsPix[0], boundsPix[1], boundsPix[2], boundsPix[3]);
        cameraOffset.posX = levelBounds.getLeft();
        cameraOffset.posY = levelBounds.getBottom();
        // levelAttributes is only set here, so setLevelType must run after it.
        levelAttributes = map;
        setLevelType();
    }

    /**
     * Creates the platform's body through the creator and configures its SceneNode from the
     * attributes. A playImpact value must contain '#', or reading its second part throws. For
     * example "spark#hit" preloads "Images/GameObjects/particleEffects/spark/", and its layer is
     * set to the hash of "hit".
     */
    public final void attachPhysicsBody(EntityFactory creator, MovingPlatform bound, LevelObjectData lvlData) {
        bound.body = creator.createPhysicsBody(getInstance(), lvlData);
        ((SceneNode) bound.body.getUserData()).rootNode = bound;
        if (lvlData.attributes.containsKey("drawShadow")) ((SceneNode) bound.body.getUserData()).locked = true;
        if (lvlData.attributes.containsKey("playImpact")) {
            String[] data = lvlData.attributes.get("playImpact").split("#");
            ((SceneNode) bound.body.getUserData()).removed = true;
            ((SceneNode) bound.body.getUserData()).group = data[0];
            // A "---" part is skipped: no preload for the first part, and no layer for the second.
            if (!"---".equals(data[0])) {
                EffectCache.getInstance().preload("Images/GameObjects/particleEffects/" + data[0] + "/");
            }
            if (!data[1].equals("---")) {
                ((SceneNode) bound.body.getUserData()).layer = PlatformService.hashString(data[1]);
            }
        }
        ((SceneNode) bound.body.getUserData()).persistent = lvlData.attributes.containsKey("restrictLaneChange");
    }

    /**
     * Static lights are grid statics through decorationList and are registered by name.
     */
    public final GuardedLayer createStaticLight(SafeMap<String, String> sprite) {
        LevelObjectData data = new LevelObjectData();
        data.loadMesh(this, sprite);

        GuardedLayer e = new GuardedLayer(data);
        decorationList.add(e);
        sceneEntities.put(data.name, e);
        return e;
    }

    /**
     * Appends entities to extra lists by typeId: 9991 to decoPolyMoving, 1112 to fxEntities and
     * 364 to triggerEntities, with no other type going anywhere. The lists are not cleared first;
     * buildSpatialGrid calls this once after filing the entities.
     */
    public final void sortEntitiesByKind() {
        for (int i = 0; i < entities.size(); i++) {
            GameEntity e = entities.get(i);
            int kind = e.typeId;
            if (kind == 9991) {
                decoPolyMoving.add(e);
            } else if (kind == 1112) {
                fxEntities.add(e);
            } else if (kind == 364) {
                triggerEntities.add(e);
            }
        }
    }

    /**
     * Takes the first two values of each row as x and y; a row with fewer than two values throws.
     */
    public Vector2[] toVectors(float[][] orders) {
        Vector2[] vectors = new Vector2[orders.length];
        for (int i = 0; i < orders.length; i++)
            vectors[i] = new Vector2(orders[i][0], orders[i][1]);
        return vectors;
    }

    /**
     * Always returns null, so createDecorationAnimation falls back to PathBoneEntity or
     * BoneEntity.
     */
    public BoneEntity createDecorationSprite(SkeletonAnimation ref, LevelObjectData data) {
        return null;
    }

    /**
     * Always returns null, so createDecorationImage falls back to PlayerBoundSprite for non-GUI
     * records.
     */
    public final PlayerBoundSprite createCustomDecoration(LevelObjectData data) {
        return null;
    }

    // Hook between marking the visible static entities and updating the entities; empty here
    public final void beforeEntityUpdate() {
    }
}
