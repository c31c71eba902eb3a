package app.game;

import app.editor.Logger;
import app.effects.LevelObjectData;
import app.entity.bone.MeshSprite;
import c.c.a.s.r.d_2;

/**
 * A mesh sprite fixed at depth 9997. Drawing is skipped while Logger.skipRender is set.
 */
public class GuardedLayer extends MeshSprite {
    public GuardedLayer(LevelObjectData data) {
        super(data);
        depth = 9997;
    }
    @Override
    public void draw(d_2 b, Vector3 pos) {
        if (Logger.skipRender) return;
        super.draw(b, pos);
    }
}
