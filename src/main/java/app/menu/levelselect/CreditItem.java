/*
 * Base of the credits tree: each item keeps the vertical span (top, bottom) that its layout call
 * assigns, and draw reads it back.
 */
package app.menu.levelselect;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public abstract class CreditItem {
    public float top, bottom;
    public boolean clearing = false;

    public abstract void layout(float startY);
    public abstract void draw(PolygonSpriteBatch batch);

    /**
     * Leaf items ignore added children; only groups store them.
     */
    public void addChild(CreditItem item) {} // default for CreditLine

    public void clear() {
        if (clearing) return;
        clearing = true;
        // nothing extra in base
        clearing = false;
    }

    public float getBottom() { return bottom; }
    public float getTop() { return top; }
}
