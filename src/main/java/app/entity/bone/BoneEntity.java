/*
 * Builds a Spine skeleton decoration from a level record and plays its animation with a parallax
 * shift. The constructor works out the parallax and lock flags, creates the PhysicsActor, starts
 * the animation, reads the size and places the skeleton once. Each update takes the shift from the
 * camera centre, advances the skeleton and recomputes the extent. The shift is kept apart from the
 * map position: drawSprite subtracts it from the render offset, and intersects applies the same
 * shift as seen from the tested rect, so drawing and hit tests agree.
 */
package app.entity.bone;

import app.camera.node.CameraManager;
import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.effects.LevelObjectData;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.PhysicsActor;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 * Level decoration (decorationAnimation record) that plays one animation of a Spine skeleton at
 * its map position.
 */
public class BoneEntity extends GameEntity {

	public SkeletonAnimation host;
	public float width;
	public float height;

	/**
	 * Share of the camera's distance from the position by which the decoration is shifted. Depth
	 * 500 gives -0.5; depths within ±20 do not move.
	 */
	public float parallax;
	/**
	 * A locked axis gets no shift, in drawing and in hit tests alike.
	 */
	public boolean lockX, lockY;
	public boolean visible = true;

	/**
	 * Extra area that also counts as a hit for the moving kinds; null when the record gives none.
	 */
	public Bounds overlapRegion;

	/**
	 * The current parallax shift, subtracted from the camera offset when drawing.
	 */
	public float shiftX, shiftY;
	/**
	 * Reused by every drawSprite call, so the render offset passed in is never changed.
	 */
	public Vector3 shifted = new Vector3();

	/**
	 * setHost builds the actor, so setAnimation, loadSize and the first transform come after it.
	 */
	public BoneEntity(SkeletonAnimation host, LevelObjectData data) {
		super(data);
		this.host = host;
		// Type 99913: the grid cells tick it as a dynamic node, so its animation plays while seen
		typeId = 99913;
		// Depth -300 gives 0.3 and depth 21 gives -0.021. Depth 20 or -20 gives 0.
		parallax = Math.abs(data.position[2]) > 20 ? -data.position[2] / 1000f : 0;
		lockX = Boolean.parseBoolean(data.attributes.getOrDefault("lockX", "false"));
		lockY = Boolean.parseBoolean(data.attributes.getOrDefault("lockY", "false"));
		setHost(host);
		setAnimation(host, data);
		loadSize();
		applyTransformToBody();
		// The bounds need the width and height from loadSize and the current scale, so they come
		// after both.
		updateBounds();
		initEffects();
	}

	/**
	 * Builds the actor that owns the skeleton of host.
	 */
	public void setHost(SkeletonAnimation owner) {
		actor = new PhysicsActor(this, owner);
	}

	/**
	 * Starts "animToSet" (default "default"). A value of the form "name*loops" plays that many
	 * loops; without a count it loops forever.
	 */
	public void setAnimation(SkeletonAnimation host, LevelObjectData data) {
		// Splits on '*': "walk*3" plays "walk" for 3 loops and "walk" alone gives -1. Text after
		// '*' that is not a number throws NumberFormatException, and anything after a second '*'
		// is ignored.
		String[] parts = data.attributes.getOrDefault("animToSet", "default").split("\\*");
		int loops = parts.length == 1 ? -1 : Integer.parseInt(parts[1]);
		// The mode is picked by the hash of the animation name, not by the name itself.
		actor.setMode(PlatformService.hashString(parts[0]), true, loops);
	}

	/**
	 * The size is the skeleton's "boundingbox" attachment; without an actor it is 100 by 100.
	 */
	public void loadSize() {
		width = actor == null ? 100 : actor.getIndex();
		height = actor == null ? 100 : actor.getCount();
	}

	/**
	 * Places the skeleton at the position with the entity's rotation and scale and advances its
	 * animation.
	 */
	public void applyTransform() {
		actor.flush();
	}

	/**
	 * Places the skeleton like applyTransform, without advancing the animation.
	 */
	public void applyTransformToBody() {
		// Only the position, root rotation and scale are set and the world transform recomputed;
		// the animation state is not stepped.
		actor.camera.animState.setPosition(position.posX, position.posY);
		actor.camera.animState.getRootBone().setRotation(rotation);
		actor.camera.animState.getRootBone().setScale(getScale(), getScaleY());
		actor.camera.animState.updateWorldTransform();
	}

	/**
	 * The render offset is the parallax shift; the position itself stays on the map.
	 */
	public void moveTo(float x, float y, float velX, float velY) {
		// update passes the unchanged position, so there only shiftX and shiftY actually change.
		shiftX = velX;
		shiftY = velY;
		position.posX = x;
		position.posY = y;
	}

	/**
	 * The extent is centred on position and scaled, like EmitterSprite's.
	 */
	@Override
	public void updateBounds() {
		x = position.posX - ((width * getScale()) / 2);
		this.y = position.posX + ((width * getScale()) / 2);
		z = position.posY - ((height * getScaleY()) / 2);
		bottomY = position.posY + ((height * getScaleY()) / 2);
	}

	/**
	 * Skeleton effects come from the animation's own events, so nothing is prepared here.
	 */
	public void initEffects() {
	}

	public void drawSprite(PolygonSpriteBatch batch, Vector3 renderOffset) {
		// With shiftX = -100, the offset used for drawing is 100 larger in x than the camera
		// offset passed in.
		shifted.copyFrom(renderOffset);
		shifted.posX -= shiftX;
		shifted.posY -= shiftY;
		AnimationPlayer.renderInternal(batch, actor.camera.animState, shifted, true);
	}

	/**
	 * Tests the extent shifted by the parallax seen from the tested rect's centre, like
	 * MeshSprite.
	 */
	@Override
	public boolean intersects(Bounds other) {
		// Same formula as update, with the tested rect's centre in place of the camera centre.
		float px = (other.getCenterX() - position.posX) * (lockX ? 0 : parallax);
		float py = (other.getCenterY() - position.posY) * (lockY ? 0 : parallax);
		return x + px < other.maxX && this.y + px > other.minX && z + py < other.maxY && bottomY + py > other.minY;
	}

	/**
	 * The plain decoration is updated while it is seen; the moving kinds widen this.
	 */
	@Override
	public boolean isActiveNear(Bounds other) {
		return intersects(other);
	}

	/**
	 * True when overlapRegion meets other.
	 */
	public boolean overlaps(Bounds other) {
		return overlapRegion != null && overlapRegion.minX < other.maxX && overlapRegion.maxX > other.minX && overlapRegion.minY < other.maxY && overlapRegion.maxY > other.minY;
	}

	@Override
	public void update() {
		// Example: camera centre x 1200, position x 1000, parallax -0.5, so px = -100.
		float px = (CameraManager.getCenterX() - position.posX) * (lockX ? 0 : parallax);
		float py = (CameraManager.getCenterY() - position.posY) * (lockY ? 0 : parallax);
		moveTo(position.posX, position.posY, px, py);
		applyTransform();
		updateBounds();
	}

	@Override
	public void onEnter() {
		// Entering again restarts the animation from the record, so a finite loop count plays
		// again.
		setAnimation(host, objectData);
		applyTransformToBody();
		updateBounds();
	}

	@Override
	public void onExit() {
	}

	@Override
	public void onSignal(int signal) {
	}

	@Override
	public void draw(PolygonSpriteBatch batch, Vector3 cam) {
		// visible only controls drawing; update still runs.
		if (visible) drawSprite(batch, cam);
	}
}
