/*
 * Places a level decoration sprite whose drawn and tested position shifts with distance from a
 * viewpoint, scaled by a factor taken from its depth. The constructor takes the size from the
 * first texture or from the level bounds, then readProperties sets the depth, factor and axis
 * locks, then initBounds builds a box around the rotated sprite widened by a depth-based margin.
 * The edge getters and intersects shift that box by the distance from a centre, using the static
 * update rectangle or the tested bounds. draw and isActiveIn shift it by the distance from the
 * camera centre.
 */
package app.entity.bone;

import app.data.Texture;
import app.editor.Logger;
import app.effects.LevelObjectData;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.camera.node.CameraManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class PlayerBoundSprite extends GameEntity {
    /**
     * Half the unscaled width and height, passed to the draw call as the origin for rotation and
     * scale; it is null after dispose.
     */
    public Vector3 centerOffset;
    /**
     * The four initial edges record the box before the parallax margin is added; initBounds sets
     * them from the rotated corners, updateBounds from the unrotated box.
     */
    public float initialBottom;
    public float initialLeft;
    public float initialRight;
    public float initialTop;
    /**
     * Edge offsets of the rotated box from position.posX/posY, set only in initBounds and read by
     * isActiveIn for layer 1001.
     */
    public float leftOffset;
    public float rightOffset;
    public float topOffset;
    public Texture texture;
    /**
     * Unscaled size, multiplied by the absolute scale wherever edges are computed.
     */
    public float width;
    public float height;
    /**
     * Set in readProperties; zero means no shift at all.
     */
    public float parallaxFactor;
    public float bottomOffset;
    /**
     * Re-entrancy guard for dispose.
     */
    public boolean disposing = false;
    /**
     * A locked axis multiplies its shift by zero in every getter, intersects, isActiveIn and draw,
     * and initBounds skips the margin on that axis.
     */
    public boolean lockX = false;
    public boolean lockY = false;
    public boolean visible;
    public boolean noTexture;
    // Debug switch: when set, every image decoration is built with both axes locked.
    public static boolean devUnlockEnabled;

    public final void readProperties(LevelObjectData data) {
        if (data.attributes.containsKey("moveWithPlayer")) {
            // A moveWithPlayer value replaces the depth in both the level data and the entity
            // position; text that is not a number makes Float.parseFloat throw
            // NumberFormatException.
            data.position[2] = Float.parseFloat(data.attributes.get("moveWithPlayer"));
            this.position.posZ = data.position[2];
        }
        // Depths within ±20 get no shift; otherwise the factor is the negated depth over 1000, so
        // depth 200 gives -0.2 and depth -200 gives 0.2.
        if (Math.abs(data.position[2]) > 20.0f) {
            this.parallaxFactor = (-data.position[2]) / 1000.0f;
        } else {
            this.parallaxFactor = 0.0f;
        }
        // Only the exact lower-case text "true" locks an axis; any other or missing value leaves
        // it free unless devUnlockEnabled is set.
        this.lockX = data.attributes.getOrDefault("lockX", "false").equals("true") || devUnlockEnabled;
        this.lockY = data.attributes.getOrDefault("lockY", "false").equals("true") || devUnlockEnabled;
    }

    /**
     * Builds the box: x holds the left edge, y the right, z the lowest y and bottomY the highest,
     * first unrotated around data.position with the scaled half size.
     */
    public final void initBounds(LevelObjectData data) {
        this.x = data.position[0] - ((this.width / 2.0f) * Math.abs(getScale()));
        this.initialLeft = this.x;
        this.y = data.position[0] + ((this.width / 2.0f) * Math.abs(getScale()));
        this.initialRight = this.y;
        this.z = data.position[1] - ((this.height / 2.0f) * Math.abs(getScaleY()));
        this.initialBottom = this.z;
        this.bottomY = data.position[1] + ((this.height / 2.0f) * Math.abs(getScaleY()));
        this.initialTop = this.bottomY;
        // The angle is forced to zero or below, so rotations of 30 and -30 both turn the corners
        // by -30 degrees around data.position.
        float angle = Math.abs(this.rotation);
        angle = -angle;
        Vector3 topRight = new Vector3(this.y, this.z);
        Vector3 topLeft = new Vector3(this.x, this.z);
        Vector3 bottomRight = new Vector3(this.y, this.bottomY);
        Vector3 bottomLeft = new Vector3(this.x, this.bottomY);
        Vector3 rotatedPoint = new Vector3();
        float angleSin = GeometryUtils.sinDegrees(angle);
        float angleCos = GeometryUtils.cosDegrees(angle);
        rotatedPoint.posX = GeometryUtils.affineX(data.position[0], data.position[1], topRight.posX, topRight.posY, angleSin, angleCos);
        rotatedPoint.posY = GeometryUtils.affineY(data.position[0], data.position[1], topRight.posX, topRight.posY, angleSin, angleCos);
        topRight.posX = rotatedPoint.posX;
        topRight.posY = rotatedPoint.posY;
        rotatedPoint.posX = GeometryUtils.affineX(data.position[0], data.position[1], bottomRight.posX, bottomRight.posY, angleSin, angleCos);
        rotatedPoint.posY = GeometryUtils.affineY(data.position[0], data.position[1], bottomRight.posX, bottomRight.posY, angleSin, angleCos);
        bottomRight.posX = rotatedPoint.posX;
        bottomRight.posY = rotatedPoint.posY;
        rotatedPoint.posX = GeometryUtils.affineX(data.position[0], data.position[1], bottomLeft.posX, bottomLeft.posY, angleSin, angleCos);
        rotatedPoint.posY = GeometryUtils.affineY(data.position[0], data.position[1], bottomLeft.posX, bottomLeft.posY, angleSin, angleCos);
        bottomLeft.posX = rotatedPoint.posX;
        bottomLeft.posY = rotatedPoint.posY;
        rotatedPoint.posX = GeometryUtils.affineX(data.position[0], data.position[1], topLeft.posX, topLeft.posY, angleSin, angleCos);
        rotatedPoint.posY = GeometryUtils.affineY(data.position[0], data.position[1], topLeft.posX, topLeft.posY, angleSin, angleCos);
        topLeft.posX = rotatedPoint.posX;
        topLeft.posY = rotatedPoint.posY;
        // The rotated corners can lie outside the first box, so the axis-aligned box around all
        // four replaces those values.
        Vector3[] corners = {topRight, bottomRight, bottomLeft, topLeft};
        float[] bounds = {-1.0f, -1.0f, -1.0f, -1.0f};
        computeBoundingBox(bounds, corners);
        this.x = bounds[0];
        this.y = bounds[1];
        this.z = bounds[2];
        this.bottomY = bounds[3];
        this.initialLeft = bounds[0];
        this.initialRight = bounds[1];
        this.initialTop = bounds[3];
        this.initialBottom = bounds[2];
        // Offsets are taken from the entity position rather than data.position, so isActiveIn can
        // add them back to the current position.
        this.leftOffset = bounds[0] - this.position.posX;
        this.rightOffset = bounds[1] - this.position.posX;
        this.topOffset = bounds[3] - this.position.posY;
        this.bottomOffset = bounds[2] - this.position.posY;
        // extend the bounds by the range the parallax shift can cover
        if (Math.abs(data.position[2]) <= 1000.0f) {
            // The margin per side is depth/(1000-depth) times 1.8 screen widths plus the unscaled
            // width, halved; with depth 200, a 1280 wide screen and width 256, 0.25 × 2560 / 2 =
            // 320 units each way.
            if (!this.lockX) {
                this.x -= ((Math.abs(data.position[2]) / (1000.0f - Math.abs(data.position[2]))) * ((GameManager.screenWidth * 1.8f) + this.width)) / 2.0f;
                this.y += ((Math.abs(data.position[2]) / (1000.0f - Math.abs(data.position[2]))) * ((GameManager.screenWidth * 1.8f) + this.width)) / 2.0f;
            }
            if (!this.lockY) {
                this.z -= ((Math.abs(data.position[2]) / (1000.0f - Math.abs(data.position[2]))) * ((GameManager.screenHeight * 1.8f) + this.height)) / 2.0f;
                this.bottomY += ((Math.abs(data.position[2]) / (1000.0f - Math.abs(data.position[2]))) * ((GameManager.screenHeight * 1.8f) + this.height)) / 2.0f;
            }
        }
        this.visible = true;
        this.centerOffset = new Vector3(this.width / 2.0f, this.height / 2.0f);
    }

    /**
     * Writes min x, max x, min y and max y of the points into slots 0 to 3, seeded from the first
     * point, so it needs at least one point and four slots.
     */
    public final void computeBoundingBox(float[] outInterval1, Vector3[] points) {
        outInterval1[0] = points[0].posX;
        outInterval1[1] = points[0].posX;
        outInterval1[2] = points[0].posY;
        outInterval1[3] = points[0].posY;
        for (int i = 0; i < points.length; i++) {
            if (points[i].posX < outInterval1[0]) {
                outInterval1[0] = points[i].posX;
            }
            if (points[i].posX > outInterval1[1]) {
                outInterval1[1] = points[i].posX;
            }
            if (points[i].posY < outInterval1[2]) {
                outInterval1[2] = points[i].posY;
            }
            if (points[i].posY > outInterval1[3]) {
                outInterval1[3] = points[i].posY;
            }
        }
    }

    /**
     * Without textures the size is the level bounds span divided by the scale, e.g. a span of 200
     * at scale 2 gives width 100, which initBounds scales back to 200.
     */
    public PlayerBoundSprite(LevelObjectData data) {
        super(data);
        if (data.textures != null) {
            this.texture = data.textures[0];
            this.width = this.texture.getWidth();
            this.height = this.texture.getHeight();
        } else {
            this.noTexture = true;
            this.width = Math.abs(data.bounds[0] - data.bounds[2]) / getScale();
            this.height = Math.abs(data.bounds[1] - data.bounds[3]) / getScaleY();
        }
        // readProperties must come first because initBounds depends on the lock flags and the
        // final depth.
        readProperties(data);
        initBounds(data);
    }

    @Override // app.game.GameEntity
    public void onEnter() {
    }

    /**
     * The edge getters add the shift to the stored edges. With factor -0.2 and the update
     * rectangle's centre 100 units from the sprite, the edges move 20 units the opposite way.
     */
    @Override // app.game.GameEntity
    public float getBottomY() {
        return this.bottomY + ((LevelManager.updateRect.getCenterY() - this.position.posY) * (this.lockY ? 0.0f : this.parallaxFactor));
    }

    @Override // app.game.GameEntity
    public float getPosX() {
        return this.x + ((LevelManager.updateRect.getCenterX() - this.position.posX) * (this.lockX ? 0.0f : this.parallaxFactor));
    }

    @Override // app.game.GameEntity
    public float getPosY() {
        // y is the right edge, so it takes the horizontal shift like getPosX.
        return this.y + ((LevelManager.updateRect.getCenterX() - this.position.posX) * (this.lockX ? 0.0f : this.parallaxFactor));
    }

    @Override // app.game.GameEntity
    public float getPosZ() {
        return this.z + ((LevelManager.updateRect.getCenterY() - this.position.posY) * (this.lockY ? 0.0f : this.parallaxFactor));
    }

    @Override // app.game.GameEntity
    public void dispose() {
        // The flag stops a nested call during super.dispose or texture.dispose from running twice;
        // it is cleared at the end, so a later call runs again with texture and centerOffset
        // already null.
        if (this.disposing) {
            return;
        }
        this.disposing = true;
        super.dispose();
        if (this.texture != null) {
            this.texture.dispose();
        }
        this.texture = null;
        if (this.centerOffset != null) {
            this.centerOffset.touch();
        }
        this.centerOffset = null;
        this.disposing = false;
    }

    @Override // app.game.GameEntity
    public void onLinked() {
        // Drawing is enabled with the first linked texture; width and height keep the values set
        // at construction.
        this.noTexture = false;
        this.texture = this.objectData.textures[0];
    }

    @Override // app.game.GameEntity
    public boolean intersects(Bounds other) {
        // The shift uses other's own centre as the viewpoint, and the strict comparisons mean
        // boxes that only touch at an edge do not intersect.
        float playerOffsetX = (other.getCenterX() - this.position.posX) * (this.lockX ? 0.0f : this.parallaxFactor);
        float playerOffsetY = (other.getCenterY() - this.position.posY) * (this.lockY ? 0.0f : this.parallaxFactor);
        return this.x + playerOffsetX < other.maxX && this.y + playerOffsetX > other.minX && this.z + playerOffsetY < other.maxY && this.bottomY + playerOffsetY > other.minY;
    }

    @Override // app.game.GameEntity
    public void onMessage(int iTtype, GameEntity mapObj) {
    }

    @Override // app.game.GameEntity
    public void onUnhandledStringSwitch(SwitchActor switchActor, ToggleSetting mode, String key, String value) {
        // Only the key visible is handled, case-insensitively; any value other than true, in any
        // case, hides the sprite.
        if (key.equalsIgnoreCase("visible")) {
            this.visible = value.equalsIgnoreCase("true");
        }
    }

    /**
     * No per-frame work: the shift is recomputed from the current centres in each getter and in
     * draw.
     */
    @Override // app.game.GameEntity
    public void update() {
    }

    @Override // app.game.GameEntity
    public void onReset() {
    }

    @Override
    public void onExit() {
    }

    @Override // app.game.GameEntity
    public void refreshBounds() {
        updateBounds();
    }

    @Override // app.game.GameEntity
    public void draw(PolygonSpriteBatch batch, Vector3 vector) {
        // The texture is drawn centred on the entity position, moved by the camera-centre shift,
        // with vector subtracted and laneOffset lowering the y coordinate; scale is applied by the
        // draw call around centerOffset.
        if (this.visible && !this.noTexture) {
            float playerOffsetX = (CameraManager.getCenterX() - this.position.posX) * (this.lockX ? 0.0f : this.parallaxFactor);
            float playerOffsetY = (CameraManager.getCenterY() - this.position.posY) * (this.lockY ? 0.0f : this.parallaxFactor);
            // With Logger.enabled, alpha is fixed at 100 of 255; otherwise it comes from the
            // colour's alpha.
            int alpha = Logger.enabled ? 100 : (int) (this.color.a * 255.0f);
            Texture.drawInternal(batch, this.texture, ((this.position.posX - (this.width / 2.0f)) - vector.posX) + playerOffsetX, (((this.position.posY - (this.height / 2.0f)) - vector.posY) + playerOffsetY) - this.laneOffset, -1, -1, -1, -1, (int) (this.color.r * 255.0f), (int) (this.color.g * 255.0f), (int) (this.color.b * 255.0f), alpha, this.centerOffset.posX, this.centerOffset.posY, this.rotation, getScale(), getScaleY());
            drawDebugLines(batch, vector);
        }
    }

    @Override // app.game.GameEntity
    public void updateBounds() {
        // Rebuilds the box from the current position; unlike initBounds it applies no rotation,
        // adds the margin on both axes even when an axis is locked, and leaves the edge offsets
        // unchanged.
        super.updateBounds();
        this.x = this.position.posX - ((this.width / 2.0f) * Math.abs(getScale()));
        this.initialLeft = this.x;
        this.y = this.position.posX + ((this.width / 2.0f) * Math.abs(getScale()));
        this.initialRight = this.y;
        this.z = this.position.posY - ((this.height / 2.0f) * Math.abs(getScaleY()));
        this.initialBottom = this.z;
        this.bottomY = this.position.posY + ((this.height / 2.0f) * Math.abs(getScaleY()));
        this.initialTop = this.bottomY;
        // extend the bounds by the range the parallax shift can cover
        if (Math.abs(this.objectData.position[2]) <= 1000.0f) {
            this.x -= ((Math.abs(this.objectData.position[2]) / (1000.0f - Math.abs(this.objectData.position[2]))) * ((GameManager.screenWidth * 1.8f) + this.width)) / 2.0f;
            this.y += ((Math.abs(this.objectData.position[2]) / (1000.0f - Math.abs(this.objectData.position[2]))) * ((GameManager.screenWidth * 1.8f) + this.width)) / 2.0f;
            this.z -= ((Math.abs(this.objectData.position[2]) / (1000.0f - Math.abs(this.objectData.position[2]))) * ((GameManager.screenHeight * 1.8f) + this.height)) / 2.0f;
            this.bottomY += ((Math.abs(this.objectData.position[2]) / (1000.0f - Math.abs(this.objectData.position[2]))) * ((GameManager.screenHeight * 1.8f) + this.height)) / 2.0f;
        }
    }

    @Override // app.game.GameEntity
    public boolean isActiveIn(Bounds other) {
        // layer 1001 is tested against the camera centre and the stored corner offsets
        if (other.layer == 1001) {
            // The shift uses the camera centre, and the box comes from the current position plus
            // the rotated offsets, without the parallax margin.
            float playerOffsetX = (CameraManager.getCenterX() - this.position.posX) * (this.lockX ? 0.0f : this.parallaxFactor);
            float playerOffsetY = (CameraManager.getCenterY() - this.position.posY) * (this.lockY ? 0.0f : this.parallaxFactor);
            return this.position.posX + playerOffsetX + this.leftOffset < other.maxX && this.position.posX + playerOffsetX + this.rightOffset > other.minX && this.position.posY + playerOffsetY + this.bottomOffset < other.maxY && this.position.posY + playerOffsetY + this.topOffset > other.minY;
        }
        // Any other layer falls back to intersects, shifting by other's own centre.
        return intersects(other);
    }

    @Override // app.game.GameEntity
    public void onSignal(int count) {
    }
}
