/*
 * Plays one Spine skeleton and reacts to its events. The constructor builds a Skeleton,
 * AnimationStateData and AnimationState from the skeleton data and registers a state listener that
 * sends keyframe events to onAnimEvent and track completions to onTrackEvent. Animations are
 * selected by name hashes: setTrack starts one on state track 0 with a wanted play count,
 * onTrackEvent replays it until that count is reached, and update() advances and applies one 60
 * fps step, then reports a finished count to the EventListener through onStatus. onAnimEvent turns
 * tagged events into sounds, camera zoom, vibration and particle effects and forwards the rest to
 * the listener, while the static render methods draw any skeleton through the shared renderer.
 * dispose nulls the Spine objects, so update and setTrack can only run before it.
 */
package app.data;

import app.editor.Log2;
import app.editor.Logger;
import app.effects.ParticleEffectObject;
import app.effects.SoundManager;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.Vector3;
import app.camera.node.CameraManager;
import app.entity.bone.SkeletonAnimation;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Matrix4;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.BlendMode;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonMeshRenderer;
import com.esotericsoftware.spine.Slot;

public class AnimationPlayer {

    /**
     * Receives onEvent for every event that onAnimEvent does not consume, and onStatus when a
     * counted play finishes; may be null.
     */
    public EventListener listener;
    public Skeleton animState;
    public AnimationStateData skeletonData;
    public AnimationState animPlayback;
    /**
     * Particle effects started by event int 6000; event 6001 stops matching ones, which stay in
     * the list. The obtain result is added even when it is null, so readers skip null entries.
     */
    public ItemList<ParticleEffectObject> effects;
    public float timeScale;
    public TextureAtlas skeletonBase;
    public SkeletonAnimation config;
    public static boolean sendEvents;
    /**
     * Sound id lists from the config; the array under key 1 names the sounds that releaseSounds
     * stops on a track change.
     */
    public SafeMap<Integer, int[]> soundIds;
    /**
     * Maps a sound id to its playing instance id; it exists only when soundIds is non-null, which
     * is why every sound path checks both.
     */
    public SafeMap<Integer, Long> soundHandles;
    /**
     * Shared by all players and reassigned from MainGame.instance.renderQueue by each constructor.
     */
    public static SkeletonMeshRenderer renderer = MainGame.instance.renderQueue;
    public int frameCounter = 0;
    /**
     * Hash of the current animation's name, compared with completion hashes in onTrackEvent.
     */
    public int currentTrack;
    /**
     * -1 means endless looping (looped by Spine and ignored by onTrackEvent); any other value is
     * the number of plays wanted.
     */
    public int loopCount;
    public int playCount;
    /**
     * Set by onTrackEvent during the state update and consumed once by update(), which then calls
     * onStatus.
     */
    public boolean animComplete;
    public String animName;
    public GameEntity owner;

    /**
     * Owner is set only when the listener is a GameEntity; otherwise it stays null and the
     * owner-based scaling of zoom and volume is skipped.
     */
    public AnimationPlayer(EventListener listener, TextureAtlas cachedSkeleton, SkeletonData data) {
        if (listener instanceof GameEntity) {
            this.owner = (GameEntity) listener;
        }
        renderer = MainGame.instance.renderQueue;
        skeletonBase = cachedSkeleton;
        animState = new Skeleton(data);
        animState.setFlipY(true);
        skeletonData = new AnimationStateData(animState.getData());
        animPlayback = new AnimationState(skeletonData);
        animPlayback.addListener(new AnimationState.AnimationStateListener() {
            @Override
            public void start(AnimationState.TrackEntry entry) {
            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event e) {
                onAnimEvent(entry.getTrackIndex(), e);
            }

            @Override
            public void interrupt(AnimationState.TrackEntry entry) {
            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {
                // Completion fires at the end of each play, including each loop round. The
                // animation name is hashed the same way as in setAnimationByName, so it can be
                // compared with currentTrack.
                onTrackEvent(PlatformService.hashString(entry.getAnimation().getName()), -99);
            }

            @Override
            public void end(AnimationState.TrackEntry entry) {
            }

            @Override
            public void dispose(AnimationState.TrackEntry entry) {
            }
        });
        timeScale = 1.0f;
        this.listener = listener;
        effects = new ItemList<>();
    }

    /**
     * Takes the atlas and skeleton data from the config; soundHandles is created only when the
     * config has index lists.
     */
    public AnimationPlayer(EventListener listener, SkeletonAnimation config) {
        this(listener, config.atlas, config.skeleton);
        this.soundIds = config.indexLists;
        this.config = config;
        if (this.soundIds != null) {
            this.soundHandles = new SafeMap<Integer, Long>(soundIds.size());
        }

        if (listener != null) {
            listener.getClass().getSimpleName();
        }
    }

    public static void renderDefault(PolygonSpriteBatch batch, Skeleton animState) {
        renderInternal(batch, animState, Vector3.ZERO, false);
    }

    public static void renderWithSkin(PolygonSpriteBatch batch, Skeleton animState, Vector3 pos) {
        renderInternal(batch, animState, pos, false);
    }

    public static void renderInternal(PolygonSpriteBatch batch, Skeleton animState, Vector3 pos, boolean flipX) {
        // 3.5's renderer draws at the skeleton's world position: the camera offset is applied as
        // a batch translation, and the flag (additive drawing, see AdditiveVfx) as the slots'
        // blend mode for this draw. The renderer leaves the last slot's blending set, so normal
        // blending is restored afterwards.
        Matrix4 transform = batch.getTransformMatrix();
        // A zero position leaves the matrix alone. Otherwise, for example, pos (100, 50)
        // translates by (-100, -50) for the draw and by (100, 50) afterwards, which returns the
        // matrix to its earlier value.
        boolean offset = pos.posX != 0 || pos.posY != 0;
        if (offset) {
            transform.translate(-pos.posX, -pos.posY, 0);
            batch.setTransformMatrix(transform);
        }
        BlendMode[] blendModes = null;
        if (flipX) {
            // Slot data belongs to the SkeletonData, which other skeletons may share, so each
            // slot's original blend mode is saved by index and restored right after the draw.
            blendModes = new BlendMode[animState.getSlots().size];
            for (int i = 0; i < blendModes.length; i++) {
                Slot slot = animState.getSlots().get(i);
                blendModes[i] = slot.getData().getBlendMode();
                slot.getData().setBlendMode(BlendMode.additive);
            }
        }
        renderer.draw(batch, animState);
        if (blendModes != null) {
            for (int i = 0; i < blendModes.length; i++) {
                animState.getSlots().get(i).getData().setBlendMode(blendModes[i]);
            }
        }
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        if (offset) {
            transform.translate(pos.posX, pos.posY, 0);
            batch.setTransformMatrix(transform);
        }
    }

    public static void renderWithFlag(PolygonSpriteBatch batch, Skeleton animState, boolean flipX) {
        renderInternal(batch, animState, Vector3.ZERO, flipX);
    }

    public static void drawSkeleton(PolygonSpriteBatch batch, Skeleton animState) {
        renderDefault(batch, animState);
    }

    /** renderWithFlag: additive drawing when blended is true */
    public static void drawSkeletonBlended(PolygonSpriteBatch batch, Skeleton animState, boolean blended) {
        renderWithFlag(batch, animState, blended);
    }

    /**
     * Counts completions of the current animation only. With loop 3, setTrack resets playCount to
     * 0; the first two completions raise it to 1 and 2 and restart the animation, and the third
     * makes it 3 and sets animComplete. With loop 0 the first completion gives 1, which matches
     * neither branch, so no completion is reported.
     */
    public void onTrackEvent(int id, int var) {
        if (loopCount != -1 && id == currentTrack) {
            playCount++;
            if (playCount < loopCount) {
                // setAnimation replaces the track entry, so the next round starts from the
                // animation's beginning without Spine looping.
                animPlayback.setAnimation(0, findAnimation(currentTrack), false);
            } else if (playCount == loopCount) {
                animComplete = true;
            }
        }
    }

    /**
     * The event float is tested first (783, 786, 787), and those branches return. The int tests
     * (6000, 6001) fall through to the sound checks and then to the listener, as do events that
     * match none of the tests.
     */
    public void onAnimEvent(int track, Event e) {
        if (e.getFloat() == 783f) {
            if (Logger.debug) {
                Logger.log(e.getFloat() + ": " + e.getString() + " .. " + owner + ", anim: " + PlatformService.getNameForHash(currentTrack));
            }
            playSound(e.getString());
            return;
        } else if (e.getFloat() == 786f) {
            // payload field 3: delay-zoom-duration[-reverse[-reverseDuration]], times in seconds
            float animSpeedScale = 1f;
            // Example: field 3 "0.5-1.2-0.3" with an owner whose speedScale is 2 gives
            // animSpeedScale 1, a 500 ms delay, zoom 1.2 and a 300 ms zoom time. With no reverse
            // fields and only four comma fields, the final branch uses reverse false and reverse
            // time 500 × 1 = 500.
            String[] path = e.getString().split(",");
            int timeForAction = (int) (Float.parseFloat(path[3].split("-")[0]) * 1000);

            if (owner != null) {
                // Half the owner's speed scale multiplies the zoom level and the reverse time, but
                // not the delay or the zoom time.
                animSpeedScale = owner.speedScale * 0.5f;
            }

            String[] scale_and_time = path[3].split("-");
            float zoomLevel = Float.parseFloat(scale_and_time[1]) * animSpeedScale;
            float zoomTime = Float.parseFloat(scale_and_time[2]) * 1000;
            boolean isReverse = false;
            if (scale_and_time.length > 3) {
                isReverse = Boolean.parseBoolean(scale_and_time[3]);
                if (scale_and_time.length > 4) {
                    float reverseTime = (int) (Float.parseFloat(scale_and_time[4]) * 1000);
                    reverseTime = reverseTime * (animSpeedScale);
                    CameraManager.animateZoomTo(timeForAction, zoomLevel, (int) (zoomTime), isReverse, (int) (reverseTime));
                } else {
                    float reverseTime = timeForAction;
                    reverseTime = reverseTime * (animSpeedScale);
                    CameraManager.animateZoomTo(timeForAction, zoomLevel, (int) (zoomTime), isReverse, (int) (reverseTime));
                }
            } else if (path.length > 5) {
                isReverse = Boolean.parseBoolean(path[4]);
                float reverseTime = (int) (Float.parseFloat(path[5]) * 1000);
                reverseTime = reverseTime * (animSpeedScale);
                CameraManager.animateZoomTo(timeForAction, zoomLevel, (int) (zoomTime), isReverse, (int) (reverseTime));
            } else {
                float reverseTime = timeForAction;
                reverseTime = reverseTime * (animSpeedScale);
                CameraManager.animateZoomTo(timeForAction, zoomLevel, (int) (zoomTime), isReverse, (int) (reverseTime));
            }
            return;
        } else if (e.getFloat() == 787f) {
            // The string is in seconds; for example, "0.25" vibrates for 250 ms.
            PlatformService.vibrate((int) (Float.parseFloat(e.getString()) * 1000));
            return;
        } else if (e.getInt() == 6000) {
            // Payload fields are effect path, bone name, a depth offset added to the owner's
            // depthKey, and a rotation flag. The effect spawns at the bone's world position with
            // its world X scale and, if flagged, has its particles turned to the bone's world
            // rotation plus 90.
            String values = e.getString();
            String[] config = values.split(",");
            Bone bone = animState.findBone(config[1]);
            boolean isRotationUpdate = Boolean.parseBoolean(config[3]);
            Logger.log("Event 6000 : path -- " + config[0] + ", Bone -- " + config[1] + ", rotation -- " + isRotationUpdate);
            ParticleEffectObject pEffect = ParticleEffectObject.obtain(config[0], bone.getWorldX(), bone.getWorldY(), 0f, bone.getWorldScaleX(), owner, null, 0, 0);
            if (pEffect != null) {
                pEffect.depthKey = owner.depthKey + Float.parseFloat(config[2]);
                if (isRotationUpdate)
                    pEffect.updateParticles(bone.getWorldRotationX() + 90);
            }
            effects.add(pEffect);
        } else if (e.getInt() == 6001) {
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i) == null) continue;
                // Stops every listed effect whose name equals the payload's first comma field.
                String effectName = e.getString().split(",")[0];
                if (effects.get(i).effectName.equals(effectName))
                    effects.get(i).stopParticles();
            }
        }

        // Sound events are handled only when there is no owner or the owner's collision is
        // disabled, and only for players with sound maps.
        if ((owner == null || !owner.isCollisionEnabled()) && soundIds != null && soundHandles != null && e.getFloat() != 0) {
            // Stops the instance stored for sound id e.getInt() and forgets it.
            if (e.getFloat() == 556f) {
                int soundId = e.getInt();
                Long prevId = soundHandles.get(soundId);
                if (prevId != null) {
                    SoundManager.updateSoundInstance(soundId, prevId);
                    soundHandles.remove(soundId);
                }
                return;
            }

            // upper bits select the sound action, the low 4 bits carry the volume in tenths
            float value = e.getFloat();
            // Example: 8885 gives 8885 >> 4 = 555 and 8885 & 15 = 5, so volume 0.5; 8922 gives 557
            // and volume 1.0.
            float mustPlay = (int) value >> 4;
            float volume = (int) value & 15;
            volume /= 10;

            if (mustPlay == 555f) {
                int soundId = e.getInt();
                long soundInstanceId2;
                if (owner != null) {
                    volume = volume * owner.speedScale;
                }
                // Plays once at the decoded volume times the owner's speed scale. The new instance
                // replaces any stored handle for that id, and a result of -1 stores nothing.
                soundInstanceId2 = SoundManager.playSoundLogged(soundId, volume, false, "ONCE SPINE SOUND from " + owner + ", path: ");
                if (soundInstanceId2 != -1)
                    soundHandles.put(soundId, soundInstanceId2);
                return;
            } else if (mustPlay == 557f) {
                int soundId = e.getInt();
                Long prevId = soundHandles.get(soundId);
                long soundInstanceId2;
                // A looping play starts only when no instance of this id is stored or the stored
                // one has stopped, so repeated events keep a single loop running.
                if (prevId != null && SoundManager.isSoundPlaying(soundId, prevId)) {
                    return;
                }

                if (owner != null) {
                    volume = volume * owner.speedScale;
                }
                soundInstanceId2 = SoundManager.playSoundLogged(soundId, volume, true, null);
                if (soundInstanceId2 != -1)
                    soundHandles.put(soundId, soundInstanceId2);
                return;
            }
        }

        // Reached by 6000 and 6001 events and by any event that no branch above consumed; the raw
        // int, float and string are passed on.
        if (listener != null) {
            listener.onEvent(e.getInt(), e.getFloat(), e.getString());
        }
    }

    public void dispose() {
        if (config != null) config.releaseResources();
        if (skeletonBase != null) skeletonBase.dispose();
        animPlayback = null;
        skeletonData = null;
        animState = null;
        skeletonBase = null;
    }

    /**
     * Stops the instances of the sound ids listed under key 1 and removes their handles; handles
     * for other ids stay.
     */
    public final void releaseSounds(int prev, int curr) {
        if (soundIds == null || soundHandles == null) return;
        int[] sound = soundIds.get(1);
        for (int id : sound) {
            Long soundInstanceId2 = soundHandles.get(id);
            if (soundInstanceId2 != null) {
                SoundManager.updateSoundInstance(id, soundInstanceId2);
                soundHandles.remove(id);
            }
        }
    }

    /**
     * With one entry, hashes it, or the entry with "2" appended when randomBoolean is true. With
     * several entries, hashes the one at index randomInt(length). The hash goes to
     * CameraManager.setZoom.
     */
    public final void playSound(String sound) {
        String[] params = GeometryUtils.splitString(sound, ",");
        if (params.length == 1) {
            String postFix = PlatformService.randomBoolean() ? "2" : "";
            CameraManager.setZoom(PlatformService.hashString(params[0] + postFix));
        } else {
            String shake = params[PlatformService.randomInt(params.length)];
            CameraManager.setZoom(PlatformService.hashString(shake));
        }
    }

    /**
     * Listed sounds are released only when switching to a different track; starting the same one
     * again keeps them. Spine loops the animation only for loop -1; otherwise onTrackEvent counts
     * the plays.
     */
    public void setTrack(int track, int loop) {
        if (currentTrack != track) {
            releaseSounds(currentTrack, track);
        }
        currentTrack = track;
        loopCount = loop;
        playCount = 0;
        animPlayback.setAnimation(0, findAnimation(currentTrack), loop == -1);
    }

    /**
     * Tracks are animation name hashes (PlatformService.hashString); 3.5 looks animations up by
     * name, so the skeleton's animation with that hash is picked.
     */
    public Animation findAnimation(int nameHash) {
        // Hashes every animation name on each call and returns the first match, or null when none
        // matches.
        for (Animation animation : animState.getData().getAnimations()) {
            if (PlatformService.hashString(animation.getName()) == nameHash) {
                return animation;
            }
        }
        return null;
    }

    public void setAnimation(int track, int loop) {
        setTrack(track, loop);
    }

    /** Plays the current track again from the start, from the skeleton's setup pose. */
    public void restart() {
        // Resetting to the setup pose first clears bone and slot values left by the last pose;
        // setTrack then keeps loopCount and sets playCount back to 0.
        animState.setToSetupPose();
        setTrack(currentTrack, loopCount);
    }

    public void setAnimationLoop(int track, boolean loop) {
        // true means endless looping (-1); false means one play followed by onStatus.
        setTrack(track, loop ? -1 : 1);
    }

    public void setAnimationByName(String name, int loop) {
        setTrack(PlatformService.hashString(name), loop);
    }

    public void setListener(EventListener l) {
        listener = l;
    }

    public void mixAnimations(Animation a1, Animation a2, float mixTime) {
        // 3.5 keeps the mix only in AnimationStateData; Animation has no mix flag to set.
        skeletonData.setMix(a1, a2, mixTime);
    }

    public void mix(String a1, String a2, float mixFrameCount) {
        // The mix time passed on is mixFrameCount times 60; for example, 0.5 becomes 30.
        skeletonData.setMix(a1, a2, mixFrameCount * 60);
    }

    /**
     * Stops every stored sound instance and drops each entry through the iterator while walking
     * the keys.
     */
    public void clearSoundHandles() {
        if (soundHandles == null) return;
        PeekIterator<Integer> iterator = soundHandles.keyIterator();
        while (iterator.moveNext()) {
            Integer id = iterator.getCurrent();
            Long soundInstanceId2 = soundHandles.get(id);
            if (soundInstanceId2 != null) {
                SoundManager.updateSoundInstance(id, soundInstanceId2);
                iterator.removeCurrent();
            }
        }
    }

    public void update() {
        // Bone world transforms are computed from the pose applied in the previous call, before
        // the state advances.
        animState.updateWorldTransform();
        // one frame at 60 fps
        animPlayback.update(timeScale * 0.016666668F);
        // Each call advances by timeScale/60 seconds; for example, timeScale 2 gives 1/30 s.
        // Completions raised while advancing and applying set animComplete before the check below.
        animPlayback.apply(animState);
        Log2.frameCount++;
        Log2.trackFrame(listener);
        if (animComplete) {
            animComplete = false;
            if (listener != null) {
                listener.onStatus(currentTrack);
            }
        }
        // The counter reaches 31 before the test passes and is then reset to 0, so sound volumes
        // are refreshed every 31st call.
        if (++frameCounter > 30) {
            updateSounds();
            frameCounter = 0;
        }
    }

    /**
     * Sets each stored instance's volume to the owner's speed scale; a scale of 0 or less stops
     * the instance and removes its handle. Does nothing without an owner.
     */
    public final void updateSounds() {
        if (soundHandles == null || owner == null) return;
        PeekIterator<Integer> iterator = soundHandles.keyIterator();
        while (iterator.moveNext()) {
            int id = iterator.getCurrent();
            long soundId = soundHandles.get(id);
            Sound sound = SoundManager.getSound(id);
            float volume = owner.speedScale;
            if (volume <= 0) {
                SoundManager.updateSoundInstance(id, soundId);
                iterator.removeCurrent();
            } else if (sound != null) sound.setVolume(soundId, volume);
        }
    }
}
