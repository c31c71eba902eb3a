/*
 * Emitter attachment given type id 99915 that counts as active when it has a wave, or when its
 * parent, overlap region, timeline owner or own intersection test matches.
 */
package app.entity.bone;

import app.effects.LevelObjectData;
import app.game.Bounds;

public class HitEmitterSprite extends EmitterSprite {

	public HitEmitterSprite(LevelObjectData data) {
		super(data);
		this.typeId = 99915;
	}

	@Override
	public boolean isActiveNear(Bounds other) {
		if (wave != null) return true;
		// every check is evaluated before the results are combined
		boolean parentHit = parent.typeId != -1 && parent.isActiveNear(other);
		// The region test runs only when the parent gave no hit.
		boolean regionHit = !parentHit && overlapRegion != null && overlaps(other);
		boolean timelineHit = activeTimeline != null && activeTimeline.owner.isActiveNear(other);
		return parentHit || regionHit || timelineHit || intersects(other);
	}
}
