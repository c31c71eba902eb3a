package app.effects;

import app.game.PhysicsActor2;
import app.game.Vector3;

public class StubEffectEntity extends PhysicsActor2 {

    /**
     * getInstance returns whatever is assigned here, which is null by default.
     */
    public static StubEffectEntity instance;
    public Vector3 point;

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
        throw null;
    }
}
