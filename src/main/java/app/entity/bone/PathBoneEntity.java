/*
 * Skeleton decoration that keeps being updated whenever anything it moves with is near, because
 * isActiveNear reaches past its own extent.
 */
package app.entity.bone;

import app.effects.LevelObjectData;
import app.game.Bounds;

/**
 * Moving skeleton decoration (decorationAnimation with subType=moving): it travels with its
 * parent, wave or path, so its hit test reaches them too.
 */
public class PathBoneEntity extends BoneEntity {

	/**
	 * Type 99914 keeps cinematics from ticking it; the level moves it instead.
	 */
	public PathBoneEntity(SkeletonAnimation host, LevelObjectData data) {
		super(host, data);
		this.typeId = 99914;
	}

	/**
	 * Same widened test as HitEmitterSprite: an active wave, a hit on a non-root parent, the
	 * overlap region or the owning cinematic all count before the own extent is tried.
	 */
	@Override
	public boolean isActiveNear(Bounds other) {
		// An assigned wave keeps it active wherever the tested area is.
		if (wave != null) return true;
		// A parent whose typeId is -1 is not asked.
		boolean parentHit = parent != null && parent.typeId != -1 && parent.isActiveNear(other);
		boolean regionHit = !parentHit && overlaps(other);
		// The owning cinematic is asked whatever the parent and region tests gave.
		boolean timelineHit = activeTimeline != null && activeTimeline.owner.isActiveNear(other);
		return parentHit || regionHit || timelineHit || intersects(other);
	}
}
