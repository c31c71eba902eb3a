/*
 * Drives an entity's X and Y scale from the keyframe's posX and posY fields. Mode 0 moves both
 * axes toward the keyframe by the remaining gap divided by the frames left. Mode 1 applies the
 * keyframe scale through setScaleXY on the frame before it.
 */
package app.cinematic.effect;

import app.game.GameEntity;
import game.cinematic.Keyframe;

public class ScaleEffect extends CinematicEffect {

    public ScaleEffect() {
        this.type = EffectType.SCALE;
    }

    @Override
    public void resetToFirst() {
            currentKeyframe = keyframes[0];
    }




    @Override
    public void apply(GameEntity actor, int frame) {
        Keyframe keyframe;
        switch(mode) {

            case 0: {
                // morph the scale towards the current keyframe
                float scaleX = actor.getScale();
                float scaleY = actor.getScaleY();

                float xDiff = currentKeyframe.posX - scaleX;
                float yDiff = currentKeyframe.posY - scaleY;

                float timeDiff = Math.abs(currentKeyframe.time - frame);

                // scale changes for this frame.
                float newXScale = scaleX + xDiff / timeDiff;
                // With scale 1.0, target 2.0, the keyframe at time 20 and the frame at 15, the X
                // step is 1.0/5=0.2, which gives 1.2.
                float newYScale = scaleY + yDiff / timeDiff;

                // apply changes
                actor.setScaleXY(newXScale, newYScale);
                break;
            }
            case 1: {
                if (frame == currentKeyframe.time-1) {
                    // wait until we arrive at this keyframe to change the actors details
                    keyframe = currentKeyframe;
                    actor.setScaleXY(keyframe.posX, keyframe.posY);
                }
                break;
            }

        }
    }
}
