/*
 * Plays, stops and fades an entity's cinematic sounds. On the frame before the current keyframe,
 * apply runs that keyframe's action and sets the entity's current volume. On every call it then
 * moves that volume toward the keyframe and, on a counter, pushes it to the playing sounds.
 * Instance ids are kept per sound id in the entity's playingSounds and loggedSounds maps.
 */
package app.cinematic.effect;

import app.data.PeekIterator;
import app.data.Sound;
import app.editor.Logger;
import app.effects.SoundManager;
import app.game.GameEntity;
import app.gameplay.scene.GameSettings;

public class SoundEffect extends CinematicEffect {
    /**
     * Counts apply calls since the last fadeOutSounds pass; only apply resets it.
     */
    public int tick;

    public SoundEffect() {
        this.type = EffectType.AUDIO;
    }

    @Override
    public void resetToFirst() {
        currentKeyframe = keyframes[0];
    }

    @Override
    public void onSleep(GameEntity entity) {
        if(entity.playingSounds==null)return;
        // stop the current sounds for the actor
        PeekIterator<Integer> keys1 = entity.playingSounds.keyIterator();
        while (keys1.moveNext()) {
            int soundName1 = keys1.getCurrent();
            Sound soundObject = SoundManager.getSound(soundName1);
            Long aLong = entity.playingSounds.get(soundName1);
            if(aLong!=null && soundObject!=null) {
                soundObject.stopById(aLong.longValue());
                // An entry is removed only after its Sound was found and stopped by instance id,
                // so ids whose sound lookup fails stay in the map.
                keys1.removeCurrent();
                Logger.log("onSleep STOP SOUND FROM " + entity + ", " + soundObject.name);
            }

        }
    }

    @Override
    public void apply(GameEntity actor, int frame) {
        // Handle the keyframe's sound action on the frame before the keyframe
        if (frame== currentKeyframe.time-1) {
            switch (currentKeyframe.actionType) {
                case "STOPALLSOUNDS":
                    // stop every logged sound for the actor
                    PeekIterator<Integer> keys2 = actor.loggedSounds.keyIterator();
                    while (keys2.moveNext()) {
                        int soundName1 = keys2.getCurrent();
                        long aLong1 = actor.loggedSounds.get(soundName1).longValue();
                        SoundManager.updateSoundInstance(soundName1, aLong1);
                        Logger.log("STOP_ALL_SOUNDS STOP SOUND FROM " + actor + ", ");
                        keys2.removeCurrent();
                    }
                    break;
                case "play":
                    // start a new sound for the actor
                    if(!GameSettings.isSfxEnabled())break;
                    Sound sound = currentKeyframe.sounds.get(currentKeyframe.soundName);

                    Long aLong = actor.playingSounds.get(currentKeyframe.soundId);
                    // don't play a sound that is currently playing

                    if (aLong!=null && SoundManager.isSoundPlaying(currentKeyframe.soundId, aLong)) break;

                    // The keyframe volume is scaled by the entity's speedScale. A product of zero
                    // or less starts nothing; for example, volume 0.8 with speedScale 0 stays
                    // silent.
                    float volume = (currentKeyframe.volume) * (actor.speedScale);
                    if (volume > 0) {
                        // A loopCount of -1 asks for looping; any other count plays without the
                        // loop flag.
                        long soundInstanceId = sound.playWithLimit(volume, currentKeyframe.pitch, currentKeyframe.pan, currentKeyframe.loopCount == -1, "CINEMATIC SOUND from " + actor + ", path: " );
                        actor.playingSounds.put(currentKeyframe.soundId, soundInstanceId);
                        actor.loggedSounds.put(currentKeyframe.soundId, soundInstanceId);
                    }
                    break;

                case "stop":
                    long stoppedInstanceId = -1;
                    // stop the current sound for the actor
                    if (actor.playingSounds != null && actor.playingSounds.get(currentKeyframe.soundId) != null) {
                        stoppedInstanceId = actor.playingSounds.get(currentKeyframe.soundId).longValue();
                        actor.playingSounds.remove(currentKeyframe.soundId);
                    }
                    if(stoppedInstanceId != -1) {
                        SoundManager.updateSoundInstance(currentKeyframe.soundId, stoppedInstanceId);
                        actor.playingSounds.remove(currentKeyframe.soundId);
                    Logger.log("stop event STOP SOUND FROM " + actor + ", ");
                    }
                    break;

            }


            // Setting the current volume to the keyframe's value makes the morph below add zero on
            // this frame.
            actor.currentVolume = (currentKeyframe.volume);
        }
        // morph the volume to the next keyframe

            float volumeDiff = currentKeyframe.volume - actor.currentVolume;
            float timeDiff = Math.abs(currentKeyframe.time - frame);

            // The volume gains the remaining gap divided by the frames left, as in the other
            // effects: 0.2 heading for 1.0 with 4 frames to go adds 0.2.
            float stepVolume = volumeDiff / timeDiff;

            actor.currentVolume += stepVolume;
        // fade control
        tick += 1;
        // tick counts from 1 to 31 and the fade runs once it exceeds 30, so fadeOutSounds runs
        // once every 31 apply calls.
        if (tick > 30) {
            // update the volume every 30 frames
            fadeOutSounds(actor);
            tick = 0;
        }
    }

    /**
     * Pushes currentVolume times speedScale to every playing instance. When that product is zero
     * or less, each entry is removed and handed to updateSoundInstance instead. Sounds that the
     * manager can't find are skipped unless they are being removed.
     */
    public final void fadeOutSounds(GameEntity entity) {

        if(entity.playingSounds!=null) {
            // apply the current volume, stopping sounds that are silent
            PeekIterator<Integer> keys = entity.playingSounds.keyIterator();
            while (keys.moveNext()) {
                int soundName = keys.getCurrent().intValue();
                long aLong = entity.playingSounds.get(soundName).longValue();
                Sound sound = SoundManager.getSound(soundName);

                float volume = (entity.currentVolume) * (entity.speedScale);

                if (volume <= 0) {
                    keys.removeCurrent();

                    SoundManager.updateSoundInstance(soundName, aLong);
                    Logger.log("fadeout STOP SOUND FROM " + entity + ", " + (sound != null ? sound.name : String.valueOf(soundName)));

                } else if (sound != null) {
                    sound.setVolume(aLong, volume);
                }
            }
        }
    }

}
