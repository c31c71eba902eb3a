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

                float xDiff = currentKeyframe.posX - (actor.position.x);
                float yDiff = currentKeyframe.posY - (actor.position.y);

                // Frames left to the keyframe, positive in either direction. Example: x 0 to 100
                // with the keyframe at 10: frame 5 moves 100/5 = 20 and frame 6 moves 80/4 = 20,
                // so the motion is linear.
                float timeDiff = Math.abs(currentKeyframe.time - frame);

                // position changes for this frame.
                float newX = actor.position.x + xDiff / timeDiff;
                float newY = actor.position.y + yDiff / timeDiff;

                // apply changes
                actor.position.x = newX;
                actor.position.y = newY;
                // The position fields are written first and then passed to setPositionXY, so both
                // hold the same values.
                actor.setPositionXY(actor.position.x, actor.position.y);
                break;
            }
            case 1: {
                if (frame== currentKeyframe.time-1) {
                    // wait until we arrive at this keyframe to change the actors details
                    keyframe = currentKeyframe;

                    actor.position.x = keyframe.posX;
                    actor.position.y = keyframe.posY;
                    actor.setPositionXY(actor.position.x, actor.position.y);
                }
                break;
            }
        }
    }
}
