/*
 * Wraps a particle effect so it can hang off a skeleton as a bone attachment. The constructor
 * reads the emission-angle flag. `setHost` builds the `ParticleObject` from a resolved texture
 * folder and the `animToSet` attribute, sets looping and starts it. Later calls read the position,
 * offset and transform from the bone and pass them to `actor.shader`. Because `actor` is created
 * only in `setHost`, that call must come before drawing, moving or transforming.
 */
package app.entity.bone;

import app.effects.LevelObjectData;
import app.effects.ParticleObject;
import app.game.LevelManager;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class EmitterSprite extends BoneEntity {

	public EmitterSprite(LevelObjectData data) {
		super(null, data);
		// Defaults to true when the attribute is absent; any value other than "true" (ignoring
		// case) gives false.
		overrideEmissionAngle = Boolean.parseBoolean(data.attributes.getOrDefault("overrideEmissionAngle", "true"));
	}

	@Override
	public void setHost(SkeletonAnimation owner) {
		String path = resolveTexturePath(objectData);
		animName = objectData.attributes.getOrDefault("animToSet", "default");
		actor = new ParticleObject(path, animName, this);
		boolean loop = Boolean.parseBoolean(objectData.attributes.getOrDefault("soundLooping", "false"));
		actor.shader.setLoop(loop);
		actor.shader.start();
	}

	/**
	 * Scratch vector reused on every draw call instead of allocating a new one.
	 */
	public Vector3 offset = new Vector3();
	public float offsetX;
	public float offsetY;

	@Override
	public void drawSprite(PolygonSpriteBatch g2, Vector3 renderOffset) {
		// Copying first keeps the caller's `renderOffset` unchanged. For example, a render offset
		// of (50, 20) with offsets (5, 2) draws at (45, 18).
		offset.copyFrom(renderOffset);
		offset.posX -= offsetX;
		offset.posY -= offsetY;

		actor.shader.render(g2, offset);
	}

	@Override
	public void moveTo(float x, float y, float velX, float velY) {
		// The velocity arguments are kept as a draw-time offset, not applied to the position.
		offsetX = velX;
		offsetY = velY;
		actor.shader.setPosition(x, y);
	}

	@Override
	public void loadSize() {
		// Without an actor the size falls back to 100 by 100.
		width = actor == null ? 100 : actor.getIndex();
		height = actor == null ? 100 : actor.getCount();
	}

	@Override
	public void applyTransform() {
		// The flag routes the bone rotation either into the emitter scale or into a negated
		// rotation; opacity always follows the entity scale.
		if (overrideEmissionAngle) {
			actor.shader.setScale(rotation);
		} else {
			actor.shader.setRotation(-rotation);
		}
		actor.shader.setOpacity(getScale());
		actor.flush();
	}

	/**
	 * For example, mapPath "maps/a/level" gives "maps/a/" + the level's mapFolder + "/" + texture
	 * + "/". A null mapPath returns the texture property alone, with no trailing slash. A non-null
	 * mapPath must contain '/'.
	 */
	public final String resolveTexturePath(LevelObjectData data) {
		String texFolder = data.properties.get("texture");
		String mapFolder = data.mapPath;
		if (mapFolder == null) return texFolder;
		mapFolder = mapFolder.substring(0, mapFolder.lastIndexOf('/'));
		return mapFolder + "/" + LevelManager.getInstance().mapFolder + "/" + texFolder + "/";
	}

	public String animName;

	@Override
	public void setAnimation(SkeletonAnimation host, LevelObjectData data) {}

	@Override
	public void applyTransformToBody() {
		// Same pushes as `applyTransform`, but without flushing the actor.
		if (overrideEmissionAngle) {
			actor.shader.setScale(rotation);
		} else {
			actor.shader.setRotation(-rotation);
		}
		actor.shader.setOpacity(getScale());
	}

	@Override
	public void updateBounds() {
		// Bounds are half-extents scaled about the position, using the actor size when one exists.
		float w = actor == null ? width : actor.getIndex();
		float h = actor == null ? height : actor.getCount();
		x = position.posX - ((w * getScale()) / 2);
		this.y = position.posX + ((w * getScale()) / 2);
		z = position.posY - ((h * getScaleY()) / 2);
		bottomY = position.posY + ((h * getScaleY()) / 2);
	}

	@Override
	public void initEffects() {}

	public boolean overrideEmissionAngle;
}
