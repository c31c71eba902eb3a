/*
 * Abstract base for entities placed in a level. The constructor reads its LevelObjectData
 * (position, scale, tint, path, lane, light and volume settings) and keeps a copy, which
 * reinitialize later writes back and reads again. Each frame tick saves the last position and runs
 * either update or the active cinematic timeline. It fires onExit every frameInterval ticks and
 * passes the frame's movement and rotation to attached children through propagateMovement and
 * moveRelative. Parent and child links, switch targets from editor attributes, timelines keyed by
 * cinematic id and on-demand textures live on the entity and are released in finishFrame,
 * releaseTextures and dispose.
 */
package app.game;

import app.data.AnimationPlayer;
import app.data.EventListener;
import app.data.ItemList;
import app.data.PeekIterator;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.Logger;
import app.effects.FireVfx;
import app.effects.LevelObjectData;
import app.effects.LightingManager;
import app.effects.ParticleVfx;
import app.effects.Wave;
import app.camera.node.CameraManager;
import game.cinematic.Cinematic;
import game.cinematic.Timeline;
import app.cinematic.effect.CinematicEffect;
import game.particles.ParticleEffectListener;
import app.ui.group.Shape2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Skeleton;
import com.taltavik.gamemanager.particleEngine.ParticleEffect;
import com.taltavik.newgameproject.EntityCreator;

public abstract class GameEntity implements EventListener, ParticleEffectListener, Comparable<GameEntity> {
    public static int numberOfObjects;
    /**
     * Taken from the static counter at construction, so ids grow in creation order; the no-arg
     * constructor also copies it into uid and into the default name.
     */
    public final int id = numberOfObjects++;           //used to sort objects loaded from levels.
    public Integer uid = null;
    public float rotation = 0;
    public int typeId;
    public boolean collisionEnabled;
    /**
     * Told onEntityCreated by notifyListeners, which finishMove calls, and onEntityDestroyed by
     * clearListeners just before the list is emptied.
     */
    public ItemList<EntityListener> listeners = new ItemList<>();
    //timeline that is assigned to an instance of scene entity
    public SafeMap<Integer, Timeline> switchTargets = new SafeMap<>();
    /*lower speed Scale = lower Volume and vice versa;
     * */
    public float speedScale = 1, maxVolume = 1;
    public SafeMap<Integer, Long> playingSounds = new SafeMap<>();
    public SafeMap<Integer, Long> loggedSounds = new SafeMap<>();
    public float baseScale = 1;
    public Timeline activeTimeline;
    public boolean timelineActive;
    /**
     * -1 means no mode; readCinematicUpdateType sets 0 or 1, which updateCinematic uses to stop
     * physics movement or to also run update while a timeline plays.
     */
    public int cinematicUpdateType = -1;
    /**
     * Guards dispose against re-entry while it runs; it is false again once dispose returns.
     */
    public boolean disposing = false;
    public Bounds bounds = new Bounds();
    public float speed;
    public float targetSpeed;
    public float movementSpeedLerp;
    /**
     * Sine and cosine of this entity's latest rotation change, written by propagateMovement and
     * read by each child's moveRelative to turn the child around this entity's position.
     */
    public float sin, cos;
    public boolean snapToEdge;
    public boolean skipPhysics;
    public boolean fixedPosition;
    public Wave wave;
    public ActorBase actor;
    public float scaleX = 1, scaleY = 1;
    public Track track;
    public int orderInWave;
    public boolean locked;
    /**
     * Snapshot from saveLastPosition; propagateMovement compares the current position and rotation
     * with it to find the movement to pass on.
     */
    public float lastX, lastY;
    public float lastRotation;

    public boolean pendingLight;

    public PhysicsActor2 physics;
    public int renderOrder;
    public boolean breakFromParent;

    public boolean keepAlive;
    public boolean dead;
    public boolean inTransition;
    public boolean hidden;

    public float x, y, z, bottomY;            //bounds of the entity: left, right, top, bottom
    public String name;
    public String parentName;
    public GameEntity parent; //entity this object is attached to
    public ItemList<GameEntity> children; //entities attached to this object
    public ItemList<String> childNames;
    public int pathType;
    public Track path;
    public boolean skipUpdate;

    public int[] gridCells;

    public boolean stopOnEdge;
    public Vector3 position;
    public Vector3 velocity;
    public Vector3 tempPosition;
    public float cachedRotation;
    public float cachedWidth;
    public float cachedHeight;
    public float cachedScale;
    public Color color;
    public float lightScale = 3.0f, defaultLightScale = 3.0f;
    public Vector3 scale;
    public boolean dirtyPosition;
    public String[] spawnLocations;
    public boolean gridDirty;
    /**
     * onExit is called once every frameInterval frames, default is 1
     **/
    public int frameInterval = 1, frameCounter;
    public SafeMap<String, SwitchActor> switchMap;
    public boolean animating;
    public boolean debugBounds;
    public boolean disabled;

    /**
     * Contains data for this object loaded from editor, like position, rotation, path etc
     */
    public LevelObjectData objectData;
    //this is used to reset object. it contains all data of object
    public LevelObjectData resetData;
    public boolean movedByParent;
    public int nonUpdateCount;
    public boolean guiEntity;
    public boolean hasLaneOverride;
    public int lane;
    public float laneOffset;
    /**
     * Sort key for compareTo, lower first; computeDepthKey builds it from z and id, and a lane
     * attribute can replace it.
     */
    public float depthKey;
    // Set by the level's update loop while an entity is flagged for the current frame.
    public boolean visitedThisFrame;
    // Cleared when a skip-update entity leaves the level.
    public int resetTimer;
    // Trigger entities are kept in a cell's trigger map instead of its node map.
    public boolean isTrigger;
    // Entities anchored to another entity are not given a path by Track.attachAll.
    public GameEntity anchor;
    // Path following: manual control steps only on a direction change; correctOvershoot pulls the
    // entity back by deltaTime of the new velocity when a vertex is reached.
    public boolean manualControl;
    public boolean correctOvershoot;
    public float deltaTime;
    // Damage dealt to what this entity hits, and its own hit points.
    public float damage;
    public boolean solid;
    public float hitPoints, maxHitPoints;
    // Set by Bike: isPlayer marks the player's bike and playerIndex whose it is; a root with
    // filtersSelfContact has the contacts with its ignoredBody disabled (BikeContactListener).
    public boolean isBike, isPlayer, filtersSelfContact;
    public int playerIndex;
    // Lane tier of a rival bot (1 to 3); BikeContactListener lifts impact effects by half of it.
    public int tier;

    /**
     * this() runs first so position, color and the other objects exist before the setters below
     * write into them; objectData is assigned before computeDepthKey because that method reads its
     * z position.
     */
    public GameEntity(LevelObjectData objectData) {
        this();
        this.objectData = objectData;
        computeDepthKey();
        // The copy that reinitialize later writes back into objectData.
        this.resetData = new LevelObjectData(objectData);
        this.name = objectData.name;
        //load position rotation etc
        setPosition(objectData.position);
        // Only the third rotation component is kept.
        rotation = objectData.rotation[2];
        setScaleXY(objectData.scale[0], objectData.scale[1]);
        color.set(objectData.tint[0], objectData.tint[1], objectData.tint[2], objectData.tint[3]);
        readParentName(objectData.attributes);

        readPathSettings(objectData);
        readMaxVolume(objectData);
        readCinematicUpdateType(objectData);
        // isGUIEntity comes from properties; the other flags here come from attributes.
        guiEntity = Boolean.parseBoolean(objectData.properties.getOrDefault("isGUIEntity", "false"));
        breakFromParent = Boolean.parseBoolean(objectData.attributes.getOrDefault("breakFromParent", "false"));
        movementSpeedLerp = Float.parseFloat(objectData.attributes.getOrDefault("movementSpeedLerp", "1"));
        initLight();
        initKeepAlive();
        loadLightScale();

        int laneLoad;
        hasLaneOverride = false;
        // A missing lane attribute gives -1, which leaves laneOffset and depthKey as they were.
        laneLoad = Integer.parseInt(objectData.attributes.getOrDefault("lane", "-1"));
        lane = laneLoad;

        if (hasLaneOverride) {
            laneOffset = 15 * 5;
        } else {
            // Lanes 0 to 3 are 15 units apart: lane 2 gives a laneOffset of 30.
            if (laneLoad > -1 && laneLoad < 4) {
                laneOffset = laneLoad * 15;
            }
        }


        // Any lane other than -1 and 4 replaces the depth key from computeDepthKey: lane 1 gives
        // 15.25 - 0.1 = 15.15, so higher lane numbers get lower keys and sort earlier.
        if (laneLoad != -1 && laneLoad != 4) {
            depthKey = (float) (15.25 - (laneLoad * 0.1)); //-0.1 because 0 = 15.25 and 3 = 14.95
        }


    }


    /**
     * Builds the vectors and a white color, parents the entity to the RootActor instance and names
     * it from class and id, for example "Door.7" for a Door with id 7.
     */
    public GameEntity() {
        uid = id;
        position = new Vector3();
        tempPosition = new Vector3();
        switchMap = new SafeMap<>();
        resetParent();
        scale = new Vector3(1, 1, 1);
        velocity = new Vector3();
        color = new Color(1, 1, 1, 1);
        name = getClass().getSimpleName() + "." + getId();
    }

    /**
     * Returns one minus the position of value between a and b, passed through GeometryUtils.clamp
     * with bounds 0 and 1: a = 100, b = 200, value = 150 gives 1 - 0.5 = 0.5; value 250 gives -0.5
     * before clamping; value equal to a gives 1.
     */
    public static float inverseLerpClamped(float a, float b, float value) {
        float lerpedValue = (value - a) / (b - a);
        lerpedValue = 1 - lerpedValue;
        return GeometryUtils.clamp(0, 1, lerpedValue);
    }

    public void drawDebugLines(PolygonSpriteBatch batch, Vector3 camera) {
        // Debug lines are drawn only while the logger's debug switch is on.
        if (!Logger.debugEnabled) return;

        // Verticals at the left edge x and the right edge y run from the top z to bottomY, then
        // horizontals join them at z and bottomY, all shifted into camera space by subtracting the
        // camera position.
        Texture.drawLine(batch, x - camera.posX, z - camera.posY, x - camera.posX, bottomY - camera.posY, 3, 255, 255, 0, 255);
        Texture.drawLine(batch, y - camera.posX, z - camera.posY, y - camera.posX, bottomY - camera.posY, 3, 255, 150, 0, 255);

        Texture.drawLine(batch, y - camera.posX, z - camera.posY, x - camera.posX, z - camera.posY, 3, 64, 224, 208, 255);
        Texture.drawLine(batch, y - camera.posX, bottomY - camera.posY, x - camera.posX, bottomY - camera.posY, 3, 0, 0, 255, 255);
    }

    /**
     * Centers the shared LightingManager light texture on the entity's position and scales it by
     * lightScale, passing half the texture size as the origin.
     */
    public void drawLightBeam(PolygonSpriteBatch batch, Vector3 camera) {
        //draw light source
        float x = position.posX - LightingManager.lightTexture.getWidth() / 2;
        float y = position.posY - LightingManager.lightTexture.getHeight() / 2;
        Texture.drawScaled(batch, LightingManager.lightTexture, x - camera.posX, y - camera.posY, LightingManager.lightTexture.getWidth() / 2, LightingManager.lightTexture.getHeight() / 2, 0, lightScale, lightScale);
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * drawEntity runs first so the bounds rectangle, |x - y| wide and |z - bottomY| high from (x,
     * z), is drawn over it.
     */
    public final void renderWithDebug(PolygonSpriteBatch batch, Vector3 camera) {
        drawEntity(batch, camera);

        if (debugBounds) {
            //draw bounds
            Texture.drawPixelRect(batch, x - camera.posX, z - camera.posY, Math.abs(x - y), Math.abs(z - bottomY), 0, 255, 0, 150);
        }
    }

    /**
     * Dispatches a numeric switch value by attribute name; names not listed go to
     * onUnhandledFloatSwitch, which by default only logs.
     */
    public final void applyFloatSwitch(SwitchActor switchActor, ToggleSetting toggleSetting, String attr, float value) {
        switch (attr) {
            case "speed":
                speed = value;
                break;
            case "positionX":
                // The level reinserts the entity after each position change so its spatial grid
                // follows it; positionY goes through setPosY, which stores the value negated.
                setPosX(value);
                LevelManager.getInstance().reinsertEntity(this);
                break;
            case "positionY":
                setPosY(value);
                LevelManager.getInstance().reinsertEntity(this);
                break;
            case "breakFromParent":
                // Only an exact value of 1 detaches; any other value leaves the parent link as it
                // is.
                if (value == 1) {
                    detachFromParent();
                }
                break;
            case "reset":
                // Hands the entity back to the level through addEntityToLevel.
                LevelManager.getInstance().addEntityToLevel(this);
                break;
            case "gravity":
                setGravity(value);
                break;
            default:
                onUnhandledFloatSwitch(switchActor, toggleSetting, attr, value);
                break;
        }
    }

    /**
     * Parses the switchToActivate attribute, a comma list of key-entityName pairs, into switchMap;
     * "---", also the default, means none. For "open-Door1,close-Door2" the key open maps to scene
     * entity Door1 and close to Door2. An entry without a dash throws
     * ArrayIndexOutOfBoundsException, and a named entity that is not a SwitchActor throws
     * ClassCastException.
     */
    public final void linkSwitchTargets() {
        if (objectData == null) return;
        if (objectData.attributes == null) return;

        String switchToActivate = objectData.attributes.getOrDefault("switchToActivate", "---");

        if (!switchToActivate.equals("---")) {
            String[] switches = switchToActivate.split(",");
            for (String aSwitch : switches) {
                String[] switchVariablesRaw = aSwitch.split("-");
                switchMap.put(switchVariablesRaw[0], (SwitchActor) LevelManager.sceneEntities.get(switchVariablesRaw[1]));
            }
        }
    }

    public final void applyStringSwitch(SwitchActor switchActor, ToggleSetting toggleSetting, String attr, String value) {
        switch (attr) {
            case "changePath":
                // Moves the entity onto the track of that name through Track.attachToNamed,
                // passing -1.
                Track.attachToNamed(this, value, -1);
                break;
            case "changeDirection":
                // Requires a path; the value goes straight to Track.tryStep.
                path.tryStep(value);
                break;
            case "changePathType":
                // Unknown names are ignored here; stopOnEdge is accepted only by applyPathType.
                switch (value) {
                    case "loop":
                        setPathType(0);
                        break;
                    case "pingPong":
                        setPathType(1);
                        break;
                    case "once":
                        setPathType(2);
                        break;
                }
                break;
            default:
                onUnhandledStringSwitch(switchActor, toggleSetting, attr, value);
                break;
        }
    }

    /**
     * The default is defaultLightScale turned into text, "3.0" unless changed, so a missing
     * attribute keeps that value.
     */
    public final void loadLightScale() {
        lightScale = Float.parseFloat(objectData.attributes.getOrDefault("lightScale", "" + defaultLightScale));
    }

    public float getBottomY() {
        return bottomY;
    }

    public void listenerAdd(EntityListener listener) {
        listeners.add(listener);
    }

    /**
     * Binds the timeline to this entity and files it under the index; activateCinematic later
     * looks it up by the cinematic's id, so the index must equal that id.
     */
    public void setSwitchTarget(int floatListenerIndex, Timeline timeline) {
        timeline.setScene(this);
        switchTargets.put(floatListenerIndex, timeline);
    }

    /**
     * The base intersects always returns true, so a base entity counts as active in every box and
     * computeSpeedScale keeps full maxVolume.
     */
    public boolean isActiveIn(Bounds cameraBox) {
        return intersects(cameraBox);
    }

    /**
     * Horizontal volume falloff: 1 at the camera edge, falling to 0 at the level's soundRect edge.
     * Right of the camera center it measures the left edge x between the camera's right and
     * soundRect's right; otherwise it measures the right edge y (getPosY) between the camera
     * center and soundRect's getScaledX. Camera right 100, soundRect right 200 and x 150 give 0.5.
     */
    public final float computeSpeedFactorX() {
        float factorX;
        if (position.posX > CameraManager.getCenterX()) {
            float distance = CameraManager.getCamRight();
            float countDown = LevelManager.soundRect.getRight();
            float current = getPosX();
            factorX = inverseLerpClamped(distance, countDown, current);

        } else {
            float distance = CameraManager.getCenterX();
            float countDown = LevelManager.soundRect.getScaledX();
            float current = getPosY();
            factorX = inverseLerpClamped(distance, countDown, current);

        }
        return factorX;
    }

    /**
     * Unlinks the object and its name, then resets the child's parent to the root and calls
     * onChildrenChanged even when this entity has no children list.
     */
    public void removeChild(GameEntity object) {
        if (children != null) {
            children.remove(object);
            childNames.remove(object.name);
        }
        object.resetParent();
        onChildrenChanged();
    }

    /**
     * Called after a child has been removed from this entity.
     */
    public void onChildrenChanged() {
    }

    /**
     * Vertical counterpart: with position.posY above the camera center it measures the top z
     * between the camera bottom and soundRect's top; otherwise it measures bottomY between the
     * camera top and soundRect's getScaledY.
     */
    public final float computeSpeedFactorY() {
        float factorY;
        if (position.posY > CameraManager.getCenterY()) {
            float distance = CameraManager.getCamBottom();
            float countDown = LevelManager.soundRect.getTop();
            float current = getPosZ();
            factorY = inverseLerpClamped(distance, countDown, current);

        } else {
            float distance = CameraManager.getCamTop();
            float countDown = LevelManager.soundRect.getScaledY();
            float current = getBottomY();
            factorY = inverseLerpClamped(distance, countDown, current);
        }
        return factorY;
    }

    public void releaseChildren() {
        if (children != null) {
            for (int iter = 0; iter < children.size(); ++iter) {
                // Children of typeId 9992 or with breakFromParent leave; all others keep their own
                // parent field, drop out of this list and are set to skip updates.
                if (children.get(iter).typeId != 9992 && !children.get(iter).breakFromParent) {
                    children.get(iter).setSkipUpdate(true);
                } else {
                    GameEntity child = children.get(iter);
                    child.detachFromParent();
                    // detachFromParent removes the child from this list and shifts later entries
                    // down, so the index steps back to visit the entry that moved into this slot.
                    if (iter >= children.size() || children.get(iter) != child) {
                        --iter;
                    }
                }
            }
            children.clear();
            childNames.clear();
            children = null;
            childNames = null;
        }
        // Finally the entity leaves its own parent.
        detachFromParent();
    }

    /**
     * Removes this entity from the cinematic owning each of its switch timelines and empties
     * switchTargets through the iterator, then drops any active timeline.
     */
    public void updateChildSwitches() {
        for (PeekIterator<Integer> iterator = switchTargets.keyIterator(); iterator.moveNext(); ) {
            Timeline idp = switchTargets.get(iterator.getCurrent());
            Cinematic cinematic = idp.owner;
            cinematic.removeActor(this);
            iterator.removeCurrent();
        }
        if (activeTimeline != null) {
            timelineActive = false;
            activeTimeline = null;
        }
    }

    public float getPosX() {
        return x;
    }

    public float getPosY() {
        return y;
    }

    /**
     * Returns the entity to its editor state. Vectors and color are reset, resetData is copied
     * back into objectData and read again as in the constructor, and speed and targetSpeed are
     * also set from the speed attribute (default 0). The entity then rejoins its named parent,
     * runs onEnter and is reinserted into the level.
     */
    public final void reinitialize() {
        position.setZero();
        tempPosition.setZero();
        scale.setXYZ(1, 1, 1);
        velocity.setZero();
        color.set(1, 1, 1, 1);

        setSkipUpdate(false);
        if (resetData != null) {
            objectData.copyFrom(resetData);
            computeDepthKey();
            this.name = resetData.name;
            //load position rotation etc
            setPosition(resetData.position);
            rotation = resetData.rotation[2];
            setScaleXY(resetData.scale[0], resetData.scale[1]);
            color.set(resetData.tint[0], resetData.tint[1], resetData.tint[2], resetData.tint[3]);

            readParentName(resetData.attributes);
            readPathSettings(resetData);
            readMaxVolume(resetData);
            readCinematicUpdateType(resetData);
            guiEntity = Boolean.parseBoolean(resetData.properties.getOrDefault("isGUIEntity", "false"));
            movementSpeedLerp = Float.parseFloat(resetData.attributes.getOrDefault("movementSpeedLerp", "1"));
            speed = targetSpeed = Float.parseFloat(resetData.attributes.getOrDefault("speed", "0"));
            initLight();
        }
        // Leaves the current parent, unless that parent has typeId -1, then attaches by
        // parentName.
        attachToParent();
        setSkipUpdate(false);
        locked = false;
        onEnter();

        // Entities with physics are also registered with EntityCreator under their name.
        if (physics != null) {
            EntityCreator.addToList(LevelManager.getInstance(), this, name);
        }

        LevelManager.getInstance().reinsertEntity(this);
    }

    public float getPosZ() {
        return z;
    }

    public float getScale() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Per-frame logic, run by tick() while no cinematic timeline drives the entity.
     */
    public abstract void update();

    public void drawParentSprite(PolygonSpriteBatch batch, Vector3 camera) {
        // Draws only when the actor, its camera and that camera's animState all exist.
        if (actor != null && actor.camera != null && actor.camera.animState != null) {
            AnimationPlayer.renderInternal(batch, actor.camera.animState, camera, true);
        }
    }

    public void onUnhandledStringSwitch(SwitchActor switchActor, ToggleSetting toggleSetting, String attr, String value) {
        Logger.log("===", (short) 2);
        Logger.log("Switch event called for: " + name + ", but has not been implemented", (short) 2);
        Logger.log("Switch: " + switchActor + ", Attribute: " + attr + ", value: " + value, (short) 2);
        Logger.log("===", (short) 2);
    }

    public void onUnhandledFloatSwitch(SwitchActor switchActor, ToggleSetting toggleSetting, String attr, float value) {
        Logger.log("===", (short) 2);
        Logger.log("Switch event called for: " + name + ", but has not been implemented", (short) 2);
        Logger.log("Switch: " + switchActor + ", Attribute: " + attr + ", value: " + value, (short) 2);
        Logger.log("===", (short) 2);
    }

    public final void attachToParent() {
        if (parent.typeId != -1) {
            parent.removeChild(this);
        }
        attachToParentByName();
    }

    /**
     * The timeline advances only when one is set. Mode 0 stops physics movement when there is
     * physics, mode 1 also runs the normal update, and any other mode lets the timeline alone
     * drive the entity; the before and after hooks run either way.
     */
    public void updateCinematic() {
        onBeforeUpdate();
        if (activeTimeline != null) {
            activeTimeline.advance();
            switch (cinematicUpdateType) {
                case 0:
                    if (physics != null) {
                        stopMovement();
                    }
                    break;
                case 1:
                    update();
                    break;
            }
        }

        onAfterUpdate();
    }

    public void saveLastPosition() {
        lastX = position.posX;
        lastY = position.posY;
        lastRotation = rotation;
    }

    public void readCinematicUpdateType(LevelObjectData resetData) {
        // Unknown or missing values give -1.
        String data = resetData.attributes.getOrDefault("cinematicUpdateType", "");
        switch (data) {
            case "updateAnimationAndCollision":
                cinematicUpdateType = 0;
                break;
            case "updatePhysics":
                cinematicUpdateType = 1;
                break;
            default:
                cinematicUpdateType = -1;
        }
    }

    public int getId() {
        return id;
    }

    /**
     * A keepAlive entity has its name removed from the level through removeEntityName.
     */
    public void initKeepAlive() {
        keepAlive = Boolean.parseBoolean(objectData.attributes.getOrDefault("keepAlive", "false"));
        if (keepAlive) {
            LevelManager.getInstance().removeEntityName(this);
        }
    }

    public void onSwitchFloats(int prevVal, float currentVal, float currentVal2, float currentVal3, float currentVal4) {

    }

    /**
     * Joins the integer part of z and the id as text and parses it: z 3.7 and id 12 give "3.12",
     * so 3.12; z -2.5 gives "-2.12". The integer part separates depths and the id becomes the
     * fraction.
     */
    public void computeDepthKey() {
        depthKey = Float.parseFloat((int) objectData.position[2] + "." + id);
    }

    /**
     * Only an addLight value that Boolean.parseBoolean reads as true marks the entity with
     * LightingManager.
     */
    public final void initLight() {
        boolean userChoice = Boolean.parseBoolean(objectData.attributes.getOrDefault("addLight", "false"));
        if (!userChoice) return;
        LightingManager.markLit(this);
    }

    public void onLoaded() {
        // Empty body is intentional
    }

    /**
     * Walks up this entity's ancestors and returns true if object is one of them, so that addChild
     * refuses the link. The walk stops at a parent with typeId -1; that parent is compared, but
     * its own ancestors are not.
     */
    public final boolean wouldCycle(GameEntity object) {
        if (parent.equals(object)) {
            Logger.log("CAN NOT ADD CHILD : CHILD IS PARENT  ", (short) 2);
            return true;
        } else {
            if (parent.typeId != -1) {
                return parent.wouldCycle(object);
            }
            return false;
        }
    }

    /**
     * The current maxVolume is the default, so a missing attribute keeps the earlier value (1 at
     * first).
     */
    public final void readMaxVolume(LevelObjectData resetData) {
        maxVolume = Float.parseFloat(resetData.attributes.getOrDefault("maxVolume", "" + maxVolume));
    }

    /**
     * Looks parentName up among the scene entities, falls back to the RootActor instance and adds
     * this entity as its child.
     */
    public final void attachToParentByName() {
        this.parent = LevelManager.sceneEntities.getOrDefault(parentName, RootActor.getInstance());
        this.parent.addChild(this);
    }

    public void onBeforeCleanup() {
        // Empty body is intentional
    }

    public void onFireEffect(FireVfx cinematicEffect, int sourceStamp) {
        // Empty body is intentional
    }

    public boolean isCollisionEnabled() {
        return collisionEnabled;
    }

    public void onParticleVfx(ParticleVfx particleVfx, int sourceStamp) {
        // Empty body is intentional
    }

    public void onCinematicEnd(Cinematic cinematic) {
        // Empty body is intentional
    }

    public void resetParent() {
        parent = RootActor.getInstance();
    }

    /**
     * Applies a parent's movement: shift by dx and dy, then rotate the result around the parent's
     * position with the parent's sin and cos from propagateMovement, update the grid cells and
     * pass the movement on to this entity's children.
     */
    public void moveRelative(float dx, float dy, float dr) {
        // The previous position is saved first so this entity's own propagateMovement sees the
        // change.
        saveLastPosition();
        position.posX += dx;
        position.posY += dy;

        float _X = GeometryUtils.affineX(parent.position.posX, parent.position.posY, position.posX, position.posY, parent.sin, parent.cos);
        float _Y = GeometryUtils.affineY(parent.position.posX, parent.position.posY, position.posX, position.posY, parent.sin, parent.cos);

        // Equivalent to assigning the rotated coordinates.
        position.posX += _X - position.posX;
        position.posY += _Y - position.posY;
        LevelManager.getInstance().spatialGrid.addToCellsUpdate(this);
        propagateMovement();
    }

    /**
     * Runs at the end of reinitialize(), after the entity was restored from resetData.
     */
    public abstract void onEnter();

    public void onPositionChanged(float px, float py) {
        // Empty body is intentional
    }

    /**
     * Uses strict comparisons, so a position exactly on an edge is outside; posY must lie between
     * the bottom and the top.
     */
    public boolean isInside(Bounds bounds) {
        boolean loefttt = position.posX > bounds.getLeft();
        boolean right = position.posX < bounds.getRight();
        boolean top = position.posY > bounds.getBottom();
        boolean bottom = position.posY < bounds.getTop();

        return (loefttt && right && top && bottom);
    }

    public void readParentName(SafeMap<String, String> attributes) {
        // Without a parent attribute parentName keeps its previous value.
        if (attributes.containsKey("parent")) {
            parentName = attributes.get("parent");
        }
    }

    public void drawEntity(PolygonSpriteBatch batch, Vector3 offset) {
        // Empty body is intentional
    }

    /**
     * Moves targetSpeed toward speed with movementSpeedLerp as the blend factor; tick calls it
     * last each frame and finishMove copies the result back into speed.
     */
    public void updateSpeed() {
        targetSpeed = GeometryUtils.lerp(targetSpeed, speed, movementSpeedLerp);
    }

    /**
     * The entity's own drawing, called by renderWithBlend for every queued entity. The debug
     * drawing that renderWithDebug adds goes in drawEntity.
     */
    public abstract void draw(PolygonSpriteBatch batch, Vector3 cam);

    public final void readPathSettings(LevelObjectData resetData) {
       // snapToEdge depends only on the key being present, whatever its value; the path type
       // defaults to loop.
       snapToEdge = resetData.attributes.containsKey("snapToEdge");
       applyPathType(resetData.attributes.getOrDefault("pathType", "loop"));
    }

    /**
     * Runs once every frameInterval ticks.
     */
    public abstract void onExit();

    /**
     * called before the cinematic timeline is advanced
     */
    public void onBeforeUpdate() {
        // Empty body is intentional
    }

    public void onAfterUpdate() {
        // Empty body is intentional
    }

    public final void notifyListeners() {
        for (int iter = 0; iter < listeners.size(); ++iter) {
            EntityListener listener = listeners.get(iter);
            listener.onEntityCreated(this);
        }
    }

    public void onClearState() {
        // Empty body is intentional
    }

    /**
     * Maps names to 0 for loop, 1 for pingPong and 2 for once; stopOnEdge is once plus the
     * stopOnEdge flag. An unknown name leaves pathType unchanged, and no case clears stopOnEdge.
     */
    public final void applyPathType(String pathT) {
        switch (pathT) {
            case "loop":
                pathType = 0;
                break;
            case "pingPong":
                pathType = 1;
                break;
            case "once":
                pathType = 2;
                break;
            case "stopOnEdge":
                pathType = 2;
                stopOnEdge = true;
                break;
        }
    }

    public void onPrepare() {
        // Empty body is intentional
    }

    public final void clearListeners() {
        // Every listener gets onEntityDestroyed before the list is emptied.
        for (int iter = 0; iter < listeners.size(); ++iter) {
            EntityListener listener = listeners.get(iter);
            listener.onEntityDestroyed(this);
        }
        listeners.clear();
    }

    public void setPosX(float posX) {
        position.posX = posX;
    }

    public void setPosY(float posY) {
        // y is stored inverted
        position.posY = -posY;
    }

    public void setPosition(float[] pos) {
        // A two-value array sets z to 0.
        position.setXYZ(pos[0], pos[1], pos.length == 3 ? pos[2] : 0);
    }

    /**
     * used for deleting object.
     * Release all dependent object and free memory in it
     */
    public void dispose() {
        // The flag stops recursion into this entity while it runs; every release below is
        // null-checked, so a later call finds the fields null and only assigns null again.
        if (disposing) return;
        disposing = true;
        if (objectData != null) objectData.dispose();
        objectData = null;
        if (resetData != null) resetData.dispose();
        resetData = null;
        if (physics != null) physics.dispose();
        physics = null;
        if (position != null) position.touch();
        position = null;
        if (tempPosition != null) tempPosition.touch();
        tempPosition = null;
        color = null;
        if (path != null) path.dispose();
        path = null;
        // The parent (often the shared RootActor) outlives its child, so it is only unlinked here.
        parent = null;
        if (children != null) {
            // Children are disposed along with their parent.
            for (int iter = 0; iter < children.size(); ++iter) {
                if (children.get(iter) != null) children.get(iter).dispose();
            }
            children.clear();
        }
        children = null;
        if (childNames != null) childNames.clear();
        childNames = null;

        gridCells = null;
        if (listeners != null)
            listeners.clear();
        listeners = null;
        activeTimeline = null;
        if (velocity != null) velocity.touch();
        velocity = null;
        if (scale != null) scale.touch();
        scale = null;
        spawnLocations = null;
        if (wave != null) {
            wave.dispose();
        }
        wave = null;

        if(bounds != null) bounds.resetFlag();
        bounds = null;
        disposing = false;
    }

    public void stopMovement() {
        // Requires physics; updateCinematic checks for it before calling.
        if (physics.actor != null) physics.actor.flush();
        if (physics.display != null) physics.display.update();
    }

    public void onParamReceived(float[] data) {
        // Empty body is intentional
    }

    public boolean isSkipUpdate() {
        return skipUpdate;
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + " :: " + name + "]";
    }

    public void setSkipUpdate(boolean skipUpdate) {
        this.skipUpdate = skipUpdate;
    }

    public void detachFromParent() {
        parent.removeChild(this);
    }

    public final void setPathType(int type) {
        int oldTp = pathType;
        pathType = type;
        // Leaving type 2 (once) calls path.updatePosition, so a path must be attached then.
        if (oldTp == 2) {
            path.updatePosition();
        }
    }

    public void onFinish() {
        // Empty body is intentional
    }

    public void onTimer() {
        // Empty body is intentional
    }

    public void onMessage(int signal, GameEntity sender) {
        // Empty body is intentional
    }

    @Override
    public void onStatus(int signal) {
        onSignal(signal);
    }

    public void onReset() {
        // Empty body is intentional
    }

    public void onUpdateEnd() {
        onFinish();
    }

    @Override
    public int compareTo(GameEntity other) {
        // Sorts ascending by depthKey, so lower keys come first; equal keys compare as 0.
        if (depthKey == other.depthKey) {
            return 0;
        }
        return (depthKey > other.depthKey) ? 1 : -1;
    }

    public Vector3[] getPoints() {
        return null;
    }

    public void setGravity(float gravity) {

    }

    /**
     * Receives the animation track that finished (onStatus from the skeleton player, or
     * FrameAnimation at the end of a frame row).
     */
    public abstract void onSignal(int signal);

    public boolean canBeRemoved() {
        //inherit and override
        return true;
    }

    @Override
    public void onEvent(int event, float value, String payload) {
        // Any payload containing switchEvent anywhere is passed to triggerSwitchEvent; payload
        // must not be null.
        if (payload.contains("switchEvent")) {
            triggerSwitchEvent(payload);
        }
    }

    public void onEffectKeyframe(CinematicEffect effect, float time, Cinematic cinematic) {
        // Empty body is intentional
    }

    public void onCinematicStart(Cinematic cinematic) {
        // Empty body is intentional
    }

    public void onPathCreated(Track path) {

        Logger.info("Created Path with name " + path.name);
    }

    public void routeCinematicEvent(String id, String[] payload, Cinematic sourceStamp) {
        // The cinematic's label names the entity the event is meant for. If it names another scene
        // entity the event is passed on to that entity; otherwise this entity applies it.
        // setParent makes the entity named in payload[0] adopt this one.
        String childId = sourceStamp.label;
        boolean route = childId != null && LevelManager.sceneEntities.get(childId) != this;
        if (route) {
            LevelManager.sceneEntities.get(childId).routeCinematicEvent(id, payload, sourceStamp);
        } else {
            switch (id) {
                case "unHide":
                    hidden = false;
                    break;
                case "hide":
                    hidden = true;
                    break;
                case "setParent":
                    LevelManager.sceneEntities.get(payload[0]).addChild(this);
                    break;
                case "breakFromParent":
                    detachFromParent();
                    break;
            }
        }
    }

    public final void removeActiveCinematic(Cinematic cinematic) {
        // Only a timeline owned by the same cinematic id is dropped; the end is then forwarded to
        // the labelled entity.
        if (activeTimeline == null) return;
        if (activeTimeline.owner.id == cinematic.id) {
            activeTimeline = null;
            timelineActive = false;
            forwardCinematicEvent(cinematic);
        }
    }

    public void forwardCinematicEvent(Cinematic cinematic) {
        // Passes the cinematic on to the entity named by its label; the recursion stops once it
        // reaches that entity, and the base does nothing more there.
        String childId = cinematic.label;
        boolean forward = childId != null && LevelManager.sceneEntities.get(childId) != this;
        if (forward) {
            LevelManager.sceneEntities.get(childId).forwardCinematicEvent(cinematic);
        }
    }

    public void setScale(float scaleXY) {
        scaleX = scaleXY;
        scaleY = scaleXY;
    }

    public final void handleCinematicEvent(String id, String[] payload) {
        Logger.info("Cinematic Event in " + this.name + " action " + id);
        // Needs an active timeline, whose owning cinematic decides the routing.
        routeCinematicEvent(id, payload, activeTimeline.owner);
    }

    public void setScaleXY(float _x, float _y) {
        scaleX = _x;
        scaleY = _y;
    }

    public void onAfterLoad() {
        // Empty body is intentional
    }

    /**
     * Full maxVolume while the entity counts as active in the camera rect; otherwise maxVolume
     * times both falloffs, so 0.8 with 0.5 and 0.5 gives 0.2.
     */
    public void computeSpeedScale() {
        speedScale = maxVolume;
        if (!isActiveIn(CameraManager.getCamRect())) {
            float sx = computeSpeedFactorX();
            float sy = computeSpeedFactorY();
            speedScale = maxVolume * sx * sy;
        }
    }

    @Override
    public void onEffectFinished(ParticleEffect vfx) {
        // Empty body is intentional
    }

    public void onLinked() {

    }

    public boolean intersects(Bounds cameraBox) {
        return true;
    }

    public final void handleActiveCinematic(Cinematic cinematic) {
        // A running timeline is reversed before the end hook runs.
        if (timelineActive) {
            activeTimeline.reverse();
        }
        onCinematicEnd(cinematic);
    }

    /**
     * A timeline from another cinematic is stopped first by deactivating its owner. The new
     * timeline comes from switchTargets under the cinematic's id, so setSwitchTarget must have
     * filed one there, and it is reset before onCinematicStart.
     */
    public final void activateCinematic(Cinematic cinematic) {
        if (activeTimeline != null) {
            if (activeTimeline.owner.id != cinematic.id) {
                activeTimeline.owner.deactivate();
            }
        }
        activeTimeline = switchTargets.get(cinematic.getId());
        timelineActive = true;
        activeTimeline.reset();
        onCinematicStart(cinematic);
    }

    /**
     * Refuses ancestors to avoid cycles, creates both lists on first use and takes the object from
     * any parent that does not have typeId -1. On an entity whose typeId is not -1, adding an
     * existing child detaches it first, so it moves to the end instead of appearing twice.
     */
    public void addChild(GameEntity object) {
        if (wouldCycle(object)) return;
        if (children == null) {
            children = new ItemList<>();
            childNames = new ItemList<>();
        }
        if (object.parent != null) {
            if (object.parent.typeId != -1) {
                object.detachFromParent();
            }
        }
        children.add(object);
        childNames.add(object.name);
        object.parent = this;
    }

    /**
     * Runs only when position or rotation differs from the saved snapshot: rotation from 10 to 40
     * gives deltaAngle 30, sin 0.5 and cos about 0.866, which each child reads in moveRelative.
     */
    public void propagateMovement() {
        if (children == null) return;
        float deltaX = position.posX - lastX;
        float deltaY = position.posY - lastY;
        float deltaAngle = rotation - lastRotation;
        if (deltaAngle != 0 || deltaX != 0 || deltaY != 0) {
            sin = GeometryUtils.sinDegrees(deltaAngle);
            cos = GeometryUtils.cosDegrees(deltaAngle);
            for (int iter = 0; iter < children.size(); ++iter) {
                GameEntity object = children.get(iter);
                object.movedByParent = true;
                object.moveRelative(deltaX, deltaY, deltaAngle);
            }
        }
    }

    public void updateSpeedIfEnabled() {
        // The volume falloff is recomputed only while the camera manager is active.
        if (CameraManager.isActive()) {
            computeSpeedScale();
        }
    }

    public boolean hasOnDemandTexture() {
        // True only when there is a texture property and an onDemandLoading attribute.
        return objectData != null && objectData.properties.containsKey("texture") && objectData.attributes.containsKey("onDemandLoading");
    }

    public void cleanupTextures() {
        // Runs the cleanup hook, then puts every track of the active timeline to sleep for this
        // entity.
        onBeforeCleanup();
        notifyCinematicTargets();
    }

    public void setPositionIfPinned(float px, float py) {
        // The position is overwritten only when snapToEdge is set.
        if (snapToEdge) {
            position.posX = px;
            position.posY = py;
        }
    }

    public void resetChildren() {
        // Walks the whole child tree; the base does no work at any node.
        if (children != null) {
            for (int iter = 0; iter < children.size(); ++iter) {
                children.get(iter).resetChildren();
            }
        }
    }

    /**
     * The texture property is a comma list whose entries line up with objectData.textures: with
     * "a.png,b.png" and two loaded textures, the level disposes both names and the slots are
     * cleared. cleanupTextures runs whether or not anything was loaded on demand.
     */
    public void releaseTextures() {
        if (hasOnDemandTexture()) {
            String texture = objectData.properties.get("texture");
            String[] numTexture = texture.split(",");

            if (objectData.textures != null) {
                for (int iter = 0; iter < objectData.textures.length; ++iter) {
                    LevelManager.getInstance().disposeTexture(numTexture[iter]);
                    objectData.textures[iter] = null;
                }
            }
            objectData.textures = null;
        }
        cleanupTextures();
    }

    /**
     * End-of-frame teardown in a fixed order: cleanup, clear-state and end-frame hooks, listeners
     * told and emptied, then switch timelines unlinked from their cinematics.
     */
    public final void finishFrame() {
        onBeforeCleanup();
        onClearState();
        onEndFrame();
        clearListeners();
        updateChildSwitches();
    }

    public void onEndFrame() {
        // Empty body is intentional
    }

    public void renderWithBlend(PolygonSpriteBatch batch, Vector3 offset) {
        // typeId 9997 draws with GL_DST_COLOR and GL_ONE, so the result is source times
        // destination plus destination; every other type uses standard alpha blending. The blend
        // function stays set on the batch after draw.
        if (typeId == 9997) {
            batch.setBlendFunction(GL20.GL_DST_COLOR, GL20.GL_ONE);
        } else {
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
        draw(batch, offset);
    }

    public float[][] getPolygon() {
        return null;
    }

    public final void notifyCinematicTargets() {
        // Tells every track of the active timeline, through onSleep, that this entity is going
        // idle.
        if (activeTimeline != null) {
            PeekIterator<CinematicEffect> object = activeTimeline.tracks.iterator();
            while (object.moveNext()) {
                CinematicEffect keyFrame = object.getCurrent();
                keyFrame.onSleep(this);
            }
        }
    }

    public boolean isActiveNear(Bounds cameraRect) {
        return true;
    }

    public void onSpeedChanged(float targetSpeed) {

    }


    public boolean accepts(Shape2 shape2) {
        return false;
    }

    public MeshData[] getMeshes() {
        return null;
    }

    /**
     * The second comma field is the switchMap key: "switchEvent,open" toggles the switch linked as
     * open. An unknown key does nothing; a payload with no comma throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void triggerSwitchEvent(String payload) {
        String[] switchObjDetail = payload.split(",");
        SwitchActor switchObj = switchMap.get(switchObjDetail[1]);
        if (switchObj != null) {
            switchObj.toggle();
        }
    }

    public void drawOverlay(PolygonSpriteBatch batch) {
        // Empty body is intentional
    }

    public static void noOp() {
        // Empty body is intentional
    }

    public final void runStartupLogic() {
        // onLoaded runs before switch targets are linked, so switchMap is still empty inside it.
        onLoaded();
        linkSwitchTargets();
    }

    /**
     * Unlocks and frees on-demand textures; lockAndLoad below is the reverse, locking and loading
     * them again.
     */
    public final void stopAndRelease() {
        locked = false;
        releaseTextures();
    }

    public final void lockAndLoad() {
        locked = true;
        refreshTextures();
    }

    /**
     * Per-frame driver; with debugBounds set, the whole tick is skipped. The last position is
     * saved before update so propagateMovement at the end sees this frame's movement, and an
     * active timeline replaces update.
     */
    public final void tick() {
        if (debugBounds) {
            return;
        }
        saveLastPosition();
        updateSpeedIfEnabled();

        if (timelineActive) {
            updateCinematic();
        } else {
            update();
        }

        // With frameInterval 3, onExit runs on the 3rd, 6th, 9th tick and so on. With the
        // default of 1 it runs every tick.
        ++frameCounter;
        if (frameCounter == frameInterval) {
            frameCounter = 0;
            onExit();
        }

        propagateMovement();
        updateSpeed();
    }

    public void refreshTextures() {
        // Reloads on-demand textures through objectData.loadTextures, then calls onLinked.
        if (hasOnDemandTexture()) {
            objectData.textures = objectData.loadTextures(LevelManager.getInstance(), objectData.properties);
            onLinked();
        }
    }

    /**
     * Commits the lerped targetSpeed as the new speed, runs the finish hook and then tells every
     * listener onEntityCreated.
     */
    public final void finishMove() {
        speed = targetSpeed;
        onUpdateEnd();
        notifyListeners();
    }

    /**
     * Recomputes x, y, z and bottomY (left, right, top, bottom). The base keeps them as they are.
     */
    public void updateBounds() {
    }

    /**
     * Called by the level before the entity is put back into the spatial grid.
     */
    public void refreshBounds() {
        updateBounds();
    }

    /**
     * An entity moved by its parent changes cells, so the level takes it out of its cells each
     * frame and inserts it again.
     */
    public boolean isOwned() {
        return movedByParent;
    }

    /**
     * Called while the entity is updated but outside the paint rect.
     */
    public void onDeactivate() {
    }

    public void clearQueue() {
    }

    /**
     * Called by the entity's Track when it reaches an end of the path.
     */
    public void onPathEnd() {
    }

    // Cinematic hooks: a restart of the owning cinematic, the sound track's current
    // volume, the snippet's maxBounds, and rotation or vertex keyframes applied to the entity.
    public boolean restarting;
    public float currentVolume = 1;

    public void expandBounds(float[] maxBounds) {
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVertex(int i, float x, float y, float sin, float cos) {
    }

    /**
     * Draws a label over the entity; nothing by default.
     */
    public void renderLabel(PolygonSpriteBatch batch, Vector3 camera) {
    }
}
