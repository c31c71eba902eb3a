/*
 * Emits a dialogue cue as a log line with the actor, the keyframe's dialogue text and its text
 * delay, only on the frame before the current keyframe; nothing on the entity changes.
 */
package app.cinematic.effect;

import app.editor.Logger;
import app.game.GameEntity;

public class DialogueEffect extends CinematicEffect {

    public DialogueEffect() {
        this.type = EffectType.DIALOGUE;
    }

    @Override
    public void resetToFirst() {
            currentKeyframe = keyframes[0];
    }

    @Override
    public void apply(GameEntity actor, int frame) {
        // Trigger dialogue on the frame before the keyframe.

            if (frame== currentKeyframe.time-1) {
            Logger.log("Actor : "+actor +" Dialogue : "+ currentKeyframe.dialogueText+ " TextDelay : "+ currentKeyframe.dialogueDelay);

        }
    }

}
