/*
 * Pooled, additively blended animation effect that joins the level's entity list and can track a
 * caller entity, a skeleton bone or a Box2D body each frame before being drawn. spawn and
 * spawnWithOptions obtain an instance from componentPool, configure it through the parameterized
 * setup, then add it to LevelManager's entities. Each instance owns two animation actors and setup
 * points actor at one of them by effect id. update copies the tracked position in, then pushes
 * flip and scale onto that actor's skeleton. draw either renders immediately or queues the effect
 * on an additive layer, and onEndFrame hands the instance back to the pool.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.editor.Logger;
import app.menu.levelselect.GameplayScreen;
import app.game.ActorBase;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.Vector3;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.esotericsoftware.spine.Bone;

import com.badlogic.gdx.physics.box2d.Body;

public class AdditiveVfx extends PhysicsActor2 {

    /**
     * Additive layer index handed to AdditiveObjectManager.addObject in draw; spawn always passes
     * 1.
     */
    public int layer;
    /**
     * Set from setup's loop argument, not from a separate option; when true and callerActor is
     * non-null, update copies the caller's position and rotation every frame.
     */
    public boolean followCaller;
    public boolean mirrored;
    /**
     * Entity the effect belongs to: the base for depthKey and the source of suspensionOffset when
     * a physics body is tracked.
     */
    public GameEntity callerActor;
    /**
     * When true, update reads followSource's world position every frame with no null check, so
     * followSource must be set whenever this flag is.
     */
    public boolean followSourcePosition;
    public Bone followSource;
    /**
     * Re-entry guard for dispose, true only while teardown is running so a nested dispose call
     * returns at once.
     */
    public boolean disposing = false;
    /**
     * Second animation actor, built over the bike additive animation; setup selects it only for
     * the three light effect ids.
     */
    public ActorBase glowEffect;
    /**
     * Box2D body whose position, when present, overrides both caller and bone tracking in update.
     */
    public Body physicsBody;

    public AdditiveVfx() {
        super(423);
        // Both actors are built once per pooled instance; later spawns only switch which one actor
        // refers to.
        body = new PhysicsActor(this, AssetCache.additiveVfxAnimation);
        glowEffect = new PhysicsActor(this, AssetCache.bikeAdditiveVfxAnimation);
    }

    public static AdditiveVfx spawn(int effectName, float x, float y, boolean loop, int startFrame,
                                    float rotation, float scale, GameEntity caller, Body physicsBody) {
        // Fixed defaults: no mirroring, all four color components 1, layer 1, no bone tracking.
        return spawnWithOptions(effectName, x, y, loop, startFrame, rotation, scale,
                false, 1.0f, 1.0f, 1.0f, 1.0f, 1,
                caller, false, null, physicsBody);
    }

    public static AdditiveVfx spawnWithOptions(int effectName, float x, float y, boolean loop,
                                               int startFrame, float rotation, float scale,
                                               boolean mirrored, float boundsLeft, float boundsRight,
                                               float boundsBottom, float boundsTop, int layer,
                                               GameEntity caller, boolean followSource,
                                               Bone followEntity, Body physicsBody) {
        // A null result means the pool had nothing to hand out; the call then logs and returns
        // null, so callers must handle null.
        AdditiveVfx vfx = (AdditiveVfx) componentPool.obtain(AdditiveVfx.class);
        if (vfx == null) {
            Logger.log("Additive VFX Pool Empty");
            return null;
        }
        // setup runs before the instance joins entities, so its first update already sees the new
        // position, actor and tracking fields.
        vfx.setup(effectName, x, y, loop, startFrame, rotation, scale,
                mirrored, boundsLeft, boundsRight, boundsBottom, boundsTop,
                layer, caller, followSource, followEntity, physicsBody);
        if (caller != null) {
            // Only a caller renames the effect; without one, name keeps whatever the pooled
            // instance last held.
            vfx.name = "Caller-" + caller.name;
        }
        LevelManager.getInstance().entities.add(vfx);
        return vfx;
    }

    public static void initPool() {
        // Asks PhysicsActor2 to keep a pool of AdditiveVfx sized 10, which spawnWithOptions draws
        // from.
        PhysicsActor2.ensurePool(AdditiveVfx.class, 10);
    }

    /**
     * Null-tolerant wrapper around onLoad; dispose passes glowEffect, body and the selected actor
     * through it.
     */
    public final void releaseEffect(ActorBase actor) {
        if (actor != null) {
            actor.onLoad();
        }
    }

    public final void setup(int effectName, float x, float y, boolean loop, int startFrame,
                       float rotation, float scale, boolean mirrored,
                       float boundsLeft, float boundsRight, float boundsBottom, float boundsTop,
                       int layer, GameEntity caller, boolean followSource,
                       Bone followEntity, Body physicsBody) {

        // A bone wins over x and y, so for bone-following spawns the x and y arguments are
        // ignored.
        if (followEntity != null) {
            position.posX = followEntity.getWorldX();
            position.posY = followEntity.getWorldY();
        } else {
            position.posX = x;
            position.posY = y;
        }

        // The three ids hashed at the end of the static block play on glowEffect; every other id
        // plays on body.
        if (effectName == fireRingEffectId || effectName == headLightEffectId || effectName == headLightGlowEffectId) {
            actor = glowEffect;
        } else {
            actor = body;
        }

        // The loop argument is what turns on caller tracking: a looping spawn with a caller rides
        // on that caller.
        this.followCaller = loop;
        // A reused instance could carry motion from its last use, so velocity is zeroed on every
        // setup.
        velocity.setXY(0.0f, 0.0f);
        actor.setMode(effectName, true, startFrame);
        this.rotation = rotation;
        setScale(scale);
        this.mirrored = mirrored;
        // The four bounds arguments act as color components; they go into color and then onto the
        // animation state as its tint.
        color.set(boundsLeft, boundsRight, boundsBottom, boundsTop);
        actor.camera.animState.setColor(this.color);
        this.callerActor = caller;

        // Without a caller, depth copies the player's depthKey; with one, it sits 0.01 above, e.g.
        // a caller at 5.0 gives 5.01.
        if (caller == null) {
            depthKey = GameplayScreen.player.depthKey;
        } else {
            depthKey = caller.depthKey + .01f;
        }

        this.layer = layer;
        actor.flush();
        actor.flush();
        // Clears any skip flag left by stopEffect from this pooled instance's previous use.
        setSkipUpdate(false);
        this.followSourcePosition = followSource;
        this.followSource = followEntity;
        this.physicsBody = physicsBody;
        // Every setup resets this, so the effect goes through the layer queue unless directDraw is
        // set after spawning.
        directDraw = false;
    }

    public void stopEffect() {
        setSkipUpdate(true);
    }

    @Override
    public void dispose() {
        if (disposing) {
            return;
        }

        disposing = true;
        // The superclass teardown runs before the references below are dropped.
        super.dispose();
        followSource = null;
        callerActor = null;
        releaseEffect(glowEffect);
        releaseEffect(body);
        releaseEffect(actor);

        if (display != null) {
            display.clearReferences();
        }

        // Cleared at the end so the instance can be disposed again after a later reuse.
        disposing = false;
    }

    @Override
    public void onEndFrame() {
        // Returns this instance to the shared pool, where spawnWithOptions can obtain it again.
        PhysicsActor2.componentPool.release(this);
    }

    /**
     * Left empty; all configuration goes through the parameterized setup that spawnWithOptions
     * calls.
     */
    @Override
    public void setup() {
    }

    @Override
    public void onSignal(int i) {
        // Any signal value has the same effect.
        stopEffect();
    }

    @Override
    public boolean isActiveIn(Bounds bounds) {
        // Activity depends on the effect's position lying inside bounds, while isActiveNear and
        // intersects answer true for any bounds.
        return bounds.containsPoint(position);
    }

    @Override
    public boolean isActiveNear(Bounds bounds) {
        return true;
    }

    @Override
    public boolean intersects(Bounds bounds) {
        return true;
    }

    @Override
    public boolean canLink(PhysicsActor2 actor) {
        // Effects never link to other actors.
        return false;
    }

    @Override
    public void onExit() {
    }

    @Override
    public void update() {
        // Tracking is applied in order caller, bone, physics body, so when several are set the
        // later source overwrites the earlier one.
        if (followCaller && callerActor != null) {
            position.posX = callerActor.position.posX;
            position.posY = callerActor.position.posY;
            rotation = callerActor.rotation;
        }

        if (followSourcePosition) {
            position.posX = followSource.getWorldX();
            position.posY = followSource.getWorldY();
        }

        // With a physics body, a non-null callerActor must be a Bike, because of the cast on the Y line.
        // Body units scale by 100 and Y is negated after subtracting the suspension offset. For
        // example, a body at (1.5, -2.0) with offset 0.1 gives position (150, 190).
        if (physicsBody != null) {
            Vector2 physicsPosition = physicsBody.getPosition();
            GeometryUtils.originVector = physicsPosition;
            position.posX = physicsPosition.x * 100.0f;
            position.posY = (-physicsPosition.y - (callerActor != null ? ((Bike) callerActor).suspensionOffset : 0.0f)) * 100.0f;
            if (callerActor != null) {
                depthKey = callerActor.depthKey + .01f;
            }
        }

        // Flip and scale are reapplied to the skeleton root every frame, so changing mirrored or
        // the scale after spawn shows on the next update.
        actor.camera.animState.setFlipX(mirrored);
        actor.camera.animState.getRootBone().setScale(getScale(), getScaleY());
        actor.flush();
    }

    @Override
    public void draw(PolygonSpriteBatch spriteBatch, Vector3 cameraOffset) {
        // directDraw renders now through AnimationPlayer; otherwise the effect is queued by layer
        // for AdditiveObjectManager to draw later.
        if (directDraw) {
            AnimationPlayer.renderInternal(spriteBatch, actor.camera.animState, cameraOffset, true);
        } else {
            AdditiveObjectManager.addObject(layer, this);
        }
    }

    /**
     * Filled once in the static block from hashString results; setup compares effect ids against
     * these three.
     */
    public static final int fireRingEffectId;
    public static final int headLightEffectId;
    public static final int headLightGlowEffectId;
    /**
     * Chooses between immediate rendering and layer queuing in draw.
     */
    public boolean directDraw;

    // Hashes every additive effect name up front; only the light effect ids are kept.
    static {
        PlatformService.hashString("_anglerfish");
        PlatformService.hashString("_bat");
        PlatformService.hashString("_bossRayMuzzle1_orange");
        PlatformService.hashString("_bossRayMuzzle2_orange");
        PlatformService.hashString("_bossRayMuzzleImpact_orange");
        PlatformService.hashString("_carbEnergyStore");
        PlatformService.hashString("_crabBall");
        PlatformService.hashString("_crabBossBall");
        PlatformService.hashString("_crabBossMuzzle");
        PlatformService.hashString("_crabBossMuzzle1");
        PlatformService.hashString("_crabBossAnticipation");
        PlatformService.hashString("_fireBall1");
        PlatformService.hashString("_fireBall2");
        PlatformService.hashString("_fireBall");
        PlatformService.hashString("_mokeyArrow");
        PlatformService.hashString("_energyBall2");
        PlatformService.hashString("energyBall3");
        PlatformService.hashString("_teleport_in");
        PlatformService.hashString("_giantScorpio_wave");
        PlatformService.hashString("_rhino_wave_small");
        PlatformService.hashString("_rhino_wave");
        PlatformService.hashString("_mummySkyAttack");
        PlatformService.hashString("_mummy_Ray");
        PlatformService.hashString("_mummy_Ray_anticipation");
        PlatformService.hashString("_mummy_Ray_impact");
        PlatformService.hashString("_mummy_Ray_muzzle");
        PlatformService.hashString("_mummy_energyBall");
        PlatformService.hashString("_mummy_energyBallMuzzle");
        PlatformService.hashString("_mummyMuzzle");
        PlatformService.hashString("_mummy_crystal");
        PlatformService.hashString("_mummy_energyBallImpack");
        PlatformService.hashString("_mummy_fireBallImpact2");
        PlatformService.hashString("_eagle_fire");
        PlatformService.hashString("_eagle_fireBall_muzzle");
        PlatformService.hashString("_eagle_fire_muzzle");
        PlatformService.hashString("_eagle_FireBallImpact");
        PlatformService.hashString("_eagle_FireImpact");
        PlatformService.hashString("_eagle_fireAnticipation");
        PlatformService.hashString("bossMuzzleRay");
        PlatformService.hashString("playerPowerUp");
        PlatformService.hashString("_iceBall");
        PlatformService.hashString("_iceBall_impact");
        PlatformService.hashString("impact9");
        PlatformService.hashString("_ghostJump_addu");
        PlatformService.hashString("_ghostJump_paddu");
        PlatformService.hashString("_ghostJump_sumi");
        PlatformService.hashString("_bigRhinoBoss_muzzle");
        fireRingEffectId = PlatformService.hashString("fire_ring");
        headLightEffectId = PlatformService.hashString("headLight");
        headLightGlowEffectId = PlatformService.hashString("headLight_glow");
        PlatformService.hashString("star");
    }

}
