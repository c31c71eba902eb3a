package app.cinematic.effect;

import app.game.GameEntity;
import game.cinematic.Keyframe;

public class LocationEffect extends CinematicEffect {

    public LocationEffect() {
        this.type = EffectType.LOCATION;
    }


    @Override
    public void resetToFirst() {
            currentKeyframe = keyframes[0];
    }



    /**
     * Mode 0 moves the actor an even step towards the keyframe position every frame,
     * mode 1 sets the keyframe position on the frame before the keyframe.
     */
    @Override
    public void apply(GameEntity actor, int frame) {

        Keyframe keyframe;
        // push the location to the next keyframe
        switch(mode) {
            case 0: {
                // morph the location towards the current keyframe

                float xDiff = currentKeyframe.posX - (actor.position.posX);
                float yDiff = currentKeyframe.posY - (actor.position.posY);

                // Frames left to the keyframe, positive in either direction. Example: x 0 to 100
                // with the keyframe at 10: frame 5 moves 100/5 = 20 and frame 6 moves 80/4 = 20,
                // so the motion is linear.
                float timeDiff = Math.abs(currentKeyframe.time - frame);

                // position changes for this frame.
                float newX = actor.position.posX + xDiff / timeDiff;
                float newY = actor.position.posY + yDiff / timeDiff;

                // apply changes
                actor.position.posX = newX;
                actor.position.posY = newY;
                // The position fields are written first and then passed to onPositionChanged, so both
                // hold the same values.
                actor.onPositionChanged(actor.position.posX, actor.position.posY);
                break;
            }
            case 1: {
                if (frame== currentKeyframe.time-1) {
                    // wait until we arrive at this keyframe to change the actors details
                    keyframe = currentKeyframe;

                    actor.position.posX = keyframe.posX;
                    actor.position.posY = keyframe.posY;
                    actor.onPositionChanged(actor.position.posX, actor.position.posY);
                }
                break;
            }
        }
    }
}
