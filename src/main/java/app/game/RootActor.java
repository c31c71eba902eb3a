package app.game;

import app.data.SafeMap;
import c.c.a.s.r.d_2;

/**
 * Sentinel root of the entity tree: kind -1, status "Invalid", and movement, drawing, child and
 * focus calls do nothing.
 */
public class RootActor extends GameEntity {
    public static GameEntity instance;

    public RootActor()
    {
        kind = -1;
        status = "Invalid";
        // The constructor sets the shared instance itself, so building another RootActor replaces
        // what getInstance returns.
        instance = this;
        // Placed at Float.MAX_VALUE on both axes.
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
    public void onResume() {

    }

    @Override
    public void propagateMovement() {

    }

    @Override
    public void flush() {
        return;
    }

    @Override
    public void draw(d_2 batch, Vector3 debugPos) {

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
        // The root is its own parent, so walking up parents from here loops on itself instead of
        // reaching null.
        parent = this;
    }

    @Override
    public void readParentName(SafeMap<String, String> m) {
        parent.status = "InvalidParent";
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
    public boolean canFocus() {
        return false;
    }

    @Override
    public void onIndexChanged(int index) {
        return;
    }
}
