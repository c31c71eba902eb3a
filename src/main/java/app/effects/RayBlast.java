/*
 * Radial blast actor. The constructor loads a CSV config, reads ray count, radius, force and
 * combat stats from the entity's attributes, and fixes the ray origin in world units. A float
 * switch value of exactly 1 calls fireRays, which slows the game and casts every ray through the
 * Box2D world with this object as the callback. Each reported fixture is pushed by
 * applyBlastImpulse, which then calls spawnContactEffects.
 */
package app.effects;

import app.data.PlatformService;
import app.data.SafeMap;
import app.menu.levelselect.GameplayScreen;
import app.game.GeometryUtils;
import app.game.PhysicsActor2;
import app.game.SceneNode;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;

/**
 * Casts #noOfRays rays in a circle of length #radius around its position when a float switch
 * reaches 1. Every body hit that is not ground gets an impulse from #force and its joints are destroyed.
 */

public class RayBlast extends PhysicsActor2 implements RayCastCallback {
    /**
     * Set only in the constructor, from position scaled to world units with y negated.
     */
    public Vector2 origin;
    public Vector2 rayEnd;
    public Vector2 direction;
    public int rayCount;
    /**
     * In world units: with the 0.01 scale, a radius of 3 reaches 300 position units.
     */
    public int radius;
    public float force;
    public RainConfig config;
    public boolean disposed = false;
    public boolean additiveAnim;
    public RayBlast(LevelObjectData data) {
        super(9501, data);
        loadConfig();
        readProperties(data.attributes);
        display = new PolygonShape2(this);
        origin = new Vector2();
        rayEnd = new Vector2();
        direction = new Vector2();
        origin.set(toWorldScale(position.posX), -toWorldScale(position.posY));
    }

    /**
     * Converts level units to Box2D world units, so 250 becomes 2.5.
     */
    public final float toWorldScale(float d) {
        return d * 0.01f;
    }

    public final void applyBlastImpulse(Fixture fixture, Vector2 contactPoint, Vector2 normal) {
        // Every body hit must carry a SceneNode with a non-null name as its user data. The ground
        // test ignores case, so a body named "BigGround_2" is skipped.
        SceneNode sNode = (SceneNode) fixture.getBody().getUserData();

        if (!sNode.name.toLowerCase().contains("ground")) {
            Body body = fixture.getBody();
            // The Box2D hit normal points back toward the ray's start, so negating and scaling it
            // by force pushes the body away from the blast. scl changes the vector the callback
            // passed in.
            normal.scl(-force, -force);
            body.applyLinearImpulse(normal, contactPoint, true);
            spawnContactEffects(fixture.getBody());
        }
    }

    public final void spawnContactEffects(Body body) {
        Array<JointEdge> joins = body.getJointList();
        // Destroys every joint attached to the hit body, so bodies that were linked by joints
        // separate.
        for (int i = joins.size - 1; i >= 0; i--) {
            GameplayScreen.instanceGetter().world.destroyJoint(joins.get(i).joint);
        }
    }

    public final void loadConfig() {
        // Must run before readProperties, whose HP, damage and speed defaults come from config.
        if (config == null) {
            config = new RainConfig("Configs/GameObjects/CustomVFX.csv");
        }
    }

    public final void readProperties(SafeMap<String, String> sceneRead) {
        String animationName = sceneRead.getOrDefault("animationName", "_smallBlast");
        PlatformService.hashString(animationName);

        // Integer.parseInt rejects values such as "4.0" with a NumberFormatException. force is
        // parsed as an int as well, so "12.5" also fails.
        rayCount = Integer.parseInt(sceneRead.getOrDefault("noOfRays", "4"));
        radius = Integer.parseInt(sceneRead.getOrDefault("radius", "3"));//raycast length restrict to certain distance unit
        force = Integer.parseInt(sceneRead.getOrDefault("force", "9999"));

        hitPoints = Float.parseFloat(sceneRead.getOrDefault("HP", config.spawnX + ""));
        maxHitPoints = hitPoints;

        damage = Float.parseFloat(sceneRead.getOrDefault("damage", config.spawnY + ""));
        speed = Float.parseFloat(sceneRead.getOrDefault("speed", config.spawnScale + ""));

        additiveAnim = Boolean.parseBoolean(sceneRead.getOrDefault("isAdditiveAnim", "true"));
    }

    public final void fireRays() {
        GameplayScreen.instanceGetter().slowMotion(2.0f);

        //emit rays
        for (int i = 0; i < rayCount; i++) {
            // Calculate ray direction
            float angle = 360.0f * (i / (float) rayCount);
            direction.set(GeometryUtils.cosDegrees(angle), GeometryUtils.sinDegrees(angle));

            // Compute ray end point
            rayEnd.set(
                toWorldScale(position.posX) + direction.x * radius,
                -toWorldScale(position.posY) + direction.y * radius
            );
            GameplayScreen.instanceGetter().world.rayCast(this, origin.x, origin.y, rayEnd.x, rayEnd.y);
        }
    }

    @Override
    public void setup() {

    }

    @Override
    public float reportRayFixture(Fixture fixture, Vector2 contactPoint, Vector2 contactNormal, float fractionDistance) {
        applyBlastImpulse(fixture, contactPoint, contactNormal);
        // Returning 1 tells Box2D to continue the ray, so every fixture along it is reported and
        // pushed, not just the nearest one.
        return 1;
    }

    @Override
    public void dispose() {
        if (disposed) return;

        disposed = true;
        super.dispose();

        if (config != null) config.dispose();
        config = null;

        origin = null;
        rayEnd = null;
        direction = null;

        disposed = false;
    }

    @Override
    public void onExit() {

    }

    @Override
    public boolean canLink(PhysicsActor2 caller) {
        return false;
    }

    @Override
    public void update() {
        display.update();
    }

    @Override
    public void onSignal(int frame) {

    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offset) {
        display.draw(batch, offset);
        for (int i = 0; i < rayCount; i++) {
            // Calculate ray direction
            float angle = 360.0f * (i / (float) rayCount);
            direction.set(GeometryUtils.cosDegrees(angle), GeometryUtils.sinDegrees(angle));

            // Compute ray end point
            rayEnd.set(
                    toWorldScale(position.posX) + direction.x * radius,
                    -toWorldScale(position.posY) + direction.y * radius
            );
        }
    }

    @Override
    public void onUnhandledFloatSwitch(SwitchActor caller, ToggleSetting dornSetting, String label, float value) {
        // Exact float comparison, so a value such as 0.99 does not fire. Each time the switch
        // reports 1, the blast fires again.
        if (value == 1) {
            fireRays();
        }
    }
}
