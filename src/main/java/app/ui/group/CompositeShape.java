/*
 * Collision shape built from the bounding-box attachments of a Spine Skeleton, held in a
 * SkeletonBounds. updateBounds refreshes the polygons and their axis-aligned box from the
 * skeleton's current pose, and the constructor calls it so bounds exist right away. overlaps
 * rejects on axis-aligned boxes first, then tests polygon edges against the other shape's edges or
 * box sides, then point containment for a shape lying wholly inside the other. Edge and group
 * shapes are asked to run the test against this one instead.
 */
package app.ui.group;

import app.data.Texture;
import app.editor.Logger;
import app.game.GeometryUtils;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.attachments.Attachment;

public class CompositeShape extends Shape2 {

    /**
     * Recomputed only by updateBounds; every getter and test reads it as of the last update.
     */
    public SkeletonBounds polygon;
    public Skeleton transform;


    public CompositeShape(Skeleton transform) {
        shapeId = shapeCounter++;
        polygon = new SkeletonBounds();
        this.transform = transform;
        geometryShape = this;
        updateBounds();
    }

    @Override
    public float getMaxY() {
        // The getters return the SkeletonBounds axis-aligned box as floats, unlike BoxShape's int
        // fields.
        return polygon.getMaxY();
    }

    @Override
    public float getHeight() {
        return polygon.getHeight();
    }

    @Override
    public float getMinX() {
        return polygon.getMinX();
    }

    @Override
    public float getMaxX() {
        return polygon.getMaxX();
    }

    @Override
    public float getMinY() {
        return polygon.getMinY();
    }

    @Override
    public float getWidth() {
        return polygon.getWidth();
    }

    /**
     * Scratch points reused by overlaps so it allocates nothing per call; each is set before it is
     * read, so leftover values do not matter.
     */
    public Vector3 pointA = new Vector3();
    public Vector3 pointB = new Vector3();
    public Vector3 pointC = new Vector3();
    public Vector3 pointD = new Vector3();

    @Override
    public boolean overlaps(Shape2 o) {

        //polgon shape
        if (o.geometryShape != null) {

            //occupancy
            if(!polygon.aabbIntersectsSkeleton(((CompositeShape)o).polygon))
                return false;
            // getPolygons holds one FloatArray of x, y pairs per bounding-box attachment.
            Array<FloatArray> blockPolygons = o.geometryShape.polygon.getPolygons();
            Array<FloatArray> platfromPhysicsArr = polygon.getPolygons();

            // check every edge of this shape against every edge of the other
            for (int r = 0; r < platfromPhysicsArr.size; r++) {
                // items can be longer than the filled entries, so the loops bound by size instead.
                float[] platformPhysics = platfromPhysicsArr.get(r).items;
                int platformPhysicsSize = platfromPhysicsArr.get(r).size;
                for (int k = 0; k < blockPolygons.size; k++) {

                    float[] blockPoly = blockPolygons.get(k).items;
                    int blockPolySize = blockPolygons.get(k).size;
                    for (int i = 0; i < platformPhysicsSize; i += 2) {

                        pointA.posX = platformPhysics[i];
                        pointA.posY = platformPhysics[i + 1];
                        // The edge runs from vertex i to the next vertex, wrapping at the end:
                        // with size 8 and i 6, pointB reads entries 8 % 8 = 0 and 9 % 8 = 1, the
                        // first vertex.
                        pointB.posX = platformPhysics[((i +1) + 1) % platformPhysicsSize];
                        pointB.posY = platformPhysics[(i + 1 + 2) % platformPhysicsSize];


                        // The other polygon's edges wrap the same way over its filled entries.
                        for (int j = 0; j < blockPolySize; j += 2) {
                            pointC.posX = blockPoly[j];
                            pointC.posY = blockPoly[j + 1];
                            pointD.posX = blockPoly[(j + 1 + 1) % blockPolySize];
                            pointD.posY = blockPoly[(j + 1 + 2) % blockPolySize];
                            // The first crossing edge pair is enough to report overlap.
                            if (GeometryUtils.segmentsIntersect(pointA, pointB, pointC, pointD)) {
                                return true;
                            }
                        }

                    }

                }
            }


            // Other Direction check: vertices of the other shape inside this one
            for (int r = 0; r < blockPolygons.size; r++) {
                float[] block = blockPolygons.get(r).items;
                for (int i = 0; i < blockPolygons.get(r).size; i+=2) {
                    if(containsPoint(block[i], block[i+1]))
                        return true;
                }
            }

            return false;

        } else if (o.boxShape != null) {

            final BoxShape box = o.boxShape;
            // Quick reject on the polygon's axis-aligned box against the box fields; touching
            // edges pass on to the exact tests.
            if (box.minX > polygon.getMaxX() || box.maxX < polygon.getMinX()
                    || box.minY > polygon.getMaxY() || box.maxY < polygon.getMinY()) {
                return false;
            }


            Array<FloatArray> platfromPhysicsArr = polygon.getPolygons();

            // check every polygon edge against the four sides of the box
            for (int r = 0; r < platfromPhysicsArr.size; r++) {
                float[] platformPhysics = platfromPhysicsArr.get(r).items;
                int platformPhysicsSize = platfromPhysicsArr.get(r).size;

                for (int i = 0; i < platformPhysicsSize; i += 2) {

                    pointA.posX = platformPhysics[i];
                    pointA.posY = platformPhysics[i + 1];
                    // Same wrap as the polygon branch, closing the polygon from its last vertex
                    // back to the first.
                    pointB.posX = platformPhysics[((i + 1) + 1) % platformPhysicsSize];
                    pointB.posY = platformPhysics[((i + 1) + 2) % platformPhysicsSize];

                    // First , check if platform intersects left part of block
                    pointC.posX = box.minX;
                    pointC.posY = box.minY;

                    pointD.posX = box.minX;
                    pointD.posY = box.maxY;

                    if (GeometryUtils.segmentsIntersect(pointA, pointB, pointC, pointD)) {
                        return true;
                    }
                    // Second, check if platform intersects right part of block
                    pointC.posX = box.maxX ;
                    pointC.posY = box.minY ;

                    pointD.posX = box.maxX ;
                    pointD.posY = box.maxY ;

                    if (GeometryUtils.segmentsIntersect(pointA, pointB, pointC, pointD)) {
                        return true;
                    }
                    // Third, check if platform intersects bottom part of block
                    pointC.posX = box.minX ;
                    pointC.posY = box.minY ;

                    pointD.posX = box.maxX ;
                    pointD.posY = box.minY ;

                    if (GeometryUtils.segmentsIntersect(pointA, pointB, pointC, pointD)) {
                        return true;
                    }
                    // Fourth, check if platform intersects top part of block

                    pointC.posX = box.minX ;
                    pointC.posY = box.maxY ;

                    pointD.posX = box.maxX ;
                    pointD.posY = box.maxY ;

                    if (GeometryUtils.segmentsIntersect(pointA, pointB, pointC, pointD)) {
                        return true;
                    }
                }
            }

            // Return if Corners Completely Inside PolygonShape
            if (containsPoint(box.minX, box.maxY)) {
                return true;
            } else if (containsPoint(box.minX, box.minY)) {
                return true;
            } else if (containsPoint(box.maxX, box.maxY)) {
                return true;
            } else if (containsPoint(box.maxX, box.minY)) {
                return true;
            } else {
                // Other Direction check: polygon vertices inside the box
                for (int k = 0; k < platfromPhysicsArr.size; k++) {
                    float[] platformPhysics = platfromPhysicsArr.get(k).items;
                    int platformPhysicsSize = platfromPhysicsArr.get(k).size;
                    for (int i = 0; i < platformPhysicsSize - 1; i += 2) {
                        // BoxShape.containsPoint is strict, so a vertex lying on a box side does
                        // not count; the assignments to pointA only pass the values through.
                        if (box.containsPoint(pointA.posX = platformPhysics[i], pointA.posY = platformPhysics[i + 1]))
                            return true;
                    }
                }
            }
        } else if (o.edgeShape != null) {
            // Edge and group shapes do the test from their side, with this shape as the argument.
            return o.overlaps(this);
        } else if (o.otherShape != null) {
            return o.overlaps(this);
        }
        // Also reached by the box branch when none of its tests succeed, and when o has no type
        // reference set.
        return false;
    }



    public String getNameAt(float x, float y) {
        // The cheap axis-aligned check runs before the per-polygon test.
        if (polygon.aabbContainsPoint(x, y)) {
            // Spine returns the first bounding-box attachment whose polygon holds the point, or
            // null.
            Attachment region = polygon.containsPoint(x, y);
            if (region != null)
                return region.getName();
        }
        // An empty string means no attachment contains the point.
        return "";
    }

    public boolean containsPoint(float x, float y) {
        return polygon.aabbContainsPoint(x, y) && polygon.containsPoint(x, y) != null;
    }


    @Override
    public void updateBounds() {
        // The true argument also refreshes the axis-aligned box that the getters and the quick
        // rejects read.
        polygon.update(transform, true);
    }


    @Override
    public void draw(PolygonSpriteBatch spriteBatch, Vector3 worldOffset) {

        if (Logger.debug) {
            Array<FloatArray> r = polygon.getPolygons();
            for (int i = 0; i < r.size; i++) {
                FloatArray s = r.get(i);
                float[] vertices = s.items;
                // Vertex count, since the array holds x, y pairs.
                int size =  s.size / 2;

                Texture.drawLines(spriteBatch, vertices, 3,
                        size,
                        (int)(layerColor.r * 255),
                        (int)(layerColor.g * 255),
                        (int)(layerColor.b * 255),
                        (int)(layerColor.a * 255),
                        -worldOffset.posX, -worldOffset.posY);
            }
        }
    }
}
