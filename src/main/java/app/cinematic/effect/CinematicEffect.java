package app.cinematic.effect;

import app.editor.ErrorReporter;
import app.game.GameEntity;
import game.cinematic.Cinematic;
import game.cinematic.Keyframe;

/**
 * Base class for all cinematic effects that can be applied to game entities.
 * Each effect manages a timeline of keyframes and interpolates between them.
 */
public abstract class CinematicEffect {


    /**
     * Each subclass constructor sets this to its own kind.
     */
    public EffectType type;
    /** 0 steps towards the current keyframe every frame, 1 jumps to it on the frame before it. */
    public int mode=0;


    public int cursor;
    /** List of keyframes for this effect, in chronological order. */
    public Keyframe[] keyframes;
    /** The previous keyframe in the timeline. */
    public Keyframe previousKeyframe;
    /** The current active keyframe being interpolated to. */
    public Keyframe currentKeyframe;

    /** Types of cinematic effects available. */
    public enum EffectType {
        /** Animation state change. */
        ANIMATION,
        /** Sound playback or stop. */
        AUDIO,
        /** Direct game action trigger. */
        ACTION,
        /** Dialogue trigger. */
        DIALOGUE,
        /** Color/alpha interpolation. */
        COLOR,
        /** Translation interpolation. */
        LOCATION,
        /** Rotation interpolation. */
        ROTATION,
        /** Scale interpolation. */
        SCALE,
        /** UV coordinate animation. */
        UV,
        /** Vertex/mesh animation. */
        VERTEX
    }

    /**
     * Called when the cinematic is no longer active on this entity.
     * @param entity The entity being reset.
     */
    public void onSleep(GameEntity entity){}

    /**
     * Moves to the next keyframe in the playback direction once the frame has reached the current one.
     *
     * @param frame the current frame
     * @param direction 1 for forward, -1 for reverse
     * @param cinematic the cinematic that owns this effect
     * @param entity the entity the effect is applied to
     * @return {@code false} when there is no further keyframe in that direction, otherwise {@code true}
     */
    public boolean step(int frame, int direction, Cinematic cinematic, GameEntity entity) {
        // Multiplying both sides by direction lets one comparison serve both ways: forward
        // advances once frame >= time, reverse once frame <= time. Reverse example: frame 40 with
        // the keyframe at 50 gives -40 >= -50, so it advances. At most one keyframe is passed per
        // call.
        int t = currentKeyframe.time;
        // compare in playback direction
        int frame1 = direction * frame;
        // move to the next keyframe when needed

        final int time = t * direction;
        if (frame1 >= time) {

                int forwards = direction;


                // Relies on each keyframe's index matching its array slot, as sortKeyframes sets
                // it. At either end the current and previous keyframes stay as they are.
                if ((forwards == 1 && currentKeyframe.index == keyframes.length - 1) ||
                        (forwards == -1 && currentKeyframe.index == 0)) {
                    return false;
                }

                // In reverse the keyframe just passed is the later one, so a segment's easing can
                // differ by playback direction.
                previousKeyframe=currentKeyframe;
                // the mode of the next segment comes from the keyframe just passed
                mode=previousKeyframe.easing;
                // switch to the neighbouring keyframe.
                currentKeyframe = keyframes[previousKeyframe.index+forwards];
                // Two keyframes at the same time are only reported; the switch to the next
                // keyframe still happens.
                if (currentKeyframe !=null && (currentKeyframe.time - t) == 0) {
                    ErrorReporter.error("Key at same Index in cinematic " + cinematic.name + " for " + entity.name + " at " + this.currentKeyframe.time + " : " + this.getClass().getSimpleName());
                }
        }
        // Also true when the frame has not reached the keyframe yet; false only at the end of the
        // timeline.
        return true;

    }
    /** Resets the effect timeline to the first keyframe. */
    public abstract void resetToFirst();
    /** Starts at the last keyframe for -1, otherwise at the first one. */
    public void rewind(int direction) {

        // Only currentKeyframe is set here; previousKeyframe and mode keep their old values. An
        // empty keyframes array throws.
        if(direction==-1) {
            currentKeyframe = keyframes[keyframes.length - 1];
        }else{
            resetToFirst();
        }
    }
    /** Applies the interpolated effect state to the entity for the given frame. */
    public abstract void apply(GameEntity entity, int frame);

    /**
     * Swaps the currentKeyframe and previousKeyframe.
     */
    public void swapCurrentAndPrevious() {
        Keyframe tmp = currentKeyframe;
        currentKeyframe = previousKeyframe;
        previousKeyframe = tmp;
    }

    /**
     * Sorts keyframes by time so the effect plays in chronological order.
     * Modifies the keyframes array in-place and updates indices accordingly.
     */
    public void sortKeyframes() {
        // A null array is left alone; an empty one passes through the loops unchanged.
        if (keyframes == null) return;

        for (int i = 0; i < keyframes.length; i++) {
            for (int j = i + 1; j < keyframes.length; j++) {
                // Swap-based O(n²) sort. Because of >= equal times are swapped too, so their
                // relative order is not kept. Example: times 30,10,20 become 10,30,20 after the
                // first pass and 10,20,30 after the second.
                if (keyframes[i].time >= keyframes[j].time) {
                    // Swap
                    Keyframe temp = keyframes[i];
                    keyframes[i] = keyframes[j];
                    keyframes[j] = temp;

                    // Update indices to match their new positions
                    keyframes[i].index = i;
                    // Only entries that take part in a swap get their index rewritten.
                    keyframes[j].index = j;
                }
            }
        }
    }
}
