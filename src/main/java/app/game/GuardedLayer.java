/*
 * Mesh sprite built from level object data and tagged with type id 9997; it draws nothing while
 * Logger.skipRender is set.
 */
package app.game;

import app.editor.Logger;
import app.effects.LevelObjectData;
import app.entity.bone.MeshSprite;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class GuardedLayer extends MeshSprite {
    public GuardedLayer(LevelObjectData data) {
        super(data);
        typeId = 9997;
    }
    @Override
    public void draw(PolygonSpriteBatch b, Vector3 pos) {
        if (Logger.skipRender) return;
        super.draw(b, pos);
    }
}
