/*
 * Drives an entity's RGBA color from its keyframes. Under mode 0, which step takes from the easing
 * of the keyframe just passed, each call moves every channel an equal share of the remaining gap.
 * Under mode 1 the color jumps to the keyframe values on the frame before it. Any other mode
 * leaves the color unchanged.
 */
package app.cinematic.effect;

import app.game.GameEntity;
import game.cinematic.Keyframe;

public class ColorEffect extends CinematicEffect {

    public ColorEffect() {
        this.type = EffectType.COLOR;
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
                // morph the color towards the current keyframe
                float redDiff = currentKeyframe.red - (actor.color.r);
                float greenDiff = currentKeyframe.green - (actor.color.g);
                float blueDiff = currentKeyframe.blue - (actor.color.b);
                float alphaDiff = currentKeyframe.alpha - (actor.color.a);

                // Dividing by the frames left makes the channel land on the target at the
                // keyframe: red 0.2 heading for 1.0, with the keyframe at time 10 and the frame at
                // 6, steps 0.8/4=0.2, then 0.6/3=0.2 at frame 7.
                float timeDiff = Math.abs(currentKeyframe.time - frame);


                float stepRed = redDiff / timeDiff;
                float stepGreen = greenDiff / timeDiff;
                float stepBlue = blueDiff / timeDiff;
                float stepAlpha = alphaDiff / timeDiff;
                actor.color.r += stepRed;
                actor.color.g += stepGreen;
                actor.color.b += stepBlue;
                actor.color.a += stepAlpha;
                break;
            }
            case 1: {
                if (frame == currentKeyframe.time-1) {
                    // wait until we arrive at this keyframe to change the actors color
                    keyframe = currentKeyframe;

                    actor.color.r = keyframe.red;
                    actor.color.g = keyframe.green;
                    actor.color.b = keyframe.blue;
                    actor.color.a = keyframe.alpha;
                }
                break;
            }
        }
    }
}
