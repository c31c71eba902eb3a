/*
 * Builds the player's vehicle from the RUBE bodies and joints in the cache, then runs it through a
 * fixed cycle each step. updateSpeedLimit, before the physics step, drives the wheel motors,
 * leans, burns fuel and nitro and applies forces. The contact callbacks during the step set
 * wheel-contact flags and mark crashes as pending. saveInputState, after the step, applies lane
 * requests. updateFrame copies the chassis into position, velocity and rotation and handles
 * crashes, jumps and trails. setup and respawn put the rig back at the last checkpoint and
 * recreate every joint that is no longer in the world. Crashes found inside the step are only
 * flagged, because Box2D locks the world during its callbacks.
 */
package app.effects;

import app.camera.node.CameraManager;
import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.Logger;
import app.game.FrameTimer;
import app.game.GeometryUtils;
import app.game.PhysicsActor2;
import app.game.PooledBody;
import app.game.Vector3;
import app.game.parser.NodeData;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;
import app.physics.BodyHolder;
import app.physics.JointHolder;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.WheelJoint;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The player's vehicle: a chassis, two wheels and a rider built in Box2D from the selected
 * vehicle's RUBE file, driven by the controls, with fuel, nitro, lanes, crash and finish state.
 */
public class Bike extends PhysicsActor2 {

    /**
     * Particle effect folders under Images/GameObjects/particleEffects/. The landing dusts are not
     * final because night levels swap them to their night variants; reset restores the day names.
     */
    public static final String runFireSmokeEffect = "bike/run_fireSmoke";
    public static final String idleSmokeEffect = "bike/idle_smoke";
    public static final String runSmokeEffect = "bike/run_smoke";
    public static final String dustTrailEffect = "levelVFX/wheel_dust";
    public static final String dustTrailSlowEffect = "bike/dustTrail_slow";
    public static final String dustTrailFrontEffect = "bike/dustTrail_front";
    public static final String dustTrailInLoopEffect = "bike/dustTrail_inLoop";
    public static final String dustTrailInLoopAltEffect = "bike/dustTrail_inLoopAlt";
    public static final String fireTrailEffect = "bike/fireTrail";
    public static String landSmallDustEffect = "bike/land_smallDust";
    public static String landMediumDustEffect = "bike/land_mediumDust";
    public static String landBigDustEffect = "bike/land_bigDust";
    public static final String nosRunEffect = "bike/nos_run";
    public static final String releaseSparkEffect = "bike/release_spark";
    public static final String pickupSparkEffect = "bike/pickup_spark";
    public static final String fireSparkEffect = "fire/smoke_spark";

    // Camera shake played for big landings (a name of the small list in Images/cameraShake).
    public static final int smallQuakeShake = PlatformService.hashString("smallQuake");

    // Tuning shared by every bike, set by resetTuning.
    // Draw-order base: a bike in lane n sorts at baseSpeed + its drawOrder offset + 0.3 - 0.1 * n,
    // just in front of the lane's level objects (15.25 - 0.1 * n). The rival bots use it too.
    public static float baseSpeed;
    // Wind force a storm blows against the bike when its tag gives none (m/s² times the mass).
    public static float defaultFuel;
    // Fuel burnt per second while the engine drives the wheels.
    public static float fuelPerSecond;
    // Nitro tank size, nitro burnt per second while it is on, and its push in m/s².
    public static float maxNitro;
    public static float nitroPerSecond;
    public static float nitroForce;

    static {
        // The static initializer gives the tuning its values before the first bike reads them;
        // resetTuning puts back values that others changed.
        resetTuning();
    }

    // Pixels per Box2D metre, as in WorldLoader.
    public static final float PIXELS = 100.0f;
    // Vertical drawing offset per lane in pixels, as GameEntity uses for lane-placed objects.
    public static final float LANE_HEIGHT = 15.0f;
    /**
     * Lanes are 0..3, and changeGear clamps every request into this range.
     */
    public static final int LANE_COUNT = 4;

    public VehicleConfig config;

    /**
     * Found by name in linkParts. A part the rig lacks stays null, and most methods return early
     * when chassisBody is null.
     */
    public Body chassisBody, frontWheelBody, rearWheelBody;
    public Body headBody, lowerArmBody, lowerLegBody, torsoBody, upperArmBody, upperLegBody;
    // Set by an ignore-collider switch: contacts with this body are disabled (filtersSelfContact).
    public Body ignoredBody;

    /**
     * In the units of config.maxFuel. updateSpeedLimit burns fuelRate / 60 per driving step, so a
     * tank of 3 at a rate of 2 lasts 90 driving steps.
     */
    public float fuel;
    /**
     * Kept within 0..maxNitro by setNitroFuel. At the default 25 per second a full tank of 100
     * lasts 240 steps.
     */
    public float nitroFuel;

    // Controls: throttle, brake/reverse, lean back (LEFT), lean forward (RIGHT), nitro.
    public boolean accelerating;
    public boolean reversing;
    public boolean tiltBack;
    public boolean midair;
    public boolean nitroActive;
    public boolean nitroRequested;

    // Layers of solid ground the bike overlapped in the last step (-1 = free slot). Filled by
    // BikeContactListener and cleared by the gameplay screen before each step.
    public int[] touchedLayers = {-1, -1, -1};
    // Collision layer (SceneNode.zOrder) of the bike's bodies; the lane follows it.
    public int bodyIndex;

    // Runs after a crash; the gameplay screen restarts from the last checkpoint when it fires.
    public FrameTimer pauseTimer;
    // Shows the last jump's bonus ("Air Time +airTimeText") while it runs.
    public FrameTimer airTimeTimer;
    public String airTimeText = "";
    public float totalAirTime;

    // Finishing place (sortKey at the finish line), saved as the level's rank.
    public int scoreValue;
    public boolean finished;
    public boolean resultShown;

    // Camera: how far ahead it looks (-1 behind .. 1 ahead, times the vehicle's camera distance),
    // whether it follows the bike vertically, and how far a carrying platform may rise in one move.
    public float lookAheadScale;
    public boolean followGround = true;
    public float snapThreshold = 20.0f;

    // Draw order: base value and current value (base plus the ignore-collider switch offset).
    public float baseMaxSpeed;
    public float currentSpeed;

    // Linear damping of the vehicle's bodies as loaded, and as set by the "damping" switch.
    public float qualityScale;
    public float dampingFactor;

    public float volume = 1.0f;
    // Last checkpoint passed; the bike restarts there.
    public CheckPoint driver;

    // Chassis velocity in m/s.
    public Vector3 speedVector = new Vector3();
    // Chassis pitch in degrees while only the rear wheel drives on the ground, else 0.
    public float wheelieAngle;
    // Engine pitch, eased by the engine sound code.
    public float tiltAngle;
    public boolean hasGround;
    public boolean rearWheelTouching;
    public boolean frontWheelTouching;

    // Engine loop sounds (idle and throttle) from the vehicle config, and the playing handles:
    // recordedTimeA throttle loop, recordedTimeB idle loop, pickupTime nitro loop.
    public int collisionGroup;
    public int contactCategory;
    public long recordedTimeA = -1, recordedTimeB = -1, pickupTime = -1, tireScreechSoundId = -1;

    // Drawing offset in metres that puts the bike in its lane; eased on a lane change.
    public float suspensionOffset;
    public boolean roofCollided;

    private final ArrayList<JointHolder> wheelJoints = new ArrayList<>();
    private final ArrayList<JointHolder> riderJoints = new ArrayList<>();
    private final ArrayList<Body> parts = new ArrayList<>();
    private final Vector2 tmp = new Vector2();
    /**
     * The bike object's level position in pixels; respawn measures the checkpoint offset from this
     * spot.
     */
    private float spawnX, spawnY;
    private int spawnLane;
    /**
     * Computed once in linkParts from the loaded pose. totalMass scales the nitro push,
     * leanInertia the lean torque.
     */
    private float totalMass, leanInertia;
    private float rearWheelRadius, frontWheelRadius;
    /**
     * Local x of the chassis polygon's leftmost vertex, in metres and never above 0; the exhaust
     * effects attach there.
     */
    private float exhaustX;
    private float wheelFriction;
    /**
     * The damping currently set on the bodies, so updateSpeedLimit writes to them only when
     * dampingFactor changes.
     */
    private float appliedDamping;
    private float windForce;
    private float fuelRate, nitroRate;
    private boolean controlled;
    /**
     * Set from inside the physics step by setControlled(TRUE); updateFrame turns it into a crash
     * after the step.
     */
    private boolean crashPending;
    /**
     * Whether the rider joints are destroyed, so a second crash before respawn does not destroy
     * them again.
     */
    private boolean riderDetached;
    private boolean trapX, trapY;
    private boolean onTerrain, onLoop, loopAlt;
    /**
     * nitroFromRequest records that the current nitro came from nitroRequested; nitroWasOn is the
     * last state effects were started or stopped for.
     */
    private boolean nitroFromRequest, nitroWasOn;
    private boolean prevReversing;
    /**
     * The lane asked for by changeGear. It equals bodyIndex when there is no request.
     */
    private int requestedLane;
    /**
     * Steps spent off the ground; the camera also reads it and follows vertically above 60.
     */
    private int airFrames;
    private ParticleEffectObject nosEffect;
    // The exhaust and wheel trails kept running (updateFuelSmoke, updateTrails) and their names.
    private ParticleEffectObject smokeEffect, rearTrail, frontTrail;
    private String smokeName, rearTrailName, frontTrailName;

    public Bike(int typeId, LevelObjectData data) {
        super(typeId, data);
        isBike = true;
        filtersSelfContact = true;
        config = VehicleRegistry.getSelected();
        // These two fields hold the idle and throttle sound ids, and preloadSounds reads them, so
        // they are set first.
        collisionGroup = config.idleSoundId;
        contactCategory = config.accelSoundId;
        volume = maxVolume;
        // The burn rates start from the shared tuning, and readVehicleData may replace them per
        // vehicle.
        fuelRate = fuelPerSecond;
        nitroRate = nitroPerSecond;
        spawnX = data.position[0];
        spawnY = data.position[1];

        // The night landing dusts are swapped in before anything preloads them.
        if (LevelManager.isNight()) {
            landSmallDustEffect = "bike/land_smallDust_night";
            landMediumDustEffect = "bike/land_mediumDust_night";
            landBigDustEffect = "bike/land_bigDust_night";
        }

        // Order matters: the sound ids above feed preloadSounds, spawnBody puts the rig into the
        // cache before linkParts looks its bodies up, and fitDisplay needs the parts list
        // linkParts fills.
        preloadSounds();
        spawnBody(data, config.bodyPath);
        linkParts();
        readVehicleData();

        // Set after readVehicleData, so a maxFuel from vehicle.json is the starting tank.
        fuel = config.maxFuel;
        airTimeTimer = new FrameTimer(2.0f);
        // pauseTimer must exist before setup, which stops it.
        initFuel();

        // Objects without a lane (-1) start the bike in the front lane.
        bodyIndex = Math.max(0, lane);
        spawnLane = bodyIndex;
        requestedLane = bodyIndex;
        baseMaxSpeed = baseSpeed;
        currentSpeed = baseMaxSpeed;
        applyLane(bodyIndex);
        // Starts the drawing offset at its target, so updateSuspension has nothing to ease at
        // spawn. For example, lane 2 gives 30 px, or 0.3 m.
        suspensionOffset = laneOffset / PIXELS;

        // Created before fitDisplay, which casts display to PolygonShape2 to set its box.
        display = new PolygonShape2(this);
        fitDisplay();
        setup();
    }

    /**
     * Loads the sounds the bike plays: its engine loops, nitro, brakes, tyres, landings, shouts,
     * the crash and the refuel.
     */
    public final void preloadSounds() {
        int[] sounds = {collisionGroup, contactCategory, VehicleStates.SoundIds.nitroLoop, VehicleStates.SoundIds.tireScreech,
                VehicleStates.SoundIds.smallBrake, VehicleStates.SoundIds.bigBrake, VehicleStates.SoundIds.landSmall,
                VehicleStates.SoundIds.landBig, VehicleStates.SoundIds.yeah, VehicleStates.SoundIds.yes, VehicleStates.SoundIds.great,
                VehicleStates.SoundIds.bodyHit1, VehicleStates.SoundIds.bodyHit2, VehicleStates.SoundIds.bodyHit3,
                VehicleStates.SoundIds.boneBreak1, VehicleStates.SoundIds.boneBreak2, VehicleStates.SoundIds.boneBreak3,
                VehicleStates.SoundIds.guyPain, VehicleStates.SoundIds.fuel};
        for (int sound : sounds) SoundManager.preloadSound(sound);
    }

    /**
     * Restores the tuning every bike shares.
     */
    public static void resetTuning() {
        baseSpeed = 15.0f;
        defaultFuel = 3.0f;
        fuelPerSecond = 2.0f;
        maxNitro = 100.0f;
        nitroPerSecond = 25.0f;
        nitroForce = 6.0f;
    }

    /**
     * Puts back the day landing dusts that a night level swapped in.
     */
    public static void reset() {
        landSmallDustEffect = "bike/land_smallDust";
        landMediumDustEffect = "bike/land_mediumDust";
        landBigDustEffect = "bike/land_bigDust";
    }

    /**
     * Marks this bike as the one the player drives.
     */
    public void initExtra() {
        isPlayer = true;
        playerIndex = 0;
    }

    /**
     * Creates the crash timer; the restart comes two seconds after a crash.
     */
    public void initFuel() {
        pauseTimer = new FrameTimer(2.0f);
    }

    /**
     * A fresh start or a restart (the level puts every entity back): the rig goes to the last
     * checkpoint and the run state is cleared: crash, nitro, jumps, lane and the switch-set
     * damping and friction. The controls held (keys, touch) stay as they are, so a throttle held
     * through a crash drives on after the restart. Fuel is kept, so a restart does not refill the
     * tank.
     */
    @Override
    public void setup() {
        // respawn runs first, so the bodies are placed before the lane and friction are set on
        // them.
        respawn();
        nitroRequested = nitroFromRequest = false;
        setNitroActive(false);
        crashPending = false;
        roofCollided = false;
        // FALSE clears only the crashed state. crashPending is cleared just above, so a head hit
        // from the last step cannot crash the fresh run.
        setControlled(Boolean.FALSE);
        finished = false;
        airFrames = 0;
        wheelieAngle = 0;
        tiltAngle = 0;
        windForce = 0;
        for (int i = 0; i < touchedLayers.length; i++) touchedLayers[i] = -1;
        // Stops a running restart timer so that it does not fire again after this restart.
        if (pauseTimer != null) pauseTimer.stop();
        requestedLane = spawnLane;
        applyLane(spawnLane);
        // If a switch changed the damping, the next updateSpeedLimit sees the difference and
        // writes the loaded value back to every part.
        dampingFactor = qualityScale;
        // wheelFriction is the rear wheel's loaded friction, so any switch-set friction is undone.
        if (chassisBody != null) applyWheelFriction(wheelFriction);
    }

    // Bodies, joints and sizes of the rig WorldLoader has put in the cache.
    public final void linkParts() {
        chassisBody = findBody("chassis");
        frontWheelBody = findBody("frontWheel");
        rearWheelBody = findBody("rearWheel");
        headBody = findBody("head");
        lowerArmBody = findBody("lowerArm");
        lowerLegBody = findBody("lowerLeg");
        torsoBody = findBody("torso");
        upperArmBody = findBody("upperArm");
        upperLegBody = findBody("upperLeg");
        // Without a chassis the rest is skipped: parts stays empty and the methods that need the
        // chassis return early.
        if (chassisBody == null) {
            Logger.warn("Vehicle " + config.bodyPath + " has no chassis body", (short) 4);
            return;
        }

        // Every cached body of the rig, including the wheels and rider, counts as a part for mass,
        // damping, wind and moves.
        PeekIterator<String> bodies = cache.getBodies().keyIterator();
        while (bodies.moveNext()) {
            BodyHolder holder = cache.getBodies().get(bodies.getCurrent());
            parts.add(holder.body);
            // A resting bike must keep reporting its wheel contacts.
            holder.body.setSleepingAllowed(false);
            holder.callback.active = true;
            // The images of every part, drawn in render order.
            for (int i = 0; i < holder.callback.children.size(); i++) {
                children3.add(holder.callback.children.get(i));
            }
        }
        // Sorted once here, and draw walks this order every frame.
        Collections.sort(children3);

        PeekIterator<String> joints = cache.getJoints().keyIterator();
        while (joints.moveNext()) {
            JointHolder holder = cache.getJoints().get(joints.getCurrent());
            Body a = holder.joint.getBodyA();
            Body b = holder.joint.getBodyB();
            // A wheel joint joins the list only if it is a WheelJoint or RevoluteJoint, because
            // driveWheels casts to one of the two. Other joints touching a wheel go in neither
            // list.
            if (isWheel(a) || isWheel(b)) {
                if (holder.joint instanceof WheelJoint || holder.joint instanceof RevoluteJoint) {
                    wheelJoints.add(holder);
                }
            } else if (isRider(a) != isRider(b)) {
                // Joints holding the rider on the vehicle; they break in a crash.
                riderJoints.add(holder);
            }
        }

        // Mass, and inertia about the chassis for the lean torque.
        Vector2 center = chassisBody.getWorldCenter();
        float cx = center.x, cy = center.y;
        totalMass = 0;
        leanInertia = 0;
        for (Body part : parts) {
            Vector2 c = part.getWorldCenter();
            float d2 = (c.x - cx) * (c.x - cx) + (c.y - cy) * (c.y - cy);
            totalMass += part.getMass();
            // Parallel-axis sum: each part adds its own inertia plus mass times squared distance
            // to the chassis centre. A 2 kg part with inertia 0.1 whose centre lies 0.5 m away
            // adds 0.1 + 2 * 0.25 = 0.6.
            leanInertia += part.getInertia() + part.getMass() * d2;
        }

        rearWheelRadius = wheelRadius(rearWheelBody);
        frontWheelRadius = wheelRadius(frontWheelBody);
        // Falls back to config.friction when there is no rear wheel or it has no fixtures.
        wheelFriction = rearWheelBody != null && rearWheelBody.getFixtureList().size > 0
                ? rearWheelBody.getFixtureList().get(0).getFriction() : config.friction;
        // The chassis damping stands for the whole rig, and setup resets dampingFactor to it.
        qualityScale = chassisBody.getLinearDamping();
        appliedDamping = qualityScale;
    }

    /**
     * Reads the selected vehicle's entry of jsonFiles/vehicle.json (the one whose title is the
     * vehicle's display name) and hands every field to parseNode.
     */
    public final void readVehicleData() {
        JsonValue root = VehicleRegistry.vehicleJson;
        if (root == null) return;
        for (JsonValue entry = root.child; entry != null; entry = entry.next) {
            // Only the first entry whose title matches is read. With no match the tuning stays as
            // it is.
            if (!config.displayName.equals(entry.getString("title", null))) continue;
            NodeData data = new NodeData("jsonFiles/vehicle.json", config.displayName, entry);
            for (JsonValue field = entry.child; field != null; field = field.next) {
                String[] values;
                // An array keeps its elements, while a scalar is split at commas, so "3.5" gives
                // one value and "1,2" gives two. Objects are skipped.
                if (field.isArray()) {
                    values = field.asStringArray();
                } else if (field.isValue()) {
                    values = field.asString().split(",");
                } else {
                    continue;
                }
                parseNode(field.name, values, data);
            }
            return;
        }
    }

    /**
     * One field of the vehicle's entry: maxFuel (tank size), fuelPerSecond and nitroPerSecond (burn
     * rates). title and price belong to the store; other names are left to subclasses.
     */
    public void parseNode(String name, String[] values, NodeData data) {
        switch (name) {
            case "maxFuel":
                // values[0] must parse as a float; otherwise NumberFormatException leaves the
                // constructor.
                config.maxFuel = Float.parseFloat(values[0].trim());
                break;
            case "fuelPerSecond":
                fuelRate = Float.parseFloat(values[0].trim());
                break;
            case "nitroPerSecond":
                nitroRate = Float.parseFloat(values[0].trim());
                break;
        }
    }

    public final Body findBody(String name) {
        SafeMap<String, BodyHolder> bodies = cache.getBodies();
        BodyHolder holder = bodies.get(name);
        // Bodies named with a leading '#' (the ones WorldLoader reports to onBodyCreated) are found too.
        if (holder == null) holder = bodies.get("#" + name);
        return holder == null ? null : holder.body;
    }

    public final boolean isWheel(Body body) {
        // Null-safe, and before linkParts sets the wheel fields no body counts as a wheel.
        return body != null && (body == frontWheelBody || body == rearWheelBody);
    }

    public final boolean isRider(Body body) {
        return body != null && (body == headBody || body == lowerArmBody || body == lowerLegBody
                || body == torsoBody || body == upperArmBody || body == upperLegBody);
    }

    /**
     * Whether the joint is still in the world: a blast (RayBlast) destroys every joint of the
     * bodies it hits, and a destroyed joint must not be used again.
     */
    public final boolean jointAlive(JointHolder holder) {
        // Checks body A's joint list for this very Joint object. After world.destroyJoint it is no
        // longer listed, which is how a crash or a blast is seen without a destruction callback.
        if (holder.joint == null || holder.jointData == null) return false;
        Array<JointEdge> edges = holder.jointData.bodyA.getJointList();
        for (int i = 0; i < edges.size; i++) {
            if (edges.get(i).joint == holder.joint) return true;
        }
        return false;
    }

    // Radius of the wheel's circle; without one, half the configured wheel size.
    public final float wheelRadius(Body wheel) {
        if (wheel != null) {
            for (Fixture fixture : wheel.getFixtureList()) {
                // The first circle fixture wins.
                if (fixture.getShape() instanceof CircleShape) return fixture.getShape().getRadius();
            }
        }
        // For example, a wheelSize of 60 gives 0.3 m.
        return config.wheelSize / PIXELS / 2.0f;
    }

    /**
     * The collision box covers every fixture of the rig as loaded, in pixels around the chassis,
     * and the exhaust sits at the chassis's rear end.
     */
    public final void fitDisplay() {
        if (chassisBody == null) return;
        // The bounds start inverted so the first point sets them. If no fixture adds a point, minX
        // stays above maxX and the box is left alone below.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Starts at 0, so exhaustX never rises above 0 even when every chassis vertex lies right
        // of the chassis origin.
        float chassisMinX = 0;
        Vector2 origin = chassisBody.getPosition();
        float ox = origin.x, oy = origin.y;
        for (Body part : parts) {
            for (Fixture fixture : part.getFixtureList()) {
                Shape shape = fixture.getShape();
                if (shape instanceof CircleShape) {
                    Vector2 c = part.getWorldPoint(((CircleShape) shape).getPosition());
                    float r = shape.getRadius();
                    minX = Math.min(minX, c.x - r - ox);
                    maxX = Math.max(maxX, c.x + r - ox);
                    minY = Math.min(minY, c.y - r - oy);
                    maxY = Math.max(maxY, c.y + r - oy);
                } else if (shape instanceof PolygonShape) {
                    PolygonShape polygon = (PolygonShape) shape;
                    for (int i = 0; i < polygon.getVertexCount(); i++) {
                        // getVertex gives the local coordinates that chassisMinX keeps; the world
                        // point is taken afterwards.
                        polygon.getVertex(i, tmp);
                        if (part == chassisBody) chassisMinX = Math.min(chassisMinX, tmp.x);
                        Vector2 p = part.getWorldPoint(tmp);
                        minX = Math.min(minX, p.x - ox);
                        maxX = Math.max(maxX, p.x - ox);
                        minY = Math.min(minY, p.y - oy);
                        maxY = Math.max(maxY, p.y - oy);
                    }
                }
            }
        }
        exhaustX = chassisMinX;
        if (minX > maxX) return;
        // y is flipped to screen pixels, so the world top becomes the smaller value.
        ((PolygonShape2) display).setPoints(new float[]{minX * PIXELS, -maxY * PIXELS, maxX * PIXELS, -minY * PIXELS});
    }

    /**
     * Moves the bike to another lane: its bodies collide with that layer from now on and it is
     * drawn and sorted with that lane.
     */
    public final void applyLane(int newLane) {
        // Every body callback's zOrder becomes the new lane, the layer the bike's bodies collide
        // with.
        bodyIndex = newLane;
        lane = newLane;
        // 15 px per lane: lane 3 gives 45 px, which updateSuspension eases into suspensionOffset
        // as 0.45 m.
        laneOffset = newLane * LANE_HEIGHT;
        PeekIterator<String> bodies = cache.getBodies().keyIterator();
        while (bodies.moveNext()) {
            cache.getBodies().get(bodies.getCurrent()).callback.zOrder = newLane;
        }
        // The draw order depends on the lane, so it is computed again here.
        setMaxSpeed(currentSpeed);
    }

    /**
     * Sorts the bike by the given draw order, in front of its lane's objects.
     */
    public void setMaxSpeed(float drawOrder) {
        // Each lane sorts 0.1 lower: with currentSpeed 15, lane 0 sorts at 15.3 and lane 2 at
        // 15.1.
        depthKey = drawOrder + 0.3f - bodyIndex * 0.1f;
    }

    /**
     * Offset from an ignore-collider switch, added to the base draw order.
     */
    public void addBikeDrawOrder(float drawOrder) {
        // Always added to baseMaxSpeed, so a new offset replaces the old one instead of adding to
        // it.
        currentSpeed = baseMaxSpeed + drawOrder;
        setMaxSpeed(currentSpeed);
    }

    /**
     * Key 114 (UP) and swipe 120 ask for the lane behind, 115 (DOWN) and 121 for the lane in front.
     * The change happens in saveInputState, after the next physics step.
     */
    public void changeGear(int keyCode) {
        if (keyCode == 114 || keyCode == 120) {
            // Requests move one lane at a time, and a request at lane 3 (or 0 below) stays where
            // it is.
            requestedLane = Math.min(LANE_COUNT - 1, bodyIndex + 1);
        } else if (keyCode == 115 || keyCode == 121) {
            requestedLane = Math.max(0, bodyIndex - 1);
        }
    }

    public final boolean isLayerTouched(int layer) {
        for (int i = 0; i < touchedLayers.length; i++) {
            if (touchedLayers[i] == layer) return true;
        }
        return false;
    }

    /**
     * Runs after each physics step. A requested lane change happens only when no solid ground of
     * that lane overlapped the bike in the step; a blocked request is dropped. The brake control is
     * kept to detect a new press (brake sound) in the next step.
     */
    public void saveInputState() {
        // One request per step: it is applied or dropped, and requestedLane returns to the current
        // lane either way, so a blocked lane needs a new press.
        if (requestedLane != bodyIndex) {
            // A crashed bike keeps its lane.
            if (!isControlled() && !isLayerTouched(requestedLane)) {
                applyLane(requestedLane);
            }
            requestedLane = bodyIndex;
        }
        prevReversing = reversing;
    }

    /**
     * Runs before each physics step: drives the wheel motors from the controls, leans the bike,
     * burns fuel and nitro, and applies nitro push, wind, damping and the camera traps.
     */
    public void updateSpeedLimit() {
        // Contact flags are collected again during the coming step.
        rearWheelTouching = frontWheelTouching = false;
        // Only the contact callbacks set these flags to true, so after the step they describe that
        // step.
        onTerrain = onLoop = false;
        if (chassisBody == null) return;

        // Parts are written only when a switch changed the damping.
        if (dampingFactor != appliedDamping) {
            for (Body part : parts) part.setLinearDamping(dampingFactor);
            appliedDamping = dampingFactor;
        }

        boolean crashed = isControlled();
        // After the finish, or once the result shows, the throttle stays on by itself.
        boolean throttle = accelerating || finished || resultShown;
        // A finished bike drives on with an empty tank, and a crashed one never drives.
        boolean engine = !crashed && (fuel > 0 || finished);
        float forward = chassisBody.getLinearVelocity().x;

        // Nitro is settled before the motors, so the multiplier applies in this same step.
        updateNitro(crashed);

        // config.topSpeed / 10 becomes the motor speed. For example, 300 gives 30, or 30 times
        // nitroMultiplier with nitro on.
        float topSpeed = config.topSpeed / 10.0f;
        float torque = config.engineForce;
        boolean driving = false;
        if (engine && throttle) {
            driveWheels(-topSpeed * (nitroActive ? config.nitroMultiplier : 1.0f), torque);
            driving = true;
        } else if (engine && reversing) {
            // Above 1 m/s forward the reverse control brakes; at or below that speed it backs up.
            if (forward > 1.0f) {
                // Moving forward, the brake holds the wheels.
                driveWheels(0, config.brakeForce > 0 ? config.brakeForce : torque * 2.0f);
                // The sound plays only on the step the brake is pressed (prevReversing comes from
                // saveInputState) and above 3 m/s; over 10 m/s it is the big brake.
                if (!prevReversing && forward > 3.0f) {
                    SoundManager.playSound(forward > 10.0f ? VehicleStates.SoundIds.bigBrake : VehicleStates.SoundIds.smallBrake, volume, false);
                }
            } else {
                // reverseSpeed is a percentage of the top speed
                driveWheels(topSpeed * config.reverseSpeed / 100.0f, torque);
            }
            driving = true;
        } else {
            // Engine off or idle: the wheels roll with a little drag.
            driveWheels(0, torque * 0.05f);
        }
        if (driving && !finished) {
            // Fuel burns per step at fuelRate / 60, and the tank is clamped at 0, which leaves
            // engine false from the next step on.
            fuel = Math.max(0, fuel - fuelRate / 60.0f);
        }

        // Leaning turns the whole rig; on the ground it only lifts or drops the nose.
        if (!crashed && tiltBack != midair) {
            float maxSpin = config.steerAngle / 10.0f;
            float spin = chassisBody.getAngularVelocity();
            float direction = tiltBack ? 1.0f : -1.0f;
            // Torque is added only while the spin in the lean direction is below config.steerAngle
            // / 10; a steerAngle of 40 caps it at 4.
            if (spin * direction < maxSpin) {
                // Scaled by leanInertia, so rigs of different mass lean at comparable rates; the
                // rate is halved while a wheel touches the ground.
                float lean = config.turnSpeed * leanInertia * (hasGround ? 0.5f : 1.0f);
                chassisBody.applyTorque(direction * lean, true);
            }
        }

        if (nitroActive) {
            float angle = chassisBody.getAngle();
            // The push scales with the total mass, so nitroForce acts like an acceleration along
            // the chassis heading, 6 m/s² by default.
            float push = nitroForce * totalMass;
            chassisBody.applyForceToCenter(MathUtils.cos(angle) * push, MathUtils.sin(angle) * push, true);
        }
        if (windForce != 0) {
            // Each part gets -windForce times its own mass, so the whole rig is pushed towards -x
            // at the same rate whatever it weighs.
            for (Body part : parts) part.applyForceToCenter(-windForce * part.getMass(), 0, true);
        }

        // Camera traps: the bike cannot drive out of the view on a trapped axis.
        if (trapX) {
            // Only velocity towards the edge being crossed is zeroed, so the bike can still move
            // back into view.
            float half = display.getWidth() / 2.0f;
            if ((position.posX - half < CameraManager.getCamLeft() && forward < 0)
                    || (position.posX + half > CameraManager.getCamRight() && forward > 0)) {
                for (Body part : parts) part.setLinearVelocity(0, part.getLinearVelocity().y);
            }
        }
        if (trapY) {
            float half = display.getHeight() / 2.0f;
            float up = chassisBody.getLinearVelocity().y;
            // posY grows downwards, so a bike past the top has posY - half below CamTop while its
            // world velocity up is positive.
            if ((position.posY - half < CameraManager.getCamTop() && up > 0)
                    || (position.posY + half > CameraManager.getCamBottom() && up < 0)) {
                for (Body part : parts) part.setLinearVelocity(part.getLinearVelocity().x, 0);
            }
        }
    }

    // Nitro runs while it is held (D key) or requested (SPACE, touch), until the tank is empty.
    public final void updateNitro(boolean crashed) {
        // A new request starts nitro only with nitro in the tank and no crash. Releasing the
        // request stops only nitro that the request started.
        if (nitroRequested && !nitroFromRequest && hasNitro() && !crashed) {
            nitroFromRequest = true;
            nitroActive = true;
        } else if (!nitroRequested && nitroFromRequest) {
            nitroFromRequest = false;
            nitroActive = false;
        }
        // An empty tank or a crash ends nitro whatever started it.
        if (nitroActive && (!hasNitro() || crashed)) {
            nitroActive = false;
        }
        if (nitroActive) {
            // Burnt after the decision, so the step that empties the tank still had nitro, and
            // hasNitro is false from the next step.
            nitroFuel = Math.max(0, nitroFuel - nitroRate / 60.0f);
        }
        setNitroActive(nitroActive);
    }

    // Starts the exhaust flame when nitro comes on and stops it, with a spark, when it goes off.
    public final void setNitroActive(boolean on) {
        nitroActive = on;
        // Edge-triggered: effects start or stop only when the state changes, so this can be called
        // every step without restarting them.
        if (on == nitroWasOn) return;
        nitroWasOn = on;
        if (on) {
            if (chassisBody != null) {
                // The flame follows the chassis at the exhaust, exhaustX metres converted to
                // pixels.
                nosEffect = ParticleEffectObject.obtain(nosRunEffect, position.posX, position.posY, 0, 1, this, chassisBody, exhaustX * PIXELS, 0);
            }
        } else {
            if (nosEffect != null) nosEffect.stopParticles();
            nosEffect = null;
            if (chassisBody != null) spawnAtLocal(releaseSparkEffect, chassisBody, exhaustX, 0);
        }
    }

    // Motor speeds are those of body B relative to body A, so a joint listed wheel-first turns the
    // other way. A negative wheel speed rolls the vehicle forward (to the right).
    public final void driveWheels(float wheelSpeed, float torque) {
        for (int i = 0; i < wheelJoints.size(); i++) {
            if (!jointAlive(wheelJoints.get(i))) continue;
            Joint joint = wheelJoints.get(i).joint;
            // A joint whose body B is a wheel gets the speed as given; a joint listed wheel-first
            // gets it negated, so both wheels turn the same way.
            float speed = isWheel(wheelJoints.get(i).jointData.bodyB) ? wheelSpeed : -wheelSpeed;
            if (joint instanceof WheelJoint) {
                WheelJoint wheel = (WheelJoint) joint;
                wheel.enableMotor(true);
                wheel.setMotorSpeed(speed);
                // The maximum torque also sets the braking: speed 0 with a high torque holds the
                // wheels, while the 5% idle torque lets them roll on.
                wheel.setMaxMotorTorque(torque);
            } else {
                RevoluteJoint wheel = (RevoluteJoint) joint;
                wheel.enableMotor(true);
                wheel.setMotorSpeed(speed);
                wheel.setMaxMotorTorque(torque);
            }
        }
    }

    /**
     * Called from the contact listener for every solved contact of a wheel: which wheel touches,
     * whether the ground is terrain (flipped node) or a loop, and not a stopped object of the
     * bike's own layer.
     */
    public void onGroundContact(boolean flipped, boolean looping, boolean pausedSameLayer, Fixture wheel, Contact contact, ContactImpulse impulse) {
        // Contacts of other wheel fixtures, or of bodies that are neither wheel, set no wheel
        // flag.
        if (wheel.getBody() == rearWheelBody) {
            rearWheelTouching = true;
        } else if (wheel.getBody() == frontWheelBody) {
            frontWheelTouching = true;
        }
        if (looping) onLoop = true;
        // Terrain trails need a flipped node that is not a stopped object on the bike's own layer.
        if (flipped && !pausedSameLayer) onTerrain = true;
    }

    /**
     * Head hit (from the contact listener, inside the physics step): the crash is carried out after
     * the step. FALSE clears the crash.
     */
    public void setControlled(Boolean crashed) {
        // TRUE is only recorded as pending, because this runs inside the physics step where joints
        // cannot be destroyed.
        if (crashed) {
            // Ignored once crashed or finished, so repeated head hits make a single crash.
            if (!controlled && !finished) crashPending = true;
        } else {
            // FALSE clears only the crashed state; riderDetached and the broken joints wait for
            // respawn.
            controlled = false;
        }
    }

    // True once the rider has crashed: the controls no longer reach the bike.
    public boolean isControlled() {
        return controlled;
    }

    /**
     * The rider hit something (riderHit) or the roof did. The rider comes off the vehicle, and the
     * restart timer starts in onDeath.
     */
    public final void crash(boolean riderHit) {
        // Runs once per run: a head hit, the roof and every lost wheel joint can all reach it in
        // the same frame.
        if (controlled || finished) return;
        controlled = true;
        setNitroActive(false);
        // Only a rider hit throws the rider off. A roof hit or a lost wheel leaves the rider
        // joined but still ends the run.
        if (riderHit && !riderDetached) {
            World world = GameplayScreen.instanceGetter().world;
            for (int i = 0; i < riderJoints.size(); i++) {
                // Joints a blast already removed are skipped, since Box2D does not allow
                // destroying a joint twice.
                if (jointAlive(riderJoints.get(i))) world.destroyJoint(riderJoints.get(i).joint);
            }
            riderDetached = true;
            onBreakHook();
        }
        onDeath();
    }

    /**
     * The rider broke off the vehicle.
     */
    public void onBreakHook() {
        SoundManager.playSound(VehicleStates.SoundIds.bodyHit1, volume, false);
    }

    /**
     * The bike is out of the race until the restart: the crash timer starts.
     */
    public void onDeath() {
        // When the timer fires, the gameplay screen restarts the run, and setup then stops the
        // timer.
        pauseTimer.start();
    }

    /**
     * Back to the last checkpoint (or the start) with the rider in the seat and every part at rest,
     * in the pose the rig was loaded in.
     */
    public final void respawn() {
        if (chassisBody == null) return;
        float targetX = driver != null ? driver.position.posX : spawnX;
        float targetY = driver != null ? driver.position.posY : spawnY;
        // An offset in metres from the spawn spot to the target, with the sign flipped because
        // pixel y grows down while Box2D y grows up. A checkpoint 500 px right and 100 px up gives
        // dx 5 and dy 1.
        float dx = (targetX - spawnX) / PIXELS;
        float dy = -(targetY - spawnY) / PIXELS;

        PeekIterator<String> bodies = cache.getBodies().keyIterator();
        while (bodies.moveNext()) {
            BodyHolder holder = cache.getBodies().get(bodies.getCurrent());
            BodyDef def = holder.bodyData;
            // Each body goes back to its loaded pose (bodyData) shifted by that offset, so the
            // rig's shape is restored exactly, not only moved.
            holder.body.setTransform(def.position.x + dx, def.position.y + dy, def.angle);
            holder.body.setLinearVelocity(0, 0);
            holder.body.setAngularVelocity(0);
            holder.body.setAwake(true);
        }
        // The rider's joints broken in the crash, and any joint a blast (RayBlast) broke, are joined again.
        World world = GameplayScreen.instanceGetter().world;
        PeekIterator<String> joints = cache.getJoints().keyIterator();
        while (joints.moveNext()) {
            JointHolder holder = cache.getJoints().get(joints.getCurrent());
            // A holder without jointData cannot be rebuilt and is left as it is.
            if (holder.jointData != null && !jointAlive(holder)) {
                holder.joint = world.createJoint(holder.jointData);
                // The new Joint replaces the old one in the same holder. The wheel and rider lists
                // keep holders, so they see it.
                holder.joint.setUserData(holder.callback);
            }
        }
        riderDetached = false;
        // Set directly to the spawn lane, the lane setup then applies, so the rig appears without
        // easing.
        suspensionOffset = spawnLane * LANE_HEIGHT / PIXELS;
    }

    /**
     * Per-frame state after the physics step: position, rotation and speed from the chassis,
     * crashes, jumps, wheel trails and the camera hints.
     */
    public void updateFrame() {
        if (chassisBody == null) return;
        // The lane follows the collision layer, which the player may set directly.
        lane = bodyIndex;
        laneOffset = bodyIndex * LANE_HEIGHT;
        // Crashes flagged by the contact callbacks are carried out here, after the step, where
        // joints may be destroyed.
        if (crashPending) {
            crashPending = false;
            crash(true);
        }
        if (roofCollided) {
            roofCollided = false;
            // The spark appears at the chassis origin.
            spawnAtLocal(fireSparkEffect, chassisBody, 0, 0);
            crash(false);
        }
        // A wheel blown off the vehicle ends the run like a crash.
        for (int i = 0; i < wheelJoints.size() && !controlled; i++) {
            if (!jointAlive(wheelJoints.get(i))) crash(false);
        }

        Vector2 p = chassisBody.getPosition();
        Vector2 v = chassisBody.getLinearVelocity();
        speedVector.setXY(v.x, v.y);
        position.posX = p.x * PIXELS;
        // Y-down pixels with the lane offset added: 2 m up in lane 1 gives (-2 - 0.15) * 100 =
        // -215.
        position.posY = (-p.y - suspensionOffset) * PIXELS;
        // pixels per frame, y down
        velocity.setXY(v.x * PIXELS / 60.0f, -v.y * PIXELS / 60.0f);
        float degrees = chassisBody.getAngle() * MathUtils.radiansToDegrees;
        // Normalised into 0..360, because % keeps the sign: -30 becomes 330.
        rotation = ((degrees % 360.0f) + 360.0f) % 360.0f;

        hasGround = rearWheelTouching || frontWheelTouching;
        // The pitch counts only while throttling on the rear wheel alone and not crashed.
        wheelieAngle = (rearWheelTouching && !frontWheelTouching && accelerating && !isControlled()) ? degrees : 0;

        updateAirTime();
        updateTrails(Math.abs(v.x));

        // While finished, the place is copied from sortKey every frame.
        if (finished) scoreValue = sortKey;

        // The camera looks ahead in the driving direction, up to the vehicle's camera distance, and
        // follows the bike up and down on the ground or in a long fall.
        float ahead = GeometryUtils.clamp(-1.0f, 1.0f, v.x / 10.0f) * config.cameraDistance / 150.0f;
        // Each frame it closes 5% of the remaining gap.
        lookAheadScale = GeometryUtils.lerp(lookAheadScale, ahead, 0.05f);
        // After more than 60 airborne frames, one second at 60 frames per second, the camera
        // follows vertically too.
        followGround = hasGround || airFrames > 60;

        updateBounds();
    }

    // Counts frames off the ground; a landing after half a second or more is a jump bonus.
    public final void updateAirTime() {
        // Crashed frames are not counted as air, and the count ends on the first frame that has
        // ground or a crash.
        if (!hasGround && !isControlled()) {
            airFrames++;
            return;
        }
        if (airFrames == 0) return;
        float seconds = airFrames / 60.0f;
        airFrames = 0;
        // Air that ended in a crash, or that lasted under 0.3 s (18 frames), gives nothing.
        if (!hasGround || seconds < 0.3f) return;

        // For example, 1.2 s in the air gives the small landing sound (1.5 s or less), the medium
        // dust (over 1 s), 120 points and "yeah".
        SoundManager.playSound(seconds > 1.5f ? VehicleStates.SoundIds.landBig : VehicleStates.SoundIds.landSmall, volume, false);
        String dust = seconds > 2.0f ? landBigDustEffect : seconds > 1.0f ? landMediumDustEffect : landSmallDustEffect;
        spawnUnderWheel(dust, rearWheelBody, rearWheelRadius);

        if (seconds >= 0.5f) {
            airTimeText = String.format("%.1fs", seconds);
            airTimeTimer.start();
            totalAirTime += seconds;
            // Points are seconds times 100, truncated in addScore: 0.75 s gives 75.
            addScore(seconds * 100.0f);
            if (seconds > 3.0f) {
                SoundManager.playSound(VehicleStates.SoundIds.great, volume, false);
            } else if (seconds > 2.0f) {
                SoundManager.playSound(VehicleStates.SoundIds.yes, volume, false);
            } else if (seconds > 1.0f) {
                SoundManager.playSound(VehicleStates.SoundIds.yeah, volume, false);
            }
        }
    }

    /**
     * Jump bonus points go to the level score.
     */
    public void addScore(float amount) {
        GameSettings.addGameScore((int) amount);
    }

    public String formatAirTime() {
        return String.format("Air Time: %.1fs", totalAirTime);
    }

    // Dust (or fire with nitro) behind the wheels on terrain. Each trail is one effect that follows
    // its wheel and leaves its puffs behind; the bike's trail frame effects (EffectCache frameData
    // without a frameRate) run until stopped, so a trail is kept, switched or stopped, not spawned anew.
    public final void updateTrails(float speed) {
        // Trails need ground contact, terrain, no crash and at least 1 m/s.
        boolean rolling = hasGround && onTerrain && !isControlled() && speed >= 1.0f;
        String rear = null;
        if (rolling && rearWheelTouching) {
            if (nitroActive) {
                rear = fireTrailEffect;
            } else if (onLoop) {
                // the loop's one-shot dust sheets alternate, one after the other
                if (!isTrailRunning(rearTrail, rearTrailName)) loopAlt = !loopAlt;
                rear = loopAlt ? dustTrailInLoopAltEffect : dustTrailInLoopEffect;
            } else {
                // Above 8 m/s the full dust, otherwise the slow dust.
                rear = speed > 8.0f ? dustTrailEffect : dustTrailSlowEffect;
            }
        }
        // A y offset of the wheel radius in pixels (y-down) places the trail at the wheel's lowest
        // point.
        rearTrail = keepTrail(rearTrail, rearTrailName, rear, rearWheelBody, 0, rearWheelRadius * PIXELS);
        // The name is stored even when it is null, so the next frame compares against what was
        // asked for.
        rearTrailName = rear;
        // The front dust needs throttle as well as speed over 8 m/s.
        String front = rolling && frontWheelTouching && accelerating && speed > 8.0f ? dustTrailFrontEffect : null;
        frontTrail = keepTrail(frontTrail, frontTrailName, front, frontWheelBody, 0, frontWheelRadius * PIXELS);
        frontTrailName = front;
    }

    /**
     * Exhaust smoke at the exhaust: fiery with nitro, thick under throttle, light at idle, none
     * with an empty tank or after a crash.
     */
    public void updateFuelSmoke() {
        if (chassisBody == null) return;
        // Checked in order: a crash or an empty tank means no smoke, then nitro, then throttle,
        // then idle.
        String effect = isControlled() || fuel <= 0 ? null : nitroActive ? runFireSmokeEffect : accelerating ? runSmokeEffect : idleSmokeEffect;
        smokeEffect = keepTrail(smokeEffect, smokeName, effect, chassisBody, exhaustX * PIXELS, 0);
        smokeName = effect;
    }

    // Whether the trail effect started under this name is still this bike's and still running (a
    // finished one has gone back to the pool and may serve another owner).
    public final boolean isTrailRunning(ParticleEffectObject trail, String name) {
        // A pooled effect can be handed to another owner or effect, so the owner and name are
        // compared as well as the skip flag.
        return trail != null && !trail.isSkipUpdate() && trail.owner == this && name != null && name.equals(trail.effectName);
    }

    /**
     * Keeps one effect named name following body (offsets in pixels): the running one when the name
     * is the same, else the old one is stopped (it finishes and returns to the pool) and the new one
     * started; a null name only stops it. Returns the effect to keep.
     */
    public final ParticleEffectObject keepTrail(ParticleEffectObject trail, String trailName, String name, Body body, float offsetX, float offsetY) {
        boolean running = isTrailRunning(trail, trailName);
        if (running && name != null && name.equals(trailName)) return trail;
        if (running) trail.stopParticles();
        // It also returns null when the body is gone, which drops the effect.
        if (name == null || body == null) return null;
        Vector2 p = body.getPosition();
        return ParticleEffectObject.obtain(name, p.x * PIXELS + offsetX, (-p.y - suspensionOffset) * PIXELS + offsetY, 0, 1, this, body, offsetX, offsetY);
    }

    /**
     * Wheel springs from the vehicle config (suspensionLength / 50 Hz, damping suspensionRest /
     * 200), and the drawing offset easing into the current lane.
     */
    public void updateSuspension() {
        // For example, a suspensionLength of 200 gives 4 Hz, and a suspensionRest of 140 gives a
        // damping ratio of 0.7.
        float frequency = config.suspensionLength / 50.0f;
        float damping = config.suspensionRest / 200.0f;
        for (int i = 0; i < wheelJoints.size(); i++) {
            if (!jointAlive(wheelJoints.get(i))) continue;
            Joint joint = wheelJoints.get(i).joint;
            // The joints are written only when their frequency differs, not every step.
            if (joint instanceof WheelJoint && ((WheelJoint) joint).getSpringFrequencyHz() != frequency) {
                ((WheelJoint) joint).setSpringFrequencyHz(frequency);
                ((WheelJoint) joint).setSpringDampingRatio(damping);
            }
        }
        // It moves at most 0.02 m per call, so a change from lane 0 to lane 1 (0.15 m) takes 8
        // calls.
        suspensionOffset = GeometryUtils.moveTowards(suspensionOffset, laneOffset / PIXELS, 0.02f);
    }

    public void applyWheelFriction(float friction) {
        // Every fixture of both wheels gets the value, and setup restores the loaded friction.
        if (rearWheelBody != null) {
            for (Fixture fixture : rearWheelBody.getFixtureList()) fixture.setFriction(friction);
        }
        if (frontWheelBody != null) {
            for (Fixture fixture : frontWheelBody.getFixtureList()) fixture.setFriction(friction);
        }
    }

    public final void spawnUnderWheel(String effect, Body wheel, float radius) {
        if (wheel == null) return;
        Vector2 w = wheel.getPosition();
        // Placed at the bottom of the wheel, its centre lowered by the radius, then flipped to
        // y-down pixels with the lane offset.
        ParticleEffectObject.obtain(effect, w.x * PIXELS, (-(w.y - radius) - suspensionOffset) * PIXELS, 0, 1, this, null, 0, 0);
    }

    // An effect left at a point given in the body's own frame (metres).
    public final void spawnAtLocal(String effect, Body body, float localX, float localY) {
        Vector2 p = body.getWorldPoint(tmp.set(localX, localY));
        // The effect gets the bike's rotation and is left at that point instead of following the
        // body.
        ParticleEffectObject.obtain(effect, p.x * PIXELS, (-p.y - suspensionOffset) * PIXELS, rotation, 1, this, null, 0, 0);
    }

    public boolean hasNitro() {
        return nitroFuel > 0;
    }

    public float getMaxNitro() {
        return maxNitro;
    }

    /**
     * A fill (booster pickup, perfect start) sparks on the bike.
     */
    public void setNitroFuel(float amount) {
        // Clamped to 0..maxNitro. The spark shows only when the tank rises, so a drain or an equal
        // value is silent.
        float filled = GeometryUtils.clamp(0, maxNitro, amount);
        if (filled > nitroFuel && chassisBody != null) {
            ParticleEffectObject.obtain(pickupSparkEffect, position.posX, position.posY, 0, 1, this, chassisBody, 0, 0);
        }
        nitroFuel = filled;
    }

    /**
     * A fuel pickup fills the tank.
     */
    public void resetFuelPressure() {
        fuel = config.maxFuel;
    }

    /**
     * Fuel bought with coins after running dry.
     */
    public void refuel() {
        resetFuelPressure();
        SoundManager.playSound(VehicleStates.SoundIds.fuel, volume, false);
    }

    public void setWindForce(float force) {
        // A positive force pushes towards -x; 0 turns the wind off.
        windForce = force;
    }

    // Camera node traps: the bike cannot leave the view horizontally ...
    public void setGameOver(boolean trapped) {
        trapX = trapped;
    }

    // ... or vertically.
    public void setVictory(boolean trapped) {
        trapY = trapped;
    }

    /**
     * Moves the whole rig so that the bike's position becomes (x, y), e.g. carried by a platform.
     */
    public void setPosition(float x, float y) {
        // The whole rig moves by the pixel difference, so parts keep their relative placement,
        // angles and velocities. Moving 200 px right and 50 px down shifts every body by (2, -0.5)
        // m.
        float dx = (x - position.posX) / PIXELS;
        float dy = -(y - position.posY) / PIXELS;
        for (Body part : parts) {
            Vector2 p = part.getPosition();
            part.setTransform(p.x + dx, p.y + dy, part.getAngle());
        }
        position.posX = x;
        position.posY = y;
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        // The finish line (typeId 21) ends the race: the bike drives on by itself and cannot crash.
        if (other.typeId == 21 && !finished) {
            finished = true;
            setNitroActive(false);
        }
        // The result is always false, whatever the other object is.
        return false;
    }

    // The bike moves every frame, so the level takes it out of its grid cells and puts it into the
    // ones it now covers (finish line, checkpoints and pickups meet it there).
    @Override
    public boolean isOwned() {
        return true;
    }

    @Override
    public void updateBounds() {
        if (display == null) return;
        display.updateBounds();
        // x, y, z and bottomY receive minX, maxX, minY and maxY, in that order.
        x = display.getMinX();
        y = display.getMaxX();
        z = display.getMinY();
        bottomY = display.getMaxY();
    }

    @Override
    public void update() {
        // updateFrame runs first, so the hook sees this frame's position and flags.
        updateFrame();
        onUpdateHook();
    }

    /**
     * Per-frame hook after updateFrame (engine sounds in the player).
     */
    public void onUpdateHook() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onSignal(int signal) {
    }

    /**
     * Draws the images of every part at its body, in the RUBE render order, shifted into the lane.
     */
    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 cam) {
        for (int i = 0; i < children3.size(); i++) {
            PooledBody part = children3.get(i);
            // Parts without a body, a mesh or a Texture image are skipped.
            if (part.body == null || part.vertices == null || !(part.userData instanceof Texture)) continue;
            Vector2 p = part.body.getPosition();
            // The image vertices are flipped to y-down pixels, so the body's angle turns the other way.
            float degrees = -part.body.getAngle() * MathUtils.radiansToDegrees;
            // The body position is turned into y-down pixels relative to the camera, with the lane
            // offset applied.
            Texture.drawTriangle(batch, part.vertices, p.x * PIXELS - cam.posX, (-p.y - suspensionOffset) * PIXELS - cam.posY,
                    0, degrees, 1, 1, part.indices, (Texture) part.userData, 255, 255, 255, 255);
        }
        if (Logger.debug) {
            display.draw(batch, cam);
            drawDebug(batch, cam);
        }
    }

    public void drawDebug(PolygonSpriteBatch batch, Vector3 cam) {
        Texture.drawTextShadow(batch, "lane " + bodyIndex + " fuel " + (int) fuel + " nitro " + (int) nitroFuel
                + " speed " + (int) speedVector.posX, position.posX, position.posY - 150, cam);
    }

    @Override
    public void dispose() {
        // Each loop sound id is passed with its last handle, and then every handle is set back to
        // -1, meaning none.
        SoundManager.updateSoundInstance(contactCategory, recordedTimeA);
        SoundManager.updateSoundInstance(collisionGroup, recordedTimeB);
        SoundManager.updateSoundInstance(VehicleStates.SoundIds.nitroLoop, pickupTime);
        SoundManager.updateSoundInstance(VehicleStates.SoundIds.tireScreech, tireScreechSoundId);
        recordedTimeA = recordedTimeB = pickupTime = tireScreechSoundId = -1;
        nosEffect = null;
        smokeEffect = rearTrail = frontTrail = null;
        driver = null;
        ignoredBody = null;
        // Cleared so that this bike holds no body, joint or effect references after dispose.
        wheelJoints.clear();
        riderJoints.clear();
        parts.clear();
        children3.clear();
        chassisBody = frontWheelBody = rearWheelBody = null;
        headBody = lowerArmBody = lowerLegBody = torsoBody = upperArmBody = upperLegBody = null;
        super.dispose();
    }
}
