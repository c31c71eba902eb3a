/*
 * Fires a game action on the entity only on the frame before the current keyframe, passing that
 * keyframe's action name and parts to handleCinematicEvent.
 */
package app.cinematic.effect;

import app.game.GameEntity;

public class ActionEffect extends CinematicEffect {

    public ActionEffect() {
        this.type = EffectType.ACTION;
    }

    @Override
    public void resetToFirst() {
            currentKeyframe = keyframes[0];
    }

    @Override
    public void apply(GameEntity actor, int frame) {
        // trigger the action on the frame before the keyframe.
        if (frame== currentKeyframe.time-1) {
            actor.handleCinematicEvent(currentKeyframe.actionName, currentKeyframe.actionParts);
        }
    }
}
