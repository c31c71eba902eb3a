/*
 * Axis-aligned rectangle with a per-axis scale applied about its centre. x, y, width and height
 * are the unscaled origin and size; the scaled edges are computed on demand by the getters and
 * also cached in minX, maxX, minY and maxY. Every regular setter refreshes that cache through
 * updateBounds, while the raw setters and setScaleXY do not, so callers using those must call
 * updateBounds themselves, as copyFrom does.
 */
package app.game;

import app.data.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class Bounds {

    public float minX;
    public float maxX;
    public float minY;
    public float maxY;
    /**
     * Only stored by setLayer; nothing in this class reads it.
     */
    public int layer;

    public float x;
    public float y;
    public float width;
    public float height;

    public boolean updating = false;

    // these are used for the transformations
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;


    static {
        new Bounds(0, 0, 0, 0);
    }

    public Bounds() {
        setX(0);
        setY(0);
        setWidth(0);
        setHeight(0);
    }

    public Bounds(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
    }

    public float getScaledWidth() {
        // Equals width * scaleX; for example, width 20 at scale 2 gives 40.
        return width + (getScaleX() - 1) * width;
    }

    public float getScaledHeight() {
        return height + (getScaleY() - 1) * height;
    }

    public float getTop() {
        return (getScaledY() + getScaledHeight());
    }

    public float getRight() {
        return (getScaledX() + getScaledWidth());
    }

    public float getCenterX() {
        return (getLeft() + getRight()) / 2;
    }

    public float getCenterY() {
        return (getBottom() + getTop()) / 2;
    }


    public float getScaledX() {
        // Shifts the left edge by half the extra width so scaling happens about the centre: x 10,
        // width 20 and scale 2 give 10 - 10 = 0, a right edge of 40, and a centre still at 20.
        return (x - width / 2 * (getScaleX() - 1));
    }

    public float getScaledY() {
        return (y - height / 2 * (getScaleY() - 1));
    }


    public float getLeft() {
        return getScaledX();
    }

    public float getBottom() {
        return getScaledY();
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setBounds(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
    }

    public void setWidth(float width) {
        this.width = width;
        updateBounds();
    }

    public void setHeight(float height) {
        this.height = height;
        updateBounds();
    }

    public void setX(float x) {
        this.x = x;
        updateBounds();
    }

    @Override
    public String toString() {
        return "(x=" + getScaledX() + ", y=" + getScaledY() + ", w=" + getScaledWidth() + ", h=" + getScaledHeight() + ")";
    }

    public void setY(float y) {
        this.y = y;
        updateBounds();
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;

        updateBounds();
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        updateBounds();
    }

    public void setUniformScale(float scale) {
        setScale(scale, scale);
    }

    public void setScale(float scaleX, float scaleY) {
        setScaleX(scaleX);
        setScaleY(scaleY);
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Sets the raw width to the current scaled width plus the gap between the right edge and x, so
     * at scale 1 the right edge lands on x when x lies to its right; because of the absolute
     * value, an x left of the edge also widens the box.
     */
    public void growWidthTo(float x) {
        float origWidth = getScaledWidth();
        float distance = Math.abs(getRight() - x);
        setWidth(origWidth + distance);
    }

    public void growHeightTo(float y) {
        float origHeight = getScaledHeight();
        float distance = Math.abs(getTop() - y);
        setHeight(origHeight + distance);
    }

    /**
     * Must run after any change to position, size or scale for the cached edge fields to match the
     * getters.
     */
    public void updateBounds() {
        minX = getLeft();
        maxX = getRight();
        minY = getBottom();
        maxY = getTop();
    }

    /**
     * Strict comparisons, so a point lying exactly on an edge counts as outside.
     */
    public boolean containsPoint(Vector3 point) {
        return point.posX > getLeft() && point.posX < getRight()
                && point.posY > getBottom() && point.posY < getTop();
    }

    public void drawLabel(PolygonSpriteBatch batch, String label, Vector3 scrollOffset, int r, int g, int b, int a, float lineWidth) {
        // Outline and text are both shifted back by the scroll offset; the label is inset from the
        // lower-left corner by 3% of the scaled width and height.
        Texture.drawRectF(batch, (int) getScaledX() - scrollOffset.posX,
                (int) getScaledY() - scrollOffset.posY, (int) getScaledWidth(),
                (int) getScaledHeight(), r, g, b, a, (int) lineWidth);

        Texture.drawTextColored(batch, "" + label, (int) getScaledX() + .03f * getScaledWidth() - scrollOffset.posX,
                .03f * getScaledHeight() + getScaledY() - scrollOffset.posY, r, g, b, a);
    }


    public void resetFlag() {
        if (updating) return;

        updating = true;


        updating = false;
    }


    // Clones the bounds using the scaled position and size
    @Override
    public Bounds clone() {
        // The copy takes the scaled edges as its raw geometry and keeps scale 1, so its edges
        // match this box but any further scaling starts from the scaled size.
        Bounds newBounds = new Bounds();

        newBounds.setX(getScaledX());
        newBounds.setY(getScaledY());
        newBounds.setWidth(getScaledWidth());
        newBounds.setHeight(getScaledHeight());

        return newBounds;
    }

    public void copyFrom(Bounds bounds) {
        // Raw setters skip four separate cache refreshes; the single updateBounds at the end
        // covers position, size and scale together.
        setXRaw(bounds.x);
        setYRaw(bounds.y);
        setWidthRaw(bounds.width);
        setHeightRaw(bounds.height);

        this.setScaleXY(bounds.getScaleX(), bounds.getScaleY());

        updateBounds();
    }

    // don't modify the stuff directly, just the scales
    public final void setScaleXY(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setWidthRaw(float width) {
        this.width = width;
    }

    public void setHeightRaw(float width) {
        this.height = width;
    }

    public void setXRaw(float x) {
        this.x = x;
    }

    public void setYRaw(float y) {
        this.y = y;
    }

    public void reset() {
        setX(0);
        setY(0);
        setWidth(0);
        setHeight(0);
    }
}
