/*
 * Abstract base for collision shapes, with one type field per kind that a subclass points at
 * itself so overlaps can dispatch on whichever is non-null. Each shape carries a layer index and
 * its debug color, both looked up in CollisionManager, and refreshes its bounds on every update.
 */
package app.ui.group;

import app.game.GameEntity;
import com.badlogic.gdx.graphics.Color;

public abstract class Shape2 extends GameEntity {

    /**
     * The shown subclass constructors copy it into shapeId and then increment it, so ids start at
     * 1.
     */
    public static int shapeCounter = 1;
    public int shapeId;
    public BoxShape boxShape;
    public PolygonShape2 polygonShape;
    public CompositeShape geometryShape;
    public ShapeGroup otherShape;
    public Collider edgeShape;
    public String layerName;
    public int layerIndex;
    /**
     * Runs at construction, so defaultLayer must already be registered in CollisionManager.
     */
    public Color layerColor = CollisionManager.getLayer(layerIndex = CollisionManager.getLayerIndex("defaultLayer"));


    @Override
    public void onEnter() {

    }

    @Override
    public void onSignal(int sourceId) {

    }

    @Override
    public void onExit() {

    }

    /**
     * A shape's per-frame update is the refresh of its bounds.
     */
    @Override
    public void update() {
        updateBounds();
    }

    public void clearReferences() {
        // With these cleared, BoxShape and CompositeShape report no overlap against this shape.
        boxShape = null;
        geometryShape = null;
        otherShape = null;
        edgeShape = null;
        layerName = null;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
        layerColor = CollisionManager.getLayer(layerIndex);
    }

    public void setLayerName(String layerName) {
        // An unknown name falls back to defaultLayer's index.
        layerIndex = CollisionManager.getLayerIndex(layerName);
        layerColor = CollisionManager.getLayer(layerIndex);
    }

    public abstract float getMaxY();

    public abstract float getHeight();

    public abstract float getMinX();

    public abstract float getMaxX();

    public abstract float getMinY();

    public abstract float getWidth();

    public abstract boolean overlaps(Shape2 o);

}
