/*
 * Stands in as an entity with a static instance slot and an anchor point. Every lifecycle hook is
 * empty or refuses, so it never links, draws or updates by itself. reset disposes whatever
 * instance is stored, and getInstance returns the stored instance.
 */
package app.effects;

import app.game.PhysicsActor2;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class StubEffectEntity extends PhysicsActor2 {

    public static StubEffectEntity instance;
    public Vector3 anchorPoint;

    protected StubEffectEntity() {
        super(0);
    }

    public static StubEffectEntity getInstance() {
        return instance;
    }

    public static void reset() {
        if (instance != null)
            instance.dispose();
        if (0 != 0)
            ((StubEffectEntity) null).dispose();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    // It takes part in nothing: no setup, no links, no drawing, no per-frame work.
    @Override
    public void setup() {
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        return false;
    }

    @Override
    public void update() {
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 cam) {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onSignal(int signal) {
    }
}
