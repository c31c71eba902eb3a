/*
 * Axis-aligned integer rectangle that serves as a collision shape for a PhysicsActor2.
 * updateBounds recomputes the min and max fields from the body's position and the actor's getIndex
 * and getCount values, scaled by scaleX2 and scaleY2, then pulls the edges in with shrink.
 * overlaps, containsPoint and the getters all read those cached fields, so they reflect the last
 * updateBounds call. Overlap with a non-box shape is handed to that shape's own overlaps.
 */
package app.ui.group;

import app.editor.Logger;
import app.data.Texture;
import app.camera.node.CameraManager;
import app.game.PhysicsActor2;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class BoxShape extends Shape2 {

    public PhysicsActor2 body;
    /**
     * Shrink percentages that updateBounds passes to shrink, not translations of the box.
     */
    public int offsetX, offsetY;
    public int minX, maxX, minY, maxY;
    public float scaleX2, scaleY2;


    public BoxShape(PhysicsActor2 body) {
        this(body, 0, 0);
    }

    public BoxShape(PhysicsActor2 body, int offsetX, int offsetY) {
        shapeId = shapeCounter++;
        this.body = body;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Marks this object as a box so overlaps in this and other shapes take the rectangle
        // branch; subclasses inherit the mark.
        boxShape = this;

        scaleX2 = 1f;
        scaleY2 = 1f;

    }

    @Override
    public float getMaxY() {
        return maxY;
    }

    @Override
    public float getHeight() {
        return maxY - minY;
    }

    @Override
    public float getMinX() {
        return minX;
    }

    @Override
    public float getMaxX() {
        return maxX;
    }

    @Override
    public float getMinY() {
        return minY;
    }

    @Override
    public float getWidth() {
        return maxX - minX;
    }


    @Override
    public boolean overlaps(Shape2 o) {

        final BoxShape boxShape = o.boxShape;
        if (boxShape != null) {
            // Strict comparisons mean boxes that only share an edge, such as maxX 10 against minX
            // 10, do not overlap.
            return minX < boxShape.maxX && maxX > boxShape.minX && minY < boxShape.maxY && maxY > boxShape.minY;
        } else if (o.geometryShape != null) {
            return o.overlaps(this);
        } else if (o.edgeShape != null) {
            return o.overlaps(this);
        } else if (o.otherShape != null) {
            return o.overlaps(this);
        }
        // Reached when o has no type reference set, for example after clearReferences.
        return false;
    }


    @Override
    public float getScale() {
        // Returns only the X scale; after setScaleXY the Y scale is read through getScaleY.
        return scaleX2;
    }

    @Override
    public float getScaleY() {
        return scaleY2;
    }

    public boolean containsPoint(float posX, float posY) {
        return posX > minX && posX < maxX && posY > minY && posY < maxY;
    }

    public boolean isEmpty() {
        return (getMinX() == 0 && getMaxX() == 0 && getMinY() == 0 && getMaxY() == 0)
                || (getMinX() == 99999 && getMaxX() == -99999 && getMinY() == 99999 && getMaxY() == -99999);
    }

    public void shrink(int offsetX, int offsetY) {
        // offsets are percentages of the size, taken half from each side
        int dX = (((maxX - minX) * offsetX) / 2) / 100;
        int dY = (((maxY - minY) * offsetY) / 2) / 100;
        minX += dX;
        maxX -= dX;
        minY += dY;
        maxY -= dY;
    }

    @Override
    public void setScale(float scale) {
        scaleX2 = scale;
        scaleY2 = scale;
    }
    @Override
    public void setScaleXY(float x, float y) {
        scaleX2 = x;
        scaleY2 = y;
    }

    @Override
    public void updateBounds() {
        int realWidth = (int) (body.actor.getIndex() * scaleX2);
        int realHeight = (int) (body.actor.getCount() * scaleY2);

        final Vector3 position = body.position;
        // realWidth / 2 is integer division, and minX casts after subtracting while maxX truncates
        // the position first: posX 100.7 and realWidth 31 give minX (int) 85.7 = 85 and maxX 100 +
        // 15 = 115.
        minX = (int) (position.posX - realWidth / 2);
        maxX = (int) position.posX + realWidth / 2;

        minY = (int) position.posY - realHeight / 2;
        maxY = (int) (position.posY + realHeight / 2);

        // Shrink runs last so its percentages apply to the already scaled size.
        shrink(offsetX, offsetY);
    }

    //debugRenderer
    @Override
    public void draw(PolygonSpriteBatch spriteBatch, Vector3 cameraOffset) {
        if (Logger.debug) {

            float colorPack[] = new float[]{
                    minX, minY,
                    maxX, minY,
                    maxX, maxY,
                    minX, maxY
            };

            // Color components in the range 0 to 1 are scaled to 0 to 255, and the camera offset
            // is passed negated.
            Texture.drawLines(spriteBatch, colorPack, (int) CameraManager.gridSpacing, 4,
                    (int) (layerColor.r * 255),
                    (int) (layerColor.g * 255),
                    (int) (layerColor.b * 255),
                    (int) (layerColor.a * 255),
                    -cameraOffset.posX, -cameraOffset.posY);
        }
    }

}
