/*
 * Simulates and draws a liquid surface (water, lava or sand) across the object's bounds as a row
 * of points spaced 20 units apart that move only vertically. Each update pulls every point toward
 * its rest height with a damped spring, spreads velocity to neighbours, pushes waves in at both
 * ends on a timer, and can move one Box2D body per point to follow it; applySplash lets another
 * actor kick the nearest point. draw fills a textured quad from each pair of visible neighbouring
 * points down to the bottom edge, or one flat quad when the surface lies above the painted area,
 * where physics is skipped too. The fields x, y, z and bottomY hold the left, right, top and
 * bottom edges.
 */
package app.effects;

import app.data.SafeMap;
import app.data.Texture;
import app.game.Bounds;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.game.WorldLoader;
import app.menu.levelselect.GameplayScreen;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.physics.box2d.Body;

import java.io.IOException;

public class WaterSurface extends PhysicsActor2 {
    private int frameCount; // keeps count of the number of frames
    /**
     * When frameCount reaches this value it goes back to 0, but only for lava; other modes never
     * reset it.
     */
    private int cycleLength = 3;

    /**
     * Extra drop below each point used when placing and moving the particle bodies.
     */
    private float depth = 10;

    // tension and dispersion
    private static final float tension = 0.025f;
    /**
     * Weight of velocity in the spring force, so waves lose energy over time.
     */
    private static final float dispersion = 0.03f;
    /**
     * Share of a height difference added to each neighbour's velocity per spreading pass.
     */
    private static final float spread = .1f;

    private int pointCount; // the number of points in the surface
    private Vector3[] points; // the points in the surface
    private float[] velocities, leftDeltas, rightDeltas; // the physics info for the points
    private Vector3 origin, endPoint;
    private Body[] bodies;
    private Texture surfaceTexture;
    /**
     * Opacity on a 0 to 255 scale for the quads: 100 unless applyLevelProperties marks the surface
     * hot, then 255.
     */
    int alpha = 100;
    /**
     * Scratch buffer for one quad: four vertices of five floats each, namely x, y, packed colour,
     * u and v.
     */
    private float[] quadVertices = new float[20];
    private int width;
    private boolean hot;
    /**
     * index is loop state kept as a field because drawWaveSegment reads the index set by
     * renderSurface's loop.
     */
    private int pass, firstVisible, lastVisible, index;
    private boolean applyPhysics;
    private static final int spacing = 20;
    private int tickCounter;
    // The surface type: 0 water, 1 lava, 2 sand (see parseWaterType).
    private int mode;
    private boolean disposing = false;

    @Override
    public void dispose() {
        if (disposing)
            return;
        disposing = true;
        super.dispose();
        if (surfaceTexture != null)
            surfaceTexture.dispose();
        surfaceTexture = null;
        points = null;
        bodies = null;
        velocities = null;
        leftDeltas = null;
        rightDeltas = null;
        origin = null;
        endPoint = null;
        disposing = false;
    }

    public boolean isSolid() {
        return false;
    }

    @Override
    public void onPositionChanged(float px, float py) {
        super.onPositionChanged(px, py);
        // Re-registers the entity so LevelManager's lookup matches the new position.
        LevelManager.getInstance().reinsertEntity(this);
    }

    public void translate(float offsetX, float offsetY) {
        // The offsets are ignored; edges and points are rebuilt from the current position, which
        // also flattens any waves.
        resetPoints();
    }

    @Override
    public boolean intersects(Bounds rect) {
        boolean intersects = false;
        // Here y is the right edge and z the top, so this checks horizontal and vertical overlap
        // of the edges with rect.
        if (x < rect.maxX && y > rect.minX && z < rect.maxY && bottomY > rect.minY)
            intersects = true;
        // z is overwritten with the display's minimum y after the test, so this query changes the
        // edge fields.
        z = display.getMinY();
        return intersects;
    }

    @Override
    public void setup() {
    }

    public WaterSurface(LevelObjectData e) {
        super(503, e);
        setupWater();
    }

    public static void initTriangleIndices() {
        // Triangles 0-1-3 and 3-1-2 cover a quad whose vertices run top-left, top-right,
        // bottom-right, bottom-left.
        triangleIndices = new short[]{0, 1, 3, 3, 1, 2};
    }

    public void setupWater() {
        // The texture type is switched and restored straight after, so the setting covers only
        // these loads.
        Texture.setType(Texture.AtlasType.NONE);
        // Must run before the texture choice, since it sets hot and mode.
        applyLevelProperties(objectData.attributes);
        if (hot || mode == 1) {
            surfaceTexture = new Texture("lava_texture");
            surfaceTexture.setWrap(1, 0);
        } else {
            if (mode == 2) {
                surfaceTexture = new Texture("sand_texture");
                surfaceTexture.setWrap(1, 0);
            } else {
                surfaceTexture = new Texture("waterLevelFront");
                surfaceTexture.setWrap(1, 0);
            }
        }
        Texture.restoreType();
        // The display must exist before buildPoints, which calls display.update.
        display = new PolygonShape2(this);
        display.setLayerName("layerWater");
        buildPoints();
    }

    private void buildPoints() {
        x = position.posX + objectData.bounds[0];
        z = position.posY + objectData.bounds[1];
        y = position.posX + objectData.bounds[2];
        bottomY = position.posY + objectData.bounds[3];

        origin = new Vector3(x, z);
        endPoint = new Vector3(y, z);
        width = (int) Math.abs(y - x);

        // For example a 400-unit span gives 21 points at offsets 0 to 400, and a 410-unit span
        // also gives 21, the last one 10 short of the right edge; a span under 20 gives a single
        // point.
        pointCount = (width / spacing) + 1;

        points = new Vector3[pointCount];
        velocities = new float[pointCount];
        leftDeltas = new float[pointCount];
        rightDeltas = new float[pointCount];
        float[] test = new float[pointCount];
        bodies = new Body[pointCount];

        // fill the points list with Vector3's
        for (index = 0; index < pointCount; index++) {
            points[index] = new Vector3(origin.posX + (index * spacing), origin.posY);
            velocities[index] = 0;
        }
        // Without applyPhysics the bodies array keeps only nulls and update never reads it.
        if (applyPhysics) {
            for (index = 0; index < pointCount; index++) {
                bodies[index] = createParticleBody(points[index]);
            }
        }
        // The rest height is the top edge; surfaceY actually holds the bottom edge and limits how
        // far down quads reach.
        baseY = origin.posY;
        surfaceY = bottomY;
        setScaleXY(1, 1);
        display.update();
    }

    private void resetPoints() {
        x = position.posX + objectData.bounds[0];
        z = position.posY + objectData.bounds[1];
        y = position.posX + objectData.bounds[2];
        bottomY = position.posY + objectData.bounds[3];

        origin.setXY(x, z);
        endPoint.setXY(y, z);

        width = (int) Math.abs(y - x);
        // pointCount is not recomputed, so a changed width keeps the old number of points.
        for (index = 0; index < pointCount; index++) {
            points[index].setXY(origin.posX + (index * spacing), origin.posY);
            velocities[index] = 0;
        }
        baseY = origin.posY;
        surfaceY = bottomY;
        setScaleXY(1, 1);
        display.update();
    }

    private void syncBounds() {
        display.polygonShape.maxY = (int) (position.posY + objectData.bounds[3]);
        display.polygonShape.maxX = (int) (position.posX + objectData.bounds[2]);
        // The polygon top sits 75 units below the surface line.
        display.polygonShape.minY = (int) (position.posY + objectData.bounds[1] + 75);
        display.polygonShape.minX = (int) (position.posX + objectData.bounds[0]);
    }

    // update the wave physics of the surface points
    @Override
    public void update() {
        // Above the painted area no simulation runs, and renderSurface draws a flat quad instead.
        if (origin.posY < LevelManager.paintRect.minY)
            return;
        // periodically push a wave in from either end
        if (tickCounter == 90) {
            this.velocities[0] = 15;
            tickCounter = 0;
        } else if (tickCounter == 45) {
            this.velocities[this.velocities.length - 1] = 15;
        }
        tickCounter++;
        // Done before the loops because the position pass below runs only over the visible range.
        computeVisibleRange();

        time++;
        if (time >= Float.MAX_VALUE) {
            time = 0;
        }
        for (index = 0; index < pointCount; index++) {
            // use Hooke's Law to find the force on this point, and accelerate it accordingly
            float force = tension * (points[index].posY - baseY) + dispersion * velocities[index];
            // (ignoring mass, thus mass is 1)
            float acceleration = -force;
            // apply the changes to this point's position and velocity
            points[index].posY += velocities[index];
            // Position moves with the old velocity before the velocity changes; for example a
            // point 10 units above baseY in value with zero velocity gets force 0.25 and ends with
            // velocity -0.25.
            velocities[index] += acceleration;
        }

        // spread the waves to the neighbouring points a few times
        for (pass = 0; pass < 2; pass++) {
            // Each of the two passes adds a tenth of the height difference to each neighbour's
            // velocity; the delta arrays end up holding the second pass's values.
            for (index = 0; index < pointCount; index++) {
                if (index > 0) {
                    leftDeltas[index] = spread * (points[index].posY - points[index - 1].posY);
                    velocities[index - 1] += leftDeltas[index];
                }
                if (index < pointCount - 1) {
                    rightDeltas[index] = spread * (points[index].posY - points[index + 1].posY);
                    velocities[index + 1] += rightDeltas[index];
                }
            }
        }
        // Positions are shifted by the stored deltas only inside the visible range, so off-screen
        // points move through their velocities alone.
        for (index = firstVisible; index < lastVisible - 1; index++) {
            if (index > 0) {
                points[index - 1].posY += leftDeltas[index];
            }

            if (index < pointCount - 1) {
                points[index + 1].posY += rightDeltas[index];
            }
        }
        if (applyPhysics) {
            for (int i = 0; i < bodies.length; i++) {
                // bodies and points share indices, one body per point.
                applyBodyPosition(bodies[i], points[i]);
            }
        }
        // Keeps the display polygon's box in step with the object's position.
        syncBounds();
    }

    public void applySplash(PhysicsActor2 subject) {
        // Sand ignores the actor's vertical speed because its coefficient is 0.
        float coefficient = ((mode == 2) ? 0 : 20);
        float force = coefficient * subject.velocity.posY;
        // Actors of type 3011 always push with -5 whatever their speed.
        if (subject.typeId == 3011)
            force = -5;
        // For example an actor 105 units right of origin hits index 5, clamped to the array; the
        // point's velocity is replaced, not added to.
        int target = (int) (subject.position.posX - origin.posX) / spacing;
        target = target >= pointCount ? pointCount - 1 : target;
        target = target < 0 ? 0 : target;
        velocities[target] = force;
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offset) {
        // Wave quads go first, so the display polygon is drawn over them.
        renderSurface(batch, offset);
        display.draw(batch, offset);
        drawDebugLines(batch, offset);
    }

    @Override
    public void onSignal(int frame) {
    }

    @Override
    public void updateBounds() {
        super.updateBounds();
    }

    @Override
    public boolean canLink(PhysicsActor2 subject) {
        return false;
    }

    @Override
    public void onExit() {
    }

    private void applyBodyPosition(Body body, Vector3 location) {
        float p = 1 / 100.0f;
        // Converts at 100 units per physics unit and flips y; for example point (200, 300) with
        // depth 10 becomes (2.0, -3.85).
        body.setTransform(location.posX * p, (location.posY + depth + 75) * -p, 0);
    }

    private void renderSurface(PolygonSpriteBatch batch, Vector3 offset) {
        // Packed opaque white, passed on as the delta vertex colour; the real opacity comes from
        // the alpha field.
        float alpha = Color.WHITE.toFloatBits();
        // Quads reach down to the smaller of the painted area's bottom and surfaceY.
        float drainLimit = LevelManager.paintRect.maxY < surfaceY ? LevelManager.paintRect.maxY : surfaceY;

        if (origin.posY < LevelManager.paintRect.minY) {
            // draw the visible part as one flat quad
            drawFlatSegment(batch, offset, alpha, drainLimit);

        } else {
            frameCount++;

            // draw one quad between each pair of visible neighbouring points
            for (index = firstVisible; index < lastVisible - 1; index++) {
                stepPhysics();
                drawWaveSegment(batch, offset, alpha, drainLimit);
            }
            if (cycleLength == frameCount) {
                if (mode == 1)
                    frameCount = 0;
            }
        }

    }

    private int parseWaterType(SafeMap<String, String> attributes) {
        // A missing type falls back to water, and any unknown text also yields 0.
        String type = attributes.getOrDefault("type", "water");
        switch (type) {
            case "lava":
                return 1;
            case "sand":
                return 2;
            default:
                return 0;
        }
    }

    private void applyLevelProperties(SafeMap<String, String> attributes) {
        mode = parseWaterType(attributes);
        // Level data with textures makes the surface hot, so it gets the lava texture and full
        // opacity even as water or sand.
        if (objectData.textures != null || mode == 1) { //lava
            hot = true;
            alpha = 255;
        }

        // parseBoolean accepts true in any letter case; anything else, including a missing key,
        // leaves physics off.
        applyPhysics = Boolean.parseBoolean(objectData.attributes.getOrDefault("applyPhysics", "false"));
    }

    private void stepPhysics() {
    }

    private void computeVisibleRange() {
        // For example, a paint area from origin+130 to origin+410 gives points 6 to 22.
        // lastVisible is capped at pointCount, and an empty range skips the loops.
        firstVisible = (int) (((LevelManager.paintRect.minX - origin.posX) / spacing));
        if (firstVisible < 0) {
            firstVisible = 0;
        }
        // The +1 after the ceiling takes in the point just past the right paint edge, so the last
        // segment is complete.
        lastVisible = (int) Math.ceil((LevelManager.paintRect.maxX - origin.posX) / spacing) + 1;
        if (lastVisible >= pointCount) {
            lastVisible = pointCount;
        }
    }

    private void drawWaveSegment(PolygonSpriteBatch batch, Vector3 offset, float delta, float bottomY) {
        quadVertices[0] = points[index].posX;
        quadVertices[1] = points[index].posY;
        quadVertices[2] = delta;
        // u is the distance from origin over the texture width, so the texture runs on across
        // segments instead of restarting; v is 0 at the wave line and 1 at the bottom.
        quadVertices[3] = (points[index].posX - origin.posX) / surfaceTexture.getWidth();
        quadVertices[4] = 0f;

        quadVertices[5] = points[index + 1].posX;
        quadVertices[6] = points[index + 1].posY;
        quadVertices[7] = delta;
        quadVertices[8] = (points[index + 1].posX - origin.posX) / surfaceTexture.getWidth();
        quadVertices[9] = 0f;

        quadVertices[10] = points[index + 1].posX;
        quadVertices[11] = bottomY;
        quadVertices[12] = delta;
        quadVertices[13] = (points[index + 1].posX - origin.posX) / surfaceTexture.getWidth();
        quadVertices[14] = 1f;

        quadVertices[15] = points[index].posX;
        quadVertices[16] = bottomY;
        quadVertices[17] = delta;
        quadVertices[18] = (points[index].posX - origin.posX) / surfaceTexture.getWidth();
        quadVertices[19] = 1f;

        // Tint comes from color, and opacity is the alpha field scaled by color.a.
        Texture.drawTriangle(batch,
                quadVertices,
                -offset.posX, -offset.posY, 0f, 0f, 1f, 1f, triangleIndices,
                surfaceTexture, (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255), (int) (alpha * color.a));
    }

    private void drawFlatSegment(PolygonSpriteBatch batch, Vector3 offset, float delta, float bottomY) {
        // Clamps the span horizontally to the painted area; the top is the area's top edge because
        // the surface itself lies above it.
        float segmentMin = origin.posX > LevelManager.paintRect.minX ? origin.posX : LevelManager.paintRect.minX;
        float segmentMax = endPoint.posX < LevelManager.paintRect.maxX ? endPoint.posX : LevelManager.paintRect.maxX;

        quadVertices[0] = segmentMin;
        quadVertices[1] = LevelManager.paintRect.minY;
        quadVertices[2] = delta;
        quadVertices[3] = (segmentMin - origin.posX) / surfaceTexture.getWidth();
        quadVertices[4] = 0f;

        quadVertices[5] = segmentMax;
        quadVertices[6] = LevelManager.paintRect.minY;
        quadVertices[7] = delta;
        quadVertices[8] = (segmentMax - origin.posX) / surfaceTexture.getWidth();
        quadVertices[9] = 0f;

        quadVertices[10] = segmentMax;
        quadVertices[11] = bottomY;
        quadVertices[12] = delta;
        quadVertices[13] = (segmentMax - origin.posX) / surfaceTexture.getWidth();
        quadVertices[14] = 1f;

        quadVertices[15] = segmentMin;
        quadVertices[16] = bottomY;
        quadVertices[17] = delta;
        quadVertices[18] = (segmentMin - origin.posX) / surfaceTexture.getWidth();
        quadVertices[19] = 1f;

        Texture.drawTriangle(batch,
                quadVertices,
                -offset.posX, -offset.posY, 0f, 0f, 1f, 1f, triangleIndices,
                surfaceTexture, (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255), (int) (alpha * color.a));
    }

    private float time = -1;
    private float baseY, surfaceY;
    /**
     * Shared by every surface; initTriangleIndices assigns the same order again.
     */
    private static short[] triangleIndices = {0, 1, 3, 3, 1, 2};

    private Body createParticleBody(Vector3 position) {
        Body particle = null;
        try {
            // Each body is loaded from waterParticle.json at the point, depth units lower; on an
            // IOException the trace is printed and null is returned for that point.
            particle = WorldLoader.loadLevel(this, GameplayScreen.instanceGetter().world, "jsonFiles/waterParticle.json", position.posX, position.posY + depth, true);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return particle;
    }
}
