/*
 * Placeholder entity that stands in when no real parent or node exists. getInstance creates it
 * lazily, and every constructor call also replaces the shared instance.
 */
package app.game;

import app.data.SafeMap;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 * Sentinel root of the entity tree: typeId -1, name "Invalid", and movement, drawing, child and
 * focus calls do nothing.
 */
public class RootActor extends GameEntity {
    public static GameEntity instance;

    public RootActor()
    {
        typeId = -1;
        name = "Invalid";
        instance = this;
        // Placed at the maximum float on both axes, far from any real entity.
        position = new Vector3(
                Float.MAX_VALUE,
                Float.MAX_VALUE);
    }

    public static GameEntity getInstance () {

        if (instance == null) {
            instance = new RootActor();
        }
        return instance;
    }

    @Override
    public void update() {

    }

    @Override
    public void propagateMovement() {

    }

    @Override
    public void onExit() {
        return;
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 debugPos) {

    }

    @Override
    public void moveRelative(float x, float y, float r) {
        return;
    }

    @Override
    public void saveLastPosition() {
        return;
    }

    @Override
    public void resetParent() {
        // The root becomes its own parent, so its parent field is never left null by this call.
        parent = this;
    }

    @Override
    public void readParentName(SafeMap<String, String> m) {
        // The map is ignored; after resetParent the parent is this object, so the root renames
        // itself.
        parent.name = "InvalidParent";
        parentName = "InvalidParent";
    }

    @Override
    public void detachFromParent() {
        return;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void addChild(GameEntity child)
    {
        return;
    }

    @Override
    public void removeChild(GameEntity child)
    {

        return;
    }

    @Override
    public boolean canBeRemoved() {
        // Reports that the root cannot be removed.
        return false;
    }

    @Override
    public void onSignal(int index) {
        return;
    }
}
