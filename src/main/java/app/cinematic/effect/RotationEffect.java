/*
 * Drives an entity's rotation angle, which is read from the keyframe's posZ field. Mode 0 eases
 * the angle by a share of the remaining difference on each call, and mode 1 snaps it on the frame
 * before the keyframe. setRotation receives the new angle either way.
 */
package app.cinematic.effect;

import app.game.GameEntity;
import game.cinematic.Keyframe;

public class RotationEffect extends CinematicEffect {

    public RotationEffect() {
        this.type = EffectType.ROTATION;
    }

    @Override
    public void resetToFirst() {
            currentKeyframe = keyframes[0];
        // Clearing the previous keyframe means a fresh run has no segment start until step passes
        // the first keyframe.
        this.previousKeyframe = null;
    }




    @Override
    public void apply(GameEntity actor, int frame) {
        Keyframe keyframe;
        switch(this.mode) {
            case 0: {
                // morph the rotation towards the current keyframe


                float diff = this.currentKeyframe.posZ - actor.rotation;

                float timeDiff = Math.abs(this.currentKeyframe.time - frame);

                float step = diff / timeDiff;

                actor.rotation += step;
                actor.setRotation(actor.rotation);
                break;
            }
            case 1: {
                if (frame== currentKeyframe.time-1) {
                    // wait until we arrive at this keyframe to change the actors details
                    keyframe = currentKeyframe;

                    actor.rotation = keyframe.posZ;
                    actor.setRotation(actor.rotation);
                }
                break;
            }
        }
    }
}
