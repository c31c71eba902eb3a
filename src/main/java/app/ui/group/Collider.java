/*
 * Builds a polygon collider from a level record and answers overlap, containment and segment
 * queries against other shapes. The constructor copies the point list into vertices and
 * originalVertices, then turns keys in the properties map into flag bits, boolean fields and a
 * priority. Vertices are stored relative to position2, while minX, maxX, minY and maxY are
 * world-space bounds that act as a cheap first rejection before exact edge and point tests.
 * setPosition and moveTo shift the world-space state by the move offset and may drag the player
 * along; setAngle rebuilds the vertices from originalVertices. Many methods share the
 * edgeStartTmp, edgeEndTmp, pointATmp and pointBTmp scratch vectors, so one call overwrites values
 * left by another.
 */
package app.ui.group;

import app.data.ItemList;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.Logger;
import app.effects.LevelObjectData;
import app.entity.bone.MovingPlatform;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

public class Collider extends Shape2 {
    /**
     * Each constant is a distinct power of two cast from the double that Math.pow returns (2^0 = 1
     * up to 2^16 = 65536), so constants can be OR-ed together into flags and tested one bit at a
     * time.
     */
    public static final int DEATH_FLAG = (int) Math.pow(2, 0);
    public static final int BOULDER_FLAG = (int) Math.pow(2, 1);
    public static final int HURT_FLAG = (int) Math.pow(2, 2);
    public static final int POLY_FLAG = (int) Math.pow(2, 3);
    public static final int ENEMY_IGNORE_FLAG = (int) Math.pow(2, 4);
    public static final int PLAYER_IGNORE_FLAG = (int) Math.pow(2, 5);
    public static final int SHADOW_IGNORE_FLAG = (int) Math.pow(2, 6);
    public static final int ENEMY_SIDE_IGNORE_FLAG = (int) Math.pow(2, 7);
    public static final int BULLET_IGNORE_FLAG = (int) Math.pow(2, 9);
    public static final int HURT_NO_COLLISION_FLAG = (int) Math.pow(2, 10);
    public static final int ENEMY_BULLET_IGNORE_FLAG = (int) Math.pow(2, 11);
    public static final int VINES_FLAG = (int) Math.pow(2, 12);
    public static final int QUICKSAND_FLAG = (int) Math.pow(2, 13);
    public static final int PIPE_FLAG = (int) Math.pow(2, 14);
    public static final int RESTRICT_FLAG = (int) Math.pow(2, 15);
    public static final int PET_IGNORE_FLAG = (int) Math.pow(2, 16);

    /**
     * Set only for the "sliding" terrain type, where it defaults to 6; a nonzero value picks the
     * sliding colour in the debug draw.
     */
    public float slideSpeed;
    public float speedX;
    public float speedY;
    /**
     * Sine and cosine of angle in degrees, cached by setAngle and used to rotate the child points.
     */
    public float rotSin;
    public float rotCos;
    /**
     * The level record's key/value pairs; most switches here check only whether a key is present.
     */
    public SafeMap<String, String> properties;
    /**
     * Bitmask built up by applyColliderType, applyTerrainType and readIgnoreFlags, always with |=,
     * so the bits never clear once set.
     */
    public int flags;
    /**
     * When 1, setPosition calls onPipeMove instead of snapPlayerToSurface.
     */
    public int pipeMode;
    public boolean hurts;
    public boolean deadly;
    public boolean ignoresPlayer;
    public boolean hurtsNoCollision;
    public boolean ignoresEnemy;
    public boolean ignoresBullets;

    /**
     * World point that rotateAroundPivot rotates about the pivot; setPosition shifts it by the
     * same offset as position2.
     */
    public Vector3 origin;
    /**
     * Current vertex positions relative to position2 after rotation, while originalVertices keeps
     * the unrotated points that setAngle rotates from.
     */
    public Vector3[] vertices;
    public Vector3[] originalVertices;
    public float[][] originalPoints;
    /**
     * Holds the very array passed to the constructor, so writes here also show up in the caller's
     * array.
     */
    public float[] position2;
    public float[][] transformedPoints;
    /**
     * Takes rotation's value when the field initialisers run; the constructor assigns it again
     * after the property readers have run.
     */
    public float angle = rotation;
    public int[] vertexIndices;
    /**
     * World-space axis-aligned bounds, in which minY is treated as the top and maxY as the bottom
     * (see intersectsSegment).
     */
    public float minX;
    public float maxX;
    public float minY;
    public float maxY;
    public float priority;
    /**
     * When set, followCarrier copies this actor's position and rotation onto the collider.
     */
    public PhysicsActor2 carrier;
    /**
     * A non-null value turns off player snapping in snapPlayerToSurface.
     */
    public MovingPlatform attachedCollider;
    public boolean hasTooManySides;
    public boolean dontRotatePlayer;
    /**
     * Scratch vectors that save allocations in overlaps; crossesLine overwrites edgeStartTmp and
     * edgeEndTmp, but never pointATmp or pointBTmp.
     */
    public Vector3 edgeStartTmp = new Vector3();
    public Vector3 edgeEndTmp = new Vector3();
    public Vector3 pointATmp = new Vector3();
    public Vector3 pointBTmp = new Vector3();

    /**
     * Where the debug view draws the child-point markers; kept at position2 by updateChildPoints.
     */
    public Vector3 drawOffset = new Vector3();
    /**
     * Must be true before snapPlayerToSurface will move the player.
     */
    public boolean canSnapToSlope;
    /**
     * World points carried along by setPosition and rotated once by the next setAngle, which then
     * empties the list.
     */
    public ItemList<Vector3> childPoints = new ItemList<>();

    /**
     * points holds [x, y] pairs relative to position, and the bound arguments are already in world
     * coordinates; the vertex arrays are sized before initVertices fills them.
     */
    public Collider(String layerName, float[] position, float[][] points, float minX, float maxX, float minY, float maxY, SafeMap<String, String> properties) {
        // Increments the static counter so each shape built here gets its own id.
        this.shapeId = Shape2.shapeCounter++;
        this.originalPoints = points;
        this.layerName = layerName;
        this.position2 = position;
        this.position = new Vector3(position[0], position[1]);
        this.origin = new Vector3(position[0], position[1]);
        this.vertices = new Vector3[originalPoints.length];
        this.originalVertices = new Vector3[originalPoints.length];
        this.properties = properties;
        initVertices(originalPoints);

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // Pointing edgeShape at this makes another shape's overlaps take its collider branch for
        // this object.
        this.edgeShape = this;
        SafeMap<String, String> props = new SafeMap<>();
        // A shape made from a collider record has no level object data of its own: it gets an
        // empty one holding props, which the lines below clear.
        this.objectData = new LevelObjectData();
        objectData.properties = props;


        // All four readers work from the record's properties and not from the new props map; the
        // two type readers and readIgnoreFlags OR their bits into the same flags field.
        readBooleanProperties();
        applyColliderType();
        applyTerrainType();
        readIgnoreFlags();


        // Keeping angle equal to rotation means a first setAngle call with that same value returns
        // early and leaves the vertices as loaded.
        this.angle = rotation;
        objectData.uvs = null;
        objectData.triangles = null;
        objectData.tintGradients = null;
        objectData.tintColors = null;
        objectData.vertices = null;
        objectData.properties.remove("bounds");
        objectData.properties.remove("edges");
        objectData.properties.remove("vertices");
    }

    @Override
    public float getMaxY() {
        return maxY;
    }

    @Override
    public float getBottomY() {
        // Returns maxY because larger y is the bottom edge under this class's bounds convention.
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

    public float[][] getTransformedPoints() {
        return transformedPoints;
    }

    @Override
    public float getMinY() {
        return minY;
    }

    @Override
    public boolean overlaps(Shape2 other) {
        // This polygon branch has no bounds rejection, so it always runs the full edge-pair test
        // against every polygon.
        if (other.geometryShape != null) {
            Array<FloatArray> polygons = other.geometryShape.polygon.getPolygons();
            float[] polygonEdges;

            // Each polygon is a flat x,y float array whose size counts floats, which is why k
            // advances by 2.
            int shapePoints = vertices.length;
            for (int b = 0; b < polygons.size; b++) {
                polygonEdges = polygons.get(b).items;
                int edgeCount = polygons.get(b).size;
                for (int i = 0; i < shapePoints; i++) {
                    edgeStartTmp.posX = vertices[i].posX + position2[0];
                    edgeStartTmp.posY = vertices[i].posY + position2[1];
                    edgeEndTmp.posX = vertices[(i + 1) % (shapePoints)].posX + position2[0];
                    edgeEndTmp.posY = vertices[(i + 1) % (shapePoints)].posY + position2[1];

                    for (int k = 0; k < edgeCount; k += 2) {

                        pointATmp.posX = polygonEdges[k];
                        pointATmp.posY = polygonEdges[k + 1];
                        // The modulo joins the last vertex back to the first; with edgeCount 8
                        // (four points) and k = 6, the indices become 8 % 8 = 0 and 9 % 8 = 1.
                        pointBTmp.posX = polygonEdges[(k + 2) % edgeCount];
                        pointBTmp.posY = polygonEdges[(k + 3) % edgeCount];
                        if (GeometryUtils.segmentsIntersect(edgeStartTmp, edgeEndTmp, pointATmp, pointBTmp)) {
                            return true;
                        }
                    }
                }
            }
            // When no edges cross, the two outlines are either disjoint or one contains the other,
            // so a contained vertex in either direction settles the result.
            for (int i = 0; i < polygons.size; i++) {
                polygonEdges = polygons.get(i).items;
                int edgeCount = polygons.get(i).size;
                for (int k = 0; k < edgeCount; k += 2) {
                    if (isPointInside(polygonEdges[k], polygonEdges[k + 1])) return true;
                }
                // libGDX's isPointInPolygon is given the float count, and it tests this collider's
                // first vertex in world coordinates.
                if (Intersector.isPointInPolygon(polygonEdges, 0, edgeCount, vertices[0].posX + position2[0], vertices[0].posY + position2[1]))
                    return true;
            }
            return false;

        }

        // overlapsCollider uses strict comparisons, so boxes that only touch are rejected before
        // any edge test runs.
        if (other.edgeShape != null) {
            if (!overlapsCollider(other.edgeShape)) return false;
            Collider otherCollider = other.edgeShape;

            int thisPoints = vertices.length;

            int otherPoints = otherCollider.vertices.length;

            // Every edge of this collider is tested against every edge of the other, so the cost
            // grows as the product of the two vertex counts.
            for (int i = 0; i < thisPoints; i++) {
                edgeStartTmp.posX = vertices[i].posX + position2[0];
                edgeStartTmp.posY = vertices[i].posY + position2[1];
                edgeEndTmp.posX = vertices[(i + 1) % (thisPoints)].posX + position2[0];
                edgeEndTmp.posY = vertices[(i + 1) % (thisPoints)].posY + position2[1];

                for (int k = 0; k < otherPoints; k++) {

                    pointATmp.posX = otherCollider.vertices[k].posX + otherCollider.position2[0];
                    pointATmp.posY = otherCollider.vertices[k].posY + otherCollider.position2[1];
                    pointBTmp.posX = otherCollider.vertices[(k + 1) % otherPoints].posX + otherCollider.position2[0];
                    pointBTmp.posY = otherCollider.vertices[(k + 1) % otherPoints].posY + otherCollider.position2[1];


                    if (GeometryUtils.segmentsIntersect(edgeStartTmp, edgeEndTmp, pointATmp, pointBTmp)) {
                        return true;
                    }
                }
            }
            // Containment is tested in both directions, because a shape lying wholly inside the
            // other has no crossing edges.
            for (int i = 0; i < otherCollider.vertices.length; i++) {
                if (isPointInside(otherCollider.vertices[i].posX + otherCollider.position2[0], otherCollider.vertices[i].posY + otherCollider.position2[1]))
                    return true;
            }
            for (int i = 0; i < vertices.length; i++) {
                if (otherCollider.isPointInside(vertices[i].posX + position2[0], vertices[i].posY + position2[1]))
                    return true;
            }
            return false;

        }

        // These rejections are inclusive, so a box that only touches the bounds still goes on to
        // the exact tests, unlike in overlapsCollider.
        if (other.boxShape != null) {
            if (other.boxShape.minX > maxX) return false;
            if (other.boxShape.maxX < minX) return false;
            if (other.boxShape.minY > maxY) return false;
            if (other.boxShape.maxY < minY) return false;
            // The four corners go clockwise from (minX, minY); the four crossesLine calls walk the
            // box edges in that order and close at (minX, minY). Arguments are read before each
            // call overwrites edgeStartTmp and edgeEndTmp.
            edgeStartTmp.setXY(other.boxShape.minX, other.boxShape.minY);
            edgeEndTmp.setXY(other.boxShape.maxX, other.boxShape.minY);
            pointATmp.setXY(other.boxShape.maxX, other.boxShape.maxY);
            pointBTmp.setXY(other.boxShape.minX, other.boxShape.maxY);
            if (crossesLine(edgeStartTmp.posX, edgeStartTmp.posY, edgeEndTmp.posX, edgeEndTmp.posY))
                return true;
            if (crossesLine(edgeEndTmp.posX, edgeEndTmp.posY, pointATmp.posX, pointATmp.posY))
                return true;
            if (crossesLine(pointATmp.posX, pointATmp.posY, pointBTmp.posX, pointBTmp.posY))
                return true;
            if (crossesLine(pointBTmp.posX, pointBTmp.posY, other.boxShape.minX, other.boxShape.minY))
                return true;
            // Catches a box corner lying inside this polygon.
            if (isPointInside(other.boxShape.minX, other.boxShape.maxY))
                return true;
            if (isPointInside(other.boxShape.minX, other.boxShape.minY))
                return true;
            if (isPointInside(other.boxShape.maxX, other.boxShape.maxY))
                return true;
            if (isPointInside(other.boxShape.maxX, other.boxShape.minY))
                return true;
            // Catches this whole polygon lying inside the box, using its first vertex in world
            // coordinates.
            float insideX = vertices[0].posX + position2[0];
            float insideY = vertices[0].posY + position2[1];
            if (insideX >= other.boxShape.minX && insideX <= other.boxShape.maxX && insideY >= other.boxShape.minY && insideY <= other.boxShape.maxY)
                return true;
            return false;
        }
        // Any other kind of shape is handled by calling that shape's own overlaps with this
        // collider as the argument.
        if (other.otherShape != null) {
            return other.overlaps(this);
        }

        return false;
    }

    @Override
    public float getWidth() {
        return maxX - minX;
    }

    @Override
    public float getPosX() {
        return minX;
    }

    @Override
    public float getPosY() {
        return maxX;
    }

    /**
     * Tests the segment against the bounding box only, never the polygon, and serves as
     * crossesLine's prefilter. A segment whose two ends lie beyond the same side, inclusively, is
     * rejected at once.
     */
    public boolean intersectsSegment(float x1, float y1, float x2, float y2) {
        float bLeft = minX, bTop = minY, bRight = maxX, bBottom = maxY;
        if ((x1 <= bLeft && x2 <= bLeft) ||
                (y1 <= bTop && y2 <= bTop) ||
                (x1 >= bRight && x2 >= bRight) ||
                (y1 >= bBottom && y2 >= bBottom)) return false;

        // The infinite line through the segment is cut against each side. Example: box 0..10 by
        // 0..10 and segment (-5,5) to (15,5) give m = 0 and y = 5 at the left side, which is
        // inside, so the result is true.
        float m = (y2 - y1) / (x2 - x1);

        // For a vertical segment m is infinite, so both side tests fail and the top and bottom
        // tests reduce to x = x1; for a horizontal one the top and bottom tests fail in the same
        // way.
        float y = m * (bLeft - x1) + y1;
        if (y > bTop && y < bBottom) return true;

        y = m * (bRight - x1) + y1;
        if (y > bTop && y < bBottom) return true;

        float x = (bTop - y1) / m + x1;
        if (x > bLeft && x < bRight) return true;

        x = (bBottom - y1) / m + x1;
        if (x > bLeft && x < bRight) return true;

        return false;
    }

    @Override
    public float getPosZ() {
        return minY;
    }

    /**
     * Strict inequalities: a maxX of 10 against an other.minX of 10 counts as no overlap.
     */
    public final boolean overlapsCollider(Collider other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY;
    }


    // Carries the player along with this collider's movement, rotated by the current rotation unless disabled.
    public final void snapPlayerToSurface(float oldX, float oldY) {
        if (attachedCollider != null) return;
        if (!canSnapToSlope) return;
        // Skips the snap when the collider's y moved by more than the player's snapThreshold since
        // the last position.
        if (position2[1] - oldY > GameplayScreen.player.snapThreshold) return;
        // The player moves by the same delta as the collider; half the display height is added so
        // that the player's centre, not its edge, is the point rotated about the collider's new
        // position, and that half height is taken off again afterwards.
        float playerNewX = GameplayScreen.player.position.posX + (position2[0] - oldX);
        float playerNewY = GameplayScreen.player.position.posY + (position2[1] - oldY) + (GameplayScreen.player.display.getHeight() / 2);
        float rotatedX = GeometryUtils.rotatedX(position2[0], position2[1], playerNewX, playerNewY, !dontRotatePlayer ? rotation : 0);
        float rotatedY = GeometryUtils.rotatedY(position2[0], position2[1], playerNewX, playerNewY, !dontRotatePlayer ? rotation : 0) - (GameplayScreen.player.display.getHeight() / 2);
        GameplayScreen.player.setPosition(rotatedX, rotatedY);
    }

    @Override
    public Vector3[] getPoints() {
        return vertices;
    }

    /**
     * Has an empty body, so moving a pipe collider with setPosition neither snaps nor otherwise
     * moves the player.
     */
    public final void onPipeMove(float oldX, float oldY) {
    }

    /**
     * Loops over vertices.length, so points needs at least that many entries; both arrays get
     * separate Vector3 objects, so rotating vertices leaves originalVertices unchanged.
     */
    public final void initVertices(float[][] points) {
        for (int i = 0; i < vertices.length; ++i) {

            vertices[i] = new Vector3(points[i][0], points[i][1]);
            originalVertices[i] = new Vector3(points[i][0], points[i][1]);
        }
    }

    /**
     * The argument y is compared with each edge's world x range, so this cuts the polygon along
     * the vertical line at that x and stores the world y of each crossing.
     */
    public float[] findIntersectionPoints(float y) {
        int size = vertices.length;
        // Slots that are not filled stay at Float.MAX_VALUE, which lets callers count the real
        // crossings; the array holds at most 8.
        float[] intersections = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        int intCount = 0;

        for (int i = 0; i < size && intCount < 8; i++) {
            Vector3 p1 = vertices[i];
            Vector3 p2 = vertices[(i + 1) % vertices.length];

            // Strict tests skip vertical edges and edges that end exactly on the line, which also
            // keeps slope finite. Example: edge (0,0) to (10,20) with position2 (100,50) and an
            // argument of 105 gives 2 * (105 - 0 - 100) + 0 + 50 = 60.
            if ((p1.posX + position2[0] < y && p2.posX + position2[0] > y) || (p1.posX + position2[0] > y && p2.posX + position2[0] < y)) {
                float slope = (p2.posY - p1.posY) / (p2.posX - p1.posX);
                intersections[intCount++] = slope * (y - p1.posX - position2[0]) + p1.posY + position2[1];
            }
        }
        // A count of 8 means the array is full and the loop has stopped, so any further crossings
        // are dropped.
        if (intCount == 8) {
            Logger.log(layerName + ": CANT FIND MORE THAN 8 INTERSECTION POINTS!!!!! " + y, (short) 2);
        }

        return intersections;
    }

    public float getPriority() {
        return priority;
    }

    /**
     * The strict bounds check comes first as a cheap rejection; points lying exactly on a bound
     * count as outside.
     */
    public boolean containsPoint(float x, float y) {
        if (x > minX && x < maxX
                && y > minY && y < maxY) {
            return GeometryUtils.pointInPolygon(x, y, vertices, position2[0], position2[1]);
        }
        return false;

    }

    /**
     * i advances inside the call; Java evaluates arguments left to right, so the first point uses
     * vertex i and the second uses vertex i+1, wrapping to 0 for the last edge. Two Vector3
     * objects are allocated for each edge.
     */
    public boolean linesIntersect(Vector3 p1, Vector3 p2) {
        for (int i = 0; i < vertices.length; ) {
            if (GeometryUtils.segmentsIntersect(p1, p2, new Vector3(vertices[i].posX + position2[0], vertices[i].posY + position2[1]), new Vector3(vertices[++i % vertices.length].posX + position2[0], vertices[i % vertices.length].posY + position2[1])))
                return true;
        }

        return false;
    }

    /**
     * Only segments that pass the bounding-box prefilter reach the exact edge test, and reaching
     * it overwrites edgeStartTmp and edgeEndTmp.
     */
    public boolean crossesLine(float x1, float y1, float x2, float y2) {
        if (intersectsSegment(x1, y1, x2, y2)) {
            edgeStartTmp.setXY(x1, y1);
            edgeEndTmp.setXY(x2, y2);
            return linesIntersect(edgeStartTmp, edgeEndTmp);
        }
        return false;
    }

    public boolean isPointInside(float x, float y) {
        return containsPoint(x, y);
    }

    /**
     * Takes an absolute angle: vertices are always rebuilt from originalVertices, so repeated
     * calls don't stack rounding error. An unchanged angle returns early, leaving bounds and child
     * points as they were.
     */
    public void setAngle(float newAngle) {
        if (newAngle == angle) {
            return;
        } else {
            GeometryUtils.rotatePoints(originalVertices, newAngle, vertices);
            angle = newAngle;
            rotSin = GeometryUtils.sinDegrees(newAngle);
            rotCos = GeometryUtils.cosDegrees(newAngle);
            // Each queued child point is rotated about position2 by the new angle exactly once,
            // because the list is cleared right after.
            for (int i = 0; i < childPoints.size(); i++) {
                Vector3 childPoint = childPoints.get(i);
                float rotatedX = GeometryUtils.affineX(position2[0], position2[1], childPoint.posX, childPoint.posY, rotSin, rotCos);
                float rotatedY = GeometryUtils.affineY(position2[0], position2[1], childPoint.posX, childPoint.posY, rotSin, rotCos);
                childPoint.posX = rotatedX;
                childPoint.posY = rotatedY;
            }
            childPoints.clear();
            // Needs at least one vertex; unlike recomputeBounds, this path does not re-register
            // the collider in the spatial grid.
            float newMinX = vertices[0].posX;
            float newMaxX = vertices[0].posX;
            float newMinY = vertices[0].posY;
            float newMaxY = vertices[0].posY;
            for (int i = 1; i < vertices.length; i++) {
                newMinX = Math.min(newMinX, vertices[i].posX);
                newMaxX = Math.max(newMaxX, vertices[i].posX);
                newMinY = Math.min(newMinY, vertices[i].posY);
                newMaxY = Math.max(newMaxY, vertices[i].posY);
            }
            this.minX = newMinX + position2[0];
            this.maxX = newMaxX + position2[0];
            this.minY = newMinY + position2[1];
            this.maxY = newMaxY + position2[1];
        }
    }

    /**
     * origin is rotated about the pivot into position2 while origin itself stays put, so delta
     * acts as an absolute angle from the origin, not an increment. The bounds are rebuilt at the
     * new position2 even when the angle is unchanged.
     */
    public void rotateAroundPivot(Vector3 pivot, float delta) {
        float newX = GeometryUtils.rotatedX(pivot.posX, pivot.posY, origin.posX, origin.posY, delta);
        float newY = GeometryUtils.rotatedY(pivot.posX, pivot.posY, origin.posX, origin.posY, delta);
        position2[0] = newX;
        position2[1] = newY;
        setAngle(delta);
        // Besides rebuilding the bounds, this re-inserts the collider into the spatial grid, which
        // setAngle does not do.
        recomputeBounds();
    }


    /**
     * A recognised colliderType value decides the flags; a missing or unknown value falls through
     * to matching on the layer name.
     */
    public final void applyColliderType() {
        String colliderType = properties.getOrDefault("colliderType", "");

        // A String switch uses exact, case-sensitive equals, while the layer-name fallback below
        // ignores case.
        switch (colliderType) {
            case "pipeCollider":
                pipeMode = 1;
                flags |= PIPE_FLAG;
                break;
            case "polyCollider":
                flags |= POLY_FLAG;
                break;
            case "deathCollider":
            case "shockDeathCollider":
                deadly = true;
                flags |= DEATH_FLAG;
                break;
            case "boulderCollider":
                flags |= BOULDER_FLAG;
                break;
            case "hurtCollider":
            case "shockHurtCollider":
                hurts = true;
                flags |= HURT_FLAG;
                // A damage value that is not an integer makes parseInt throw, which aborts the
                // constructor.
                int damage = Integer.parseInt(properties.getOrDefault("damage", "1"));
                break;
            case "hurtNoCollisionCollider":
            case "shockHurtNoCollisionCollider":
                hurtsNoCollision = true;
                flags |= HURT_NO_COLLISION_FLAG;
                int dmg2 = Integer.parseInt(properties.getOrDefault("damage", "1"));
                break;
            case "secretAreaCollider":
                float alpha = Float.parseFloat(properties.getOrDefault("setAlpha", "0.5"));
                GameEntity belongsTo = LevelManager.sceneEntities.get(properties.get("belongsTo"));
                break;
            case "switchActivatorCollider":
                break;
            case "crushCollider":
                break;

            default:
                // Fall back to the layer name when no known collider type is set
                if (GeometryUtils.containsIgnoreCase(layerName, "deathCollider")) {
                    deadly = true;
                    flags |= DEATH_FLAG;
                    boolean shock = GeometryUtils.containsIgnoreCase(layerName, "shock");
                } else if (GeometryUtils.containsIgnoreCase(layerName, "polyCollider")) {
                    flags |= POLY_FLAG;
                } else if (GeometryUtils.containsIgnoreCase(layerName, "hurtNoCollisionCollider")) {
                    hurtsNoCollision = true;
                    flags |= HURT_NO_COLLISION_FLAG;
                    int damage3 = Integer.parseInt(properties.getOrDefault("damage", "1"));
                    boolean shock2 = GeometryUtils.containsIgnoreCase(layerName, "shock");
                } else if (GeometryUtils.containsIgnoreCase(layerName, "hurtCollider")) {
                    hurts = true;
                    flags |= HURT_FLAG;
                    int damage2 = Integer.parseInt(properties.getOrDefault("damage", "1"));
                    boolean shock = GeometryUtils.containsIgnoreCase(layerName, "shock");
                } else if (GeometryUtils.containsIgnoreCase(layerName, "boulderCollider")) {
                    flags |= BOULDER_FLAG;
                } else if (GeometryUtils.containsIgnoreCase(layerName, "RI_PIPE")) {
                    pipeMode = 1;
                    flags |= PIPE_FLAG;
                }
                break;
        }
    }

    /**
     * Only the presence of a key counts, so dontRotatePlayer=false still sets dontRotatePlayer to
     * true.
     */
    public final void readBooleanProperties() {
        boolean ignoreTopAndSideCollision = properties.containsKey("ignoreTopAndSideCollision");
        boolean ignoreTopCollision = properties.containsKey("ignoreTopCollision");
        boolean skippable = properties.containsKey("skippable");
        boolean dontSpawn = properties.containsKey("dontSpawn");
        boolean dontSlide = properties.containsKey("dontSlide");
        boolean allowSlide = properties.containsKey("allowSlide");
        dontRotatePlayer = properties.containsKey("dontRotatePlayer");
        boolean collideFish = properties.containsKey("collideFish");
        boolean slope = properties.containsKey("slope");
    }

    /**
     * Vertices are relative to position2, so they need no update; only the world-space values
     * (origin, bounds and child points) are shifted by the offset. The spatial grid is not updated
     * here, and moveTo follows up with recomputeBounds.
     */
    public void setPosition(float x, float y) {
        float oldX = position2[0];
        float oldY = position2[1];
        position2[0] = x;
        position2[1] = y;
        float offsetX = position2[0] - oldX;
        float offsetY = position2[1] - oldY;
        origin.posY += offsetY;
        origin.posX += offsetX;
        this.minX += offsetX;
        this.maxX += offsetX;
        this.minY += offsetY;
        this.maxY += offsetY;
        for (int i = 0; i < childPoints.size(); i++) {
            Vector3 child = childPoints.get(i);

            child.posX += offsetX;
            child.posY += offsetY;

        }

        if (pipeMode != 1) {
            snapPlayerToSurface(oldX, oldY);
        } else {
            onPipeMove(oldX, oldY);
        }
    }

    public void setPriority(float priority) {
        this.priority = priority;
    }

    /**
     * restrictX and restrictY set the same RESTRICT_FLAG bit. A priority that is not numeric makes
     * parseFloat throw.
     */
    public final void readIgnoreFlags() {

        if (properties.containsKey("ignoreEnemy")) {
            ignoresEnemy = true;
            flags |= ENEMY_IGNORE_FLAG;
        }
        if (properties.containsKey("ignorePlayer")) {
            ignoresPlayer = true;
            flags |= PLAYER_IGNORE_FLAG;
        }
        if (properties.containsKey("ignorePet")) {
            flags |= PET_IGNORE_FLAG;
        }
        if (properties.containsKey("ignoreBullets")) {
            ignoresBullets = true;
            flags |= BULLET_IGNORE_FLAG;
        }
        if (properties.containsKey("ignoreShadow")) {
            flags |= SHADOW_IGNORE_FLAG;
        }
        if (properties.containsKey("ignoreEnemySide")) {
            flags |= ENEMY_SIDE_IGNORE_FLAG;
        }
        if (properties.containsKey("ignoreEnemyBullets")) {
            flags |= ENEMY_BULLET_IGNORE_FLAG;
        }
        if (properties.containsKey("restrictX")) {
            flags |= RESTRICT_FLAG;
        }
        if (properties.containsKey("restrictY")) {
            flags |= RESTRICT_FLAG;
        }
        this.setPriority(Float.parseFloat(properties.getOrDefault("priority", "0")));
    }

    /**
     * Stores the point that GeometryUtils.affineX and affineY produce from position2 and the given
     * sin and cos, writing it into both arrays so that later setAngle calls rotate from it. The
     * bounds and grid entry are then rebuilt.
     */
    @Override
    public void setVertex(int i, float x, float y, float rotSin, float rotCos) {
        vertices[i].posX = (GeometryUtils.affineX(position2[0], position2[1], x, y, rotSin, rotCos));
        vertices[i].posY = (GeometryUtils.affineY(position2[0], position2[1], x, y, rotSin, rotCos));
        originalVertices[i].posX = vertices[i].posX;
        originalVertices[i].posY = vertices[i].posY;
        recomputeBounds();
    }

    /**
     * Matching ignores case, so "QUICKSAND" selects quicksand; an empty or unknown type changes
     * nothing. Number values that don't parse make parseFloat throw.
     */
    public final void applyTerrainType() {
        String terrainType = properties.getOrDefault("terrainType", "");

        if ("sliding".equalsIgnoreCase(terrainType)) {
            Logger.info("terrain type " + "sliding");
            slideSpeed = Float.parseFloat(properties.getOrDefault("slideSpeed", "6"));
            float climbSpeed = Float.parseFloat(properties.getOrDefault("climbSpeed", "1"));
            float slideAngle = Float.parseFloat(properties.getOrDefault("slidingAngle", "0"));


        } else if ("vines".equalsIgnoreCase(terrainType)) {
            Logger.info("terrain type " + "vines");
            boolean autoMove = Boolean.parseBoolean(properties.getOrDefault("autoMove", "false"));
            float autoMoveSpeed = Float.parseFloat(properties.getOrDefault("autoMoveSpeed", "-15"));
            // Vines colliders also ignore enemies, so they draw in the ignoresEnemy colour in
            // debug mode.
            flags |= VINES_FLAG | ENEMY_IGNORE_FLAG;
            ignoresEnemy = true;
        } else if ("iceSlip".equalsIgnoreCase(terrainType)) {
            Logger.info("terrain type " + "Slippery ice");
            float slipSpeed = Float.parseFloat(properties.getOrDefault("iceSlipSpeed", "0.03"));

        } else if ("quickSand".equalsIgnoreCase(terrainType)) {
            Logger.info("terrain type " + "QuickSand");
            float sinkSpeed = Float.parseFloat(properties.getOrDefault("velocityY", "2"));

            flags |= QUICKSAND_FLAG;
        }
    }

    /**
     * Requires at least one vertex. The else-if is sufficient because min and max both start at
     * vertex 0, so no vertex can lower the minimum and raise the maximum in the same step.
     */
    // Keeps drawOffset, where the debug view marks the child points, at the collider's position.
    public void updateChildPoints() {
        drawOffset.posX = position2[0];
        drawOffset.posY = position2[1];
    }

    public void recomputeBounds() {
        // Example: vertices (0,0), (4,-2) and (1,3) with position2 at (10,20) give a minX of 10,
        // maxX 14, minY 18 and maxY 23.
        minX = vertices[0].posX;
        maxX = vertices[0].posX;
        minY = vertices[0].posY;
        maxY = vertices[0].posY;

        for (int i = 0, n = vertices.length; i < n; i++) {
            if (minX > vertices[i].posX)
                minX = vertices[i].posX;
            else if (maxX < vertices[i].posX)
                maxX = vertices[i].posX;

            if (minY > vertices[i].posY)
                minY = vertices[i].posY;
            else if (maxY < vertices[i].posY)
                maxY = vertices[i].posY;
        }
        minX += position2[0];
        maxX += position2[0];
        minY += position2[1];
        maxY += position2[1];
        // Re-registers the collider in the spatial grid on every bounds rebuild, but only once a
        // LevelManager instance exists.
        if (LevelManager.getInstance() != null)
            LevelManager.getInstance().spatialGrid.insertEntity(this);
    }

    public void moveTo(float x, float y) {
        // Runs in this order: setPosition moves the state and may snap the player,
        // updateChildPoints moves drawOffset, and recomputeBounds replaces the shifted bounds with
        // ones taken from the vertices and registers them.
        setPosition(x, y);
        updateChildPoints();
        recomputeBounds();
    }

    public void rotateTo(float delta) {
        // The value is an absolute angle passed straight to setAngle, not an increment.
        setAngle(delta);
    }

    public void followCarrier() {
        if (carrier != null) {
            // setPosition moves origin along with the carrier first; rotateAroundPivot then sets
            // position2 to that origin rotated about the carrier's position by its rotation.
            setPosition(carrier.position.posX, carrier.position.posY);
            rotateAroundPivot(carrier.position, carrier.rotation);
        }
    }

    @Override
    public String toString() {
        return layerName;
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 cam) {
        // The outline colour comes from the first true test in this order: ignoresEnemy,
        // ignoresPlayer, deadly, ignoresBullets, a nonzero slideSpeed, hurts, hurtsNoCollision,
        // then the default. Vertices are relative, so they are drawn offset by position2 minus the
        // camera.
        if (Logger.debugMode) {
            if (ignoresEnemy) {
                Texture.drawPolylineHints(batch, vertices, 2, vertices.length, 0, 255, 0, 255, (position2[0] - cam.posX), (position2[1] - cam.posY), true);
            } else if (ignoresPlayer) {
                Texture.drawPolylineHints(batch, vertices, 2, vertices.length, 0, 0, 255, 255, (position2[0] - cam.posX), (position2[1] - cam.posY), true);

            } else if (deadly) {
                Texture.drawPolylineHints(batch, vertices, 2, vertices.length, 0, 0, 0, 255, (position2[0] - cam.posX), (position2[1] - cam.posY), true);

            } else if (ignoresBullets) {
                Texture.drawPolylineHints(batch, vertices, 2, vertices.length, 0, 100, 100, 255, (position2[0] - cam.posX), (position2[1] - cam.posY), true);
            } else if (slideSpeed != 0) {
                Texture.drawPolylineHints(batch, vertices, 2, vertices.length, 255, 255, 0, 255, (position2[0] - cam.posX), (position2[1] - cam.posY), true);
            } else if (hurts) {
                Texture.drawPolylineHints(batch, vertices, 2, vertices.length, 250, 24, 150, 255, (position2[0] - cam.posX), (position2[1] - cam.posY), true);
            } else if (hurtsNoCollision) {
                Texture.drawPolylineHints(batch, vertices, 2, vertices.length, 250, 70, 160, 255, (position2[0] - cam.posX), (position2[1] - cam.posY), true);
            } else {
                Texture.drawPolylineHints(batch, vertices, 2, vertices.length, 255, 0, 0, 255, (position2[0] - cam.posX), (position2[1] - cam.posY), true);
            }


            Texture.drawMarkerOffset(batch, origin.posX, origin.posY, cam);

        }
        if (Logger.showSideWarnings && hasTooManySides) {
            Texture.drawTextColored(batch, "This Collider has too many sides", position2[0] - cam.posX, position2[1] - cam.posY + 30, 255, 0, 0, 255);

        }
        // Draws one marker for each child point, each placed at drawOffset relative to the camera.
        for (int i = 0; i < childPoints.size(); i++) {
            Vector3 child = childPoints.get(i);

            Texture.drawMarker(batch, drawOffset.posX - cam.posX, (drawOffset.posY - cam.posY));
        }

    }


}
