/*
 * Runs a pooled fire effect played on the shared fireVfxAnimation. obtainFull takes an instance
 * from PhysicsActor2.componentPool, configures it through setUp and adds it to the level's entity
 * list; when the pool yields nothing it logs and returns null. Each update moves the effect onto
 * its source bone when followsSource is set, pushes flip and scale into the animation state and
 * flushes the actor, while draw only hands the effect to AdditiveObjectManager under animId.
 * onSignal informs the owner and stops updates, and onEndFrame returns the instance to the pool.
 */
package app.effects;

import app.editor.Logger;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.LevelManager;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Bone;

public class FireVfx extends PhysicsActor2 {
    public int animId;
    public boolean mirrored;
    public boolean followsSource;
    public Bone sourcePos;
    public GameEntity owner;
    public boolean releasing = false;


    /**
     * Shortcut with no flip, opaque white tint, animId 1 and no source bone.
     */
    public static FireVfx obtain(int defIndex, float x, float y, boolean followsSource, int gameTime, float angle, float scale, GameEntity owner) {
        return obtainFull(defIndex, x, y, followsSource, gameTime, angle, scale, false, 1.0f, 1.0f, 1.0f, 1.0f, 1, null, owner);
    }


    public static FireVfx obtainFull(int defIndex, float x, float y, boolean isFollowing, int gameTime, float angle, float scale, boolean flipped, float r, float g, float b, float a, int animId, Bone source, GameEntity owner) {
        FireVfx vfxObject = (FireVfx) PhysicsActor2.componentPool.obtain(FireVfx.class);
        if (vfxObject == null) {
            Logger.log("Fire VFX Pool Empty");
            return null;
        }
        vfxObject.setUp(defIndex, x, y, isFollowing, gameTime, angle, scale, flipped, r, g, b, a, animId, source, owner);
        LevelManager.getInstance().entities.add(vfxObject);
        return vfxObject;
    }

    public static void initPool() {
        ensurePool(FireVfx.class, 10);
    }

    public FireVfx() {
        super(424);
        this.actor = new PhysicsActor(this, AssetCache.fireVfxAnimation);
    }


    /**
     * A pooled instance keeps the values of its last use, so each field the effect reads is reset
     * here. A bone, when given, overrides x and y with its world point, and velocity is zeroed.
     */
    public final void setUp(int defIndex, float x, float y, boolean isFollowing, int gameTime, float angle, float scale, boolean flipped, float r, float g, float b, float a, int animId, Bone source, GameEntity owner) {
        if (source != null) {
            this.position.posX = source.getWorldX();
            this.position.posY = source.getWorldY();
        } else {
            this.position.posX = x;
            this.position.posY = y;
        }
        velocity.setXY(0.0f, 0.0f);
        this.followsSource = isFollowing;
        this.actor.setMode(defIndex, true, gameTime);
        rotation = angle;
        setScale(scale);
        this.mirrored = flipped;
        this.color.set(r, g, b, a);
        this.actor.camera.animState.setColor(this.color);
        this.sourcePos = source;
        this.owner = owner;
        // Sorts the effect one step above its owner, or above the player when there is no owner:
        // an owner depthKey of 5 gives 6.
        if (owner == null) {
            depthKey = GameplayScreen.player.depthKey + 1.0f;
        } else {
            depthKey = owner.depthKey + 1.0f;
        }
        this.animId = animId;
        actor.flush();
        actor.flush();
        setSkipUpdate(false);
    }

    public void recycle() {
        setSkipUpdate(true);
    }

    @Override
    public void dispose() {
        // While the flag is set, a dispose call that arrives during super.dispose returns at once.
        if (this.releasing) {
            return;
        }
        this.releasing = true;
        super.dispose();
        this.owner = null;
        this.sourcePos = null;


        this.releasing = false;
    }

    @Override
    public void onEndFrame() {
        // Hands the instance back to componentPool for a later obtainFull.
        componentPool.release(this);
    }

    @Override
    public void onSignal(int defIndex) {
        // The owner, if any, receives the signal and its defIndex before the effect stops
        // updating.
        GameEntity gameEntity = this.owner;
        if (gameEntity != null) {
            gameEntity.onFireEffect(this, defIndex);
        }

        recycle();
    }

    @Override
    public boolean isActiveNear(Bounds bounds) {
        return true;
    }

    @Override
    public void setup() {

    }

    @Override
    public boolean isActiveIn(Bounds nearBounds) {
        // isActiveNear and intersects answer true for any bounds, but this check tests the
        // effect's extent through isInside.
        return super.isInside(nearBounds);
    }

    @Override
    public void onReset() {

    }

    @Override
    public void update() {
        if (this.followsSource) {
            // Reads sourcePos on every frame while followsSource is set, so the effect stays on
            // the bone as the bone moves.
            this.position.posX = this.sourcePos.getWorldX();
            this.position.posY = this.sourcePos.getWorldY();
        }
        this.actor.camera.animState.setFlipX(this.mirrored);
        this.actor.camera.animState.getRootBone().setScale(getScale(), getScaleY());
        this.actor.flush();
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 zPlanes) {
        AdditiveObjectManager.addObject(animId, this);
    }

    @Override
    public boolean intersects(Bounds bounds) {
        return true;
    }

    @Override
    public boolean canLink(PhysicsActor2 physicsActor2) {
        return false;
    }

    @Override
    public void onExit() {
    }
}
