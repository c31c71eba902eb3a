/*
 * Builds a composite collision shape from a Spine skeleton. Each slot whose attachment, looked up
 * with the slot's name as both slot and attachment name, is a BoundingBoxAttachment becomes a
 * child shape. Attachments named in animationsWithPaths become AnimatedShape children that keep
 * per-vertex positions relative to their bone; the rest become StaticShape children that keep only
 * an axis-aligned box. updateBounds refreshes every child and stores the union of their boxes,
 * overlaps tests a shape against each child and records the hits, and draw delegates to the
 * children only when Logger.debugDraw is on.
 */
package app.ui.group;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;
import app.data.ItemList;
import app.data.Texture;
import app.editor.Logger;
import app.game.PhysicsActor2;
import app.game.Vector3;

public class ShapeGroup extends Shape2 {
    public int maxX;
    public int maxY;
    public int minX;
    public int minY;
    /**
     * Child shapes, one per bounding-box slot, in skeleton slot order.
     */
    public ItemList<Shape2> children2;
    public SkeletonBounds layout;
    /**
     * hits collects every overlapping child across overlaps calls, since nothing here clears it;
     * selected holds only those from the latest call.
     */
    public ItemList<Shape2> hits;
    public ItemList<Shape2> selected;

    /**
     * A Collider child whose polygon follows its slot's bone: its vertices are stored relative to
     * the bone's world position, which is kept in position2.
     */
    public class AnimatedShape extends Collider {
        public Slot animation;
        public BoundingBoxAttachment path;
        public float[] transformedPoints2;

        public AnimatedShape(PhysicsActor2 carrier, Slot animation, BoundingBoxAttachment path, String layerName, float[] position, float[][] points2, float minX, float maxX, float minY, float maxY) {
            super(layerName, position, points2, minX, maxX, minY, maxY, null);
            this.animation = animation;
            animation.getBone();
            this.path = path;
            // The buffer holds interleaved x,y pairs, so its length equals path.getVertices().length. Vertex
            // i is read from entries 2i and 2i+1.
            this.transformedPoints2 = new float[path.getVertices().length];
        }

        /**
         * Recomputes world vertices from the current pose; the bounds come out in world space
         * while the vertices stay relative to the bone. Example: world points (10,5) and (30,-2)
         * with the bone at (20,0) give bounds x 10..30 and y -2..5, and vertices (-10,5) and
         * (10,-2).
         */
        @Override
        public void updateBounds() {
            // A slot with no attachment collapses the bounds and every vertex to zero.
            if (this.animation.getAttachment() == null) {
                this.maxY = 0;
                this.minY = 0;
                this.maxX = 0;
                this.minX = 0;
                for (int i = 0; i < this.vertices.length; i++) {
                    this.vertices[i].setXY(0.0f, 0.0f);
                }
                return;
            }
            this.position2[0] = this.animation.getBone().getWorldX();
            this.position2[1] = this.animation.getBone().getWorldY();
            this.path.computeWorldVertices(this.animation, this.transformedPoints2);
            int length = this.transformedPoints2.length;
            // The start values lie near the ends of the int range, so the first point replaces
            // them.
            float currentMinX = 2.14748365E9f;
            float currentMaxX = -2.14748365E9f;
            float currentMinY = 2.14748365E9f;
            float currentMaxY = -2.14748365E9f;
            for (int i2 = 0; i2 < length; i2 += 2) {
                float f = this.transformedPoints2[i2];
                float f2 = this.transformedPoints2[i2 + 1];
                currentMinX = Math.min(currentMinX, f);
                currentMinY = Math.min(currentMinY, f2);
                currentMaxX = Math.max(currentMaxX, f);
                currentMaxY = Math.max(currentMaxY, f2);
                this.vertices[i2 / 2].posX = f - this.animation.getBone().getWorldX();
                this.vertices[i2 / 2].posY = f2 - this.animation.getBone().getWorldY();
            }
            this.minX = (int) currentMinX;
            this.maxX = (int) currentMaxX;
            this.minY = (int) currentMinY;
            this.maxY = (int) currentMaxY;
        }

        /**
         * Drawn only in debug mode. Adding position2 turns the bone-relative vertices back into
         * world coordinates, and subtracting position shifts them by the given view position.
         */
        @Override
        public void draw(PolygonSpriteBatch spriteBatch, Vector3 position) {
            if (Logger.debugDraw) {
                int numOfPoints = this.vertices.length;
                Texture.drawPolylineHints(spriteBatch, this.vertices, 2, numOfPoints, (int) (this.layerColor.r * 255.0f), (int) (this.layerColor.g * 255.0f), (int) (this.layerColor.b * 255.0f), (int) (this.layerColor.a * 255.0f), (-position.posX) + this.position2[0], (-position.posY) + this.position2[1], true);
            }
        }
    }

    /**
     * A BoxShape child that tracks only its slot's world axis-aligned box and keeps no vertices.
     */
    public class StaticShape extends BoxShape {
        public Slot animation;
        public BoundingBoxAttachment path;
        public float[] transformedPoints;

        public StaticShape(PhysicsActor2 carrier, Slot animation, BoundingBoxAttachment path, String layerName) {
            super(carrier);
            this.animation = animation;
            this.layerName = layerName;
            this.path = path;
            this.transformedPoints = new float[path.getVertices().length];
        }

        @Override
        public void updateBounds() {
            // A slot with no attachment gets inverted extremes, so the min and max in
            // ShapeGroup.updateBounds leave the union unchanged by it.
            if (this.animation.getAttachment() == null) {
                this.minX = Integer.MAX_VALUE;
                this.maxX = Integer.MIN_VALUE;
                this.minY = Integer.MAX_VALUE;
                this.maxY = Integer.MIN_VALUE;
                return;
            }
            this.path.computeWorldVertices(this.animation, this.transformedPoints);
            int numberOfPoints = this.transformedPoints.length;
            float currentMinX = 2.14748365E9f;
            float currentMaxX = -2.14748365E9f;
            float currentMinY = 2.14748365E9f;
            float currentMaxY = -2.14748365E9f;
            for (int i = 0; i < numberOfPoints; i += 2) {
                float f = this.transformedPoints[i];
                float f2 = this.transformedPoints[i + 1];
                currentMinX = Math.min(currentMinX, f);
                currentMinY = Math.min(currentMinY, f2);
                currentMaxX = Math.max(currentMaxX, f);
                currentMaxY = Math.max(currentMaxY, f2);
            }
            this.minX = (int) currentMinX;
            this.maxX = (int) currentMaxX;
            this.minY = (int) currentMinY;
            this.maxY = (int) currentMaxY;
        }
    }

    /**
     * Drops the child and result lists; overlaps, setLayerName, updateBounds and draw dereference
     * them, so none of those may run afterwards.
     */
    @Override
    public void clearReferences() {
        this.children2 = null;
        this.hits = null;
        this.layout = null;
        this.selected = null;
    }

    /**
     * Passing a null list makes containsName false for every attachment, so every child is a
     * StaticShape.
     */
    public ShapeGroup(Skeleton rig, PhysicsActor2 carrier) {
        this(rig, carrier, (String[]) null);
    }

    @Override
    public float getMaxY() {
        return (float) this.maxY;
    }

    @Override
    public float getHeight() {
        return (float) (this.maxY - this.minY);
    }

    @Override
    public float getWidth() {
        return (float) (this.maxX - this.minX);
    }

    @Override
    public float getMinX() {
        return (float) this.minX;
    }

    @Override
    public float getMinY() {
        return (float) this.minY;
    }

    @Override
    public float getMaxX() {
        return (float) this.maxX;
    }

    /**
     * Clears selected, then adds each overlapping child to both selected and hits, and returns
     * true when at least one child overlaps. Every child is tested with no early exit, so both
     * lists end up complete for this call.
     */
    @Override
    public boolean overlaps(Shape2 shape) {
        this.selected.clear();
        boolean hasHits = false;
        for (int i = 0; i < this.children2.size(); i++) {
            Shape2 child = this.children2.get(i);
            if (child.overlaps(shape)) {
                this.selected.add(child);
                this.hits.add(child);
            }
        }
        return this.selected.size() > 0 || hasHits;
    }

    @Override
    public void setLayerName(String layerName) {
        for (int i = 0; i < this.children2.size(); i++) {
            this.children2.get(i).setLayerName(layerName);
        }
        super.setLayerName(layerName);
    }

    public ShapeGroup(Skeleton rig, PhysicsActor2 carrier, String... animationsWithPaths) {
        super();
        // take the next unique shape id
        Shape2.shapeCounter = (this.shapeId = Shape2.shapeCounter) + 1;
        // The carrier's world transform is refreshed before layout.update(rig, true), which also
        // recomputes the SkeletonBounds box.
        this.layout = new SkeletonBounds();
        if (carrier != null) {
            carrier.body.camera.animState.updateWorldTransform();
        }
        this.otherShape = this; // Circular reference
        this.layout.update(rig, true);
        this.children2 = new ItemList<Shape2>();
        this.hits = new ItemList<Shape2>();
        this.selected = new ItemList<Shape2>();
        Array<Slot> baseAnimations = rig.getSlots();
        for (int i = 0; i < baseAnimations.size; i++) {
            String name = baseAnimations.get(i).getData().getName();
            // Each slot's own name is used as the attachment name, so only attachments named after
            // their slot are found.
            Attachment path = rig.getAttachment(name, name);
            if (path != null && path instanceof BoundingBoxAttachment) {
                Shape2 s;
                // The attachment's name, not the slot's name, decides whether the child is
                // animated.
                if (containsName(path.getName(), animationsWithPaths)) {
                    s = createAnimatedShape(carrier, baseAnimations.get(i), (BoundingBoxAttachment) path, name);
                } else {
                    s = new StaticShape(carrier, baseAnimations.get(i), (BoundingBoxAttachment) path, name);
                }
                this.children2.add(s);
            }
        }
        // Computes the group bounds straight away, so the getters are valid as soon as
        // construction ends.
        updateBounds();
    }

    /**
     * Returns false for a null name or list; otherwise it makes an exact, case-sensitive match
     * against each entry.
     */
    public final boolean containsName(String name, String[] list) {
        if (list == null || name == null) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the carrier's position as the collider origin and turns the attachment's flat vertex
     * array into [x, y] pairs along with their box, so carrier must not be null here. Example: 8
     * floats become 4 points.
     */
    public AnimatedShape createAnimatedShape(PhysicsActor2 carrier, Slot animation, BoundingBoxAttachment path, String objectPath) {
        float[] p = new float[3];
        p[0] = carrier.position.posX;
        p[1] = carrier.position.posY;
        p[2] = carrier.position.posZ;
        float[] origin = p;
        float[] vertices2 = path.getVertices();
        float[][] vertices = new float[(vertices2.length / 2)][2];
        int minX2 = Integer.MAX_VALUE;
        int maxX2 = Integer.MIN_VALUE;
        int minY2 = Integer.MAX_VALUE;
        int maxY2 = Integer.MIN_VALUE;
        for (int i = 0; i < vertices2.length; i += 2) {
            float x = vertices2[i];
            float y = vertices2[i + 1];
            // Min and max are taken in float and truncated to int at each step, so the bounds are
            // whole numbers.
            minX2 = (int) Math.min((float) minX2, x);
            minY2 = (int) Math.min((float) minY2, y);
            maxX2 = (int) Math.max((float) maxX2, x);
            maxY2 = (int) Math.max((float) maxY2, y);
            vertices[i / 2][0] = x;
            vertices[i / 2][1] = y;
        }
        return new AnimatedShape(carrier, animation, path, objectPath, origin, vertices, minX2, maxX2, minY2, maxY2);
    }

    /**
     * Resets to inverted extremes, then updates each child before folding its box into the union;
     * with no children, the fields keep those extremes.
     */
    @Override
    public void updateBounds() {
        this.minX = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxY = Integer.MIN_VALUE;
        for (int i = 0; i < this.children2.size(); i++) {
            Shape2 shape = this.children2.get(i);
            shape.updateBounds();
            this.minX = Math.min(this.minX, (int) shape.getMinX());
            this.maxX = Math.max(this.maxX, (int) shape.getMaxX());
            this.minY = Math.min(this.minY, (int) shape.getMinY());
            this.maxY = Math.max(this.maxY, (int) shape.getMaxY());
        }
    }

    @Override
    public void draw(PolygonSpriteBatch spriteBatch, Vector3 position) {
        if (Logger.debugDraw) {
            for (int i = 0; i < this.children2.size(); i++) {
                this.children2.get(i).draw(spriteBatch, position);
            }
        }
    }
}
