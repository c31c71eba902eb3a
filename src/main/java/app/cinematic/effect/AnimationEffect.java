/*
 * Switches the entity's animation on the frame before the current keyframe, handing the keyframe's
 * animation reference, loop flag and start point to setMode; every other frame leaves the running
 * animation alone.
 */
package app.cinematic.effect;

import app.game.GameEntity;

public class AnimationEffect extends CinematicEffect {

    public AnimationEffect() {
        this.type = EffectType.ANIMATION;
    }

    @Override
    public void resetToFirst() {
            currentKeyframe = keyframes[0];
    }

    @Override
    public void apply(GameEntity actor, int frame) {
        // Trigger animation exactly on the frame before the keyframe.
        if ( frame== currentKeyframe.time-1) {
            // start animation
            actor.actor.setMode(currentKeyframe.animationRef,currentKeyframe.loop,currentKeyframe.animationStart);
        }
    }
}
