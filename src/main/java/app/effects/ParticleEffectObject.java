/*
 * A pooled world entity that wraps one named particle effect. obtain and obtainFull take an
 * instance from the shared component pool, configure it, and add it to the level's entities;
 * configure loads the effect from its image folder and starts it. Each update places the effect at
 * its spawn point, on a followed bone or on a physics body, then pushes that position into the
 * effect. When the effect finishes, the object deactivates and tells its owner's physics. At the
 * end of the frame it goes back to the pool.
 */
package app.effects;

import app.editor.Logger;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.ui.group.BoxShape;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.esotericsoftware.spine.Bone;
import com.taltavik.gamemanager.particleEngine.ParticleEffect;

public class ParticleEffectObject extends PhysicsActor2 {
    public String effectName;
    public GameEntity owner;
    public boolean isDisposing = false;
    public Body body3;
    public BoxShape collider;
    public Bone effectData;
    public float offsetX, offsetY;
    public boolean followsEffect;
    public boolean flipped;

    public ParticleEffectObject() {
        super(25);
        init();
    }

    public static void resetPool() {
        // This nulls the pool shared through PhysicsActor2. obtainFull reads it without a check,
        // so a pool must exist again before the next obtain; registerPool asks for one with 75
        // slots.
        PhysicsActor2.componentPool = null;
    }


    public static ParticleEffectObject obtain(String name, float x, float y, float rotation, float scale, GameEntity owner, Body body, float offsetX, float offsetY) {
        return obtainFull(name, x, y, false, 1, rotation, scale, false, 255.0f, 255.0f, 255.0f, 255.0f, null, owner, false, false, false, body, offsetX, offsetY);
    }

    public static ParticleEffectObject obtainFull(String name, float x, float y, boolean followsEffect,
                                                  int index, float rotation, float scale, boolean flip,
                                                  float boundsLeft, float boundsTop, float boundsWidth, float boundsHeight,
                                                  Bone effect, GameEntity owner, boolean flagA, boolean flagB, boolean flagC,
                                                  Body body, float offsetX, float offsetY) {

        ParticleEffectObject obj = (ParticleEffectObject) componentPool.obtain(ParticleEffectObject.class);
        // A null here means the pool had nothing to give. Callers then receive null and must check
        // for it.
        if (obj == null) {
            return null;
        }
        obj.baseScale = (owner == null) ? 1.0f: owner.baseScale; // Set baseScale.
        // configure overwrites position, velocity, owner, body and offsets, since a pooled object
        // still holds the values from its last use.
        obj.configure(name, x, y, followsEffect, index, rotation, scale, flip, boundsLeft, boundsTop, boundsWidth, boundsHeight, effect, owner, flagA, flagB, body, offsetX, offsetY);
        LevelManager.getInstance().entities.add(obj);
        return obj;
    }

    public static void registerPool() {
        PhysicsActor2.ensurePool(ParticleEffectObject.class, 75);
    }

    @Override
    public void setup() {
        velocity.setXY(0,0);
    }


    public final void configure(String name, float x, float y, boolean followsEffect, int index, float rotation, float scale, boolean flip, float boundsLeft, float boundsTop, float boundsWidth, float boundsHeight, Bone effect, GameEntity owner, boolean reserved1, boolean reserved2, Body body, float offsetX, float offsetY) {
        //Reset Position values..
        if (effect != null) {
            position.posX = effect.getWorldX();
            position.posY = effect.getWorldY();
        } else {
            position.posX = x;
            position.posY = y;
        }
        velocity.setXY(0,0);
        this.followsEffect = followsEffect;
        this.effectData = effect;
        setScale(scale);
        this.rotation = rotation;
        this.owner = owner;
        if (owner != null) {
            // This draws the effect just above its owner. With no owner, the depth from an earlier
            // use stays as it was.
            this.depthKey = owner.depthKey + 0.01f;
        }
        this.effectName = name;
        this.body3 = body;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        final String ANIMATION_LOCATION      = "Images/GameObjects/particleEffects/" + name + "/";

        try {
            this.actor = new ParticleObject(ANIMATION_LOCATION, name, this);
            actor.shader.start();

        } catch (RuntimeException e1) {
            // A missing effect folder throws, and the failure is only logged. update deactivates
            // the object whenever actor, its shader or its effect is null.
            try {
                Logger.warn("ParticleFX Effect Missing: " + name + " From  " + owner, (short)4);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        bounds.setBounds(boundsLeft, boundsTop, boundsWidth, boundsHeight);

        updateBounds();
        this.updateSpeedIfEnabled();

        // This re-enables updates, undoing the deactivate left over from the object's previous use
        // in the pool.
        setSkipUpdate(false);
    }

    public final void deactivate() { setSkipUpdate(true); }

    public void updateParticles(float angle) {
        if (actor != null && actor.shader != null)
            actor.shader.setRotation(angle);
    }

    public void stopParticles() {
        if (actor != null && actor.shader != null) {
            actor.shader.stop();
        }
    }

    @Override
    public void onEffectFinished(ParticleEffect effect) {
        // The object deactivates itself, then forwards the finished effect to the owner's physics
        // object when there is one.
        super.onEffectFinished(effect);
        deactivate();

        if (this.owner != null && this.owner.physics != null) {
            this.owner.physics.onEffectFinished(effect);
        }
    }

    @Override
    public void dispose() {
        if (isDisposing) return;
        isDisposing = true;

        super.dispose();
        this.owner = null;
        effectData = null;
        body3 = null;
        collider = null;

        isDisposing = false;
    }

    @Override
    public void onEndFrame() {
        // The object returns to the pool at frame end, so a reference a caller kept now points at
        // an instance that can be handed out again.
        PhysicsActor2.componentPool.release(this);
    }

    @Override
    public boolean isActiveIn(Bounds area) { return area.containsPoint(position); }

    @Override
    public boolean isActiveNear(Bounds area) {
        // This returns true for any area, unlike isActiveIn, which tests the position.
        return (true);
    }


    @Override
    public void update() {

        // Any missing piece, or the game not being ready, turns updates off instead of throwing.
        if (!GameManager.gameReady || actor == null || actor.shader==null || actor.shader.effect==null) {
            deactivate();
            return;
        }
        if (followsEffect) {
            position.posX = effectData.getWorldX();
            position.posY = effectData.getWorldY();
        }

        position.posX += velocity.posX * deltaTime;

        // A body overrides both the bone position and the velocity step above. The owner must be a
        // Bike here, since its suspension offset is read.
        if (body3 != null) {

            // Box2D works in metres with y pointing up
            Vector2 pos = body3.getPosition();
            GeometryUtils.originVector = pos;

            // Box2D metres times 100 give pixels, and y is negated. For example, a body at (2.5,
            // 1.2) with suspensionOffset 0.1 and zero offsets lands at (250, -130).
            position.posX = pos.x * 100 + offsetX;
            position.posY = ((-pos.y) - ((Bike)owner).suspensionOffset) * 100 + offsetY;
            depthKey = owner.depthKey + 0.01f;
        }

        if (actor != null) {
            actor.shader.setPosition(position.posX, position.posY);
            actor.flush();

        } else {
            deactivate();
        }

        // This shift comes after the effect got its position, so it only changes where the next
        // update starts from.
        if (StubEffectEntity.getInstance() != null) {
            position.posX -= StubEffectEntity.getInstance().anchorPoint.posX * deltaTime;
            position.posY -= StubEffectEntity.getInstance().anchorPoint.posY * deltaTime;
        }
    }

    @Override
    public String toString() {
        return "[" + ParticleEffectObject.class.getSimpleName() + " :: " + this.id + ": " + this.effectName + "]";
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 cameraPos) {
        if (actor != null && actor.shader!=null)
            actor.shader.render(batch,cameraPos);

        if (collider != null) {
            collider.draw(batch, cameraPos);
        }
    }

    public static void reset() {
    }

    @Override
    public boolean intersects(Bounds area) {
        return (true);
    }

    @Override
    public void onSignal(int animationId) { }


    @Override
    public void updateBounds() {
        x = position.posX - 10;
        y = position.posX + 10;
        z = position.posY - 10;
        bottomY = position.posY + 10;
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        return false;
    }

    @Override
    public void onExit() { }

    public void init() {

    }

}
