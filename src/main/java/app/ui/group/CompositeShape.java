package app.ui.group;

import app.data.Texture;
import app.editor.Logger;
import app.game.GeometryUtils;
import app.game.Vector3;
import c.d.a.m;
import c.d.a.o;

/**
 * A shape built on polygon and placed by transform. All bounds come from the polygon.
 */
public class CompositeShape extends Shape2 {

    public o polygon;
    public m transform;


    public CompositeShape(m transform) {
        shapeId = shapeCounter++;
        polygon = new o();
        this.transform = transform;
        geometryShape = this;
        // Bounds are computed here so the getters are valid right after construction.
        updateBounds();
    }

    @Override
    public float getMaxY() {
        return polygon.h();
    }

    @Override
    public float getHeight() {
        return polygon.f();
    }

    @Override
    public float getMinX() {
        return polygon.i();
    }

    @Override
    public float getMaxX() {
        return polygon.g();
    }

    @Override
    public float getMinY() {
        return polygon.j();
    }

    @Override
    public float getWidth() {
        return polygon.l();
    }

    /**
     * These scratch vectors are reused by every overlaps call on this instance instead of
     * allocating.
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
            if(!polygon.c(((CompositeShape)o).polygon))
                return false;
            // The edge test below runs only when the quick check above passes.
            c.c.a.x.a_2 blockPolygons = o.geometryShape.polygon.k();
            c.c.a.x.a_2 platfromPhysicsArr = polygon.k();

            // check every edge of this shape against every edge of the other
            for (int r = 0; r < platfromPhysicsArr.c_4; r++) {
                float[] platformPhysics = ((c.c.a.x.f_2) platfromPhysicsArr.get(r)).a;
                int platformPhysicsSize = ((c.c.a.x.f_2) platfromPhysicsArr.get(r)).b;
                for (int k = 0; k < blockPolygons.c_4; k++) {

                    float[] blockPoly = ((c.c.a.x.f_2) blockPolygons.get(k)).a;
                    // Vertices are stored flat as x,y pairs. The outer polygon uses the entry
                    // count b, not the array length.
                    for (int i = 0; i < platformPhysicsSize; i += 2) {

                        pointA.posX = platformPhysics[i];
                        pointA.posY = platformPhysics[i + 1];
                        // The modulo wraps the last vertex back to the first. With size 8 and i=6,
                        // the indices are (6+2)%8=0 and (6+3)%8=1.
                        pointB.posX = platformPhysics[((i +1) + 1) % platformPhysicsSize];
                        pointB.posY = platformPhysics[(i + 1 + 2) % platformPhysicsSize];


                        // The other polygon's edges wrap the same way over its whole array.
                        for (int j = 0; j < blockPoly.length; j += 2) {
                            pointC.posX = blockPoly[j];
                            pointC.posY = blockPoly[j + 1];
                            pointD.posX = blockPoly[(j + 1 + 1) % blockPoly.length];
                            pointD.posY = blockPoly[(j + 1 + 2) % blockPoly.length];
                            // The first crossing edge is enough to report an overlap.
                            if (GeometryUtils.segmentsIntersect(pointA, pointB, pointC, pointD)) {
                                return true;
                            }
                        }

                    }

                }
            }


            // Other Direction check: vertices of the other shape inside this one
            for (int r = 0; r < blockPolygons.c_4; r++) {
                // This is needed because a shape lying wholly inside another crosses none of its
                // edges.
                float[] block = ((c.c.a.x.f_2) blockPolygons.get(r)).a;
                for (int i = 0; i < block.length; i+=2) {
                    if(containsPoint(block[i], block[i+1]))
                        return true;
                }
            }

            // No edges cross and no vertex is contained.
            return false;

        } else if (o.boxShape != null) {

            final BoxShape box = o.boxShape;
            // This rejects the box when it lies outside the polygon's extent. The comparisons are
            // strict, so a box that only touches the extent goes on to the edge tests.
            if (box.minX > polygon.g() || box.maxX < polygon.i()
                    || box.minY > polygon.h() || box.maxY < polygon.j()) {
                return false;
            }


            c.c.a.x.a_2 platfromPhysicsArr = polygon.k();

            // check every polygon edge against the four sides of the box
            for (int r = 0; r < platfromPhysicsArr.c_4; r++) {
                float[] platformPhysics = ((c.c.a.x.f_2) platfromPhysicsArr.get(r)).a;
                int platformPhysicsSize = ((c.c.a.x.f_2) platfromPhysicsArr.get(r)).b;

                for (int i = 0; i < platformPhysicsSize; i += 2) {

                    pointA.posX = platformPhysics[i];
                    pointA.posY = platformPhysics[i + 1];
                    // The wrap works the same way as in the polygon-polygon test.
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
                // A corner inside the polygon covers a box lying wholly inside it, where no edge
                // crosses.
                return true;
            } else if (containsPoint(box.minX, box.minY)) {
                return true;
            } else if (containsPoint(box.maxX, box.maxY)) {
                return true;
            } else if (containsPoint(box.maxX, box.minY)) {
                return true;
            } else {
                // Other Direction check: polygon vertices inside the box
                for (int k = 0; k < platfromPhysicsArr.c_4; k++) {
                    float[] platformPhysics = ((c.c.a.x.f_2) platfromPhysicsArr.get(k)).a;
                    int platformPhysicsSize = ((c.c.a.x.f_2) platfromPhysicsArr.get(k)).b;
                    // Stopping at size - 1 still visits every pair, because i is even.
                    for (int i = 0; i < platformPhysicsSize - 1; i += 2) {
                        if (box.containsPoint(pointA.posX = platformPhysics[i], pointA.posY = platformPhysics[i + 1]))
                            return true;
                    }
                }
            }
        } else if (o.edgeShape != null) {
            // The other shape handles the test against this polygon.
            return o.overlaps(this);
        } else if (o.otherShape != null) {
            return o.overlaps(this);
        }
        return false;
    }



    /**
     * Returns the name of the region at the point, or "" when the point is outside or no region is
     * found.
     */
    public String getNameAt(float x, float y) {
        if (polygon.b(x, y)) {
            c.d.a.y.b_2 region = polygon.d(x, y);
            if (region != null)
                return region.c();
        }
        return "";
    }

    public boolean containsPoint(float x, float y) {
        // Both checks must pass, matching the lookup in getNameAt.
        return polygon.b(x, y) && polygon.d(x, y) != null;
    }


    @Override
    public void updateBounds() {
        // This must be called after the transform changes, or the bounds and edge data stay stale.
        polygon.m(transform, true);
    }


    @Override
    public void draw(c.c.a.s.r.d_2 spriteBatch, Vector3 worldOffset) {

        if (Logger.debug) {
            c.c.a.x.a_2 r = polygon.k();
            for (int i = 0; i < r.c_4; i++) {
                c.c.a.x.f_2 s = (c.c.a.x.f_2) r.get(i);
                float[] vertices = s.a;
                // b counts floats, so halving it gives the vertex count: b 8 means 4 vertices.
                int size =  s.b / 2;

                Texture.drawLines(spriteBatch, vertices, 3,
                        size,
                        (int)(layerColor.a * 255),
                        (int)(layerColor.b * 255),
                        (int)(layerColor.c_4 * 255),
                        (int)(layerColor.d * 255),
                        -worldOffset.posX, -worldOffset.posY);
            }
        }
    }
}
