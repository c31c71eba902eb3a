/*
 * Box shape whose bounds come from two corner points stored relative to the body's position,
 * instead of from the actor's size and scale. The inherited rectangle tests apply because the
 * BoxShape constructor marks it as a box.
 */
package app.ui.group;

import app.game.PhysicsActor2;
import app.game.Vector3;

public class PolygonShape2 extends BoxShape {

    public float[] points;
    public PolygonShape2(PhysicsActor2 body) {
        super(body);
        polygonShape = this;
        // When objectData is null, points stays unset and setPoints must be called before
        // updateBounds reads it.
        if(body.objectData != null)
            setPoints(body.objectData.bounds);
    }

    public void setPoints(float[] points2) {
        points = new float[points2.length];
        System.arraycopy(points2, 0, points, 0, points.length);
        // keep the lower x and y in the first corner, the higher in the second
        if (points[2] < points[0]) {
            float t = points[0];
            points[0] = points[2];
            points[2] = t;
        }
        if (points[1] > points[3]) {
            float t = points[1];
            points[1] = points[3];
            points[3] = t;
        }
    }
    @Override
    public void updateBounds() {

        final Vector3 bodyPos = body.position;
        // The scale fields are not used here; only the shrink offsets adjust the box.
        maxX = (int) (bodyPos.posX + points[2]);
        minX = (int) (bodyPos.posX + points[0]);

        maxY = (int) (bodyPos.posY + points[3]);
        minY = (int) (bodyPos.posY + points[1]);

        shrink(offsetX, offsetY);
    }

}
