/*
 * Wraps one libGDX Music track with play state, a repeat count and a timed volume rise. The
 * constructor loads the track and sets native looping only for -1, so counted repeats are replayed
 * by hand in onCompletion. fadeTask is the only scheduled work, and every path that starts a fade
 * or ends the track cancels the old task first.
 */
package app.data;

import app.gameplay.scene.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.utils.Timer;

/**
 * The method names are the ones FadeController calls, and they do what its callers need:
 * stop() starts or restarts playback, update() pauses it (pause menu shown), pause() resumes it
 * (pause menu or purchase overlay closed), finish() stops it, reset() starts the gradual rise to
 * the track's volume. With the music setting off (GameSettings.isMusicEnabled) nothing plays: the
 * track is kept as the current one and starts when the setting is turned on (stopFade).
 */
public class Fader implements Music.OnCompletionListener {
    /** Volume added per tick while fading up; 0 to 1 takes about two seconds. */
    public static final float FADE_STEP = 0.025f;
    /**
     * Seconds between fade ticks. With FADE_STEP this adds 0.025 every 0.05 s, so 0 to 1 takes 40
     * ticks.
     */
    public static final float FADE_INTERVAL = 0.05f;

    public Music music;
    public String trackPath;
    public float targetVolume;
    /**
     * Volume currently applied. It starts at targetVolume, so reset() only rises audibly after
     * setValue has lowered it.
     */
    public float volume;
    // -1 repeats the track forever, n > 0 plays it n times.
    public int loopsLeft;
    // true from the first play until finish() or the last loop ends, also while paused.
    public boolean active;
    public Timer.Task fadeTask;

    public Fader(float targetVolume, String trackPath, int loops) {
        this.targetVolume = targetVolume;
        this.volume = targetVolume;
        this.trackPath = trackPath;
        this.loopsLeft = loops;
        this.music = Gdx.audio.newMusic(Gdx.files.internal(trackPath));
        this.music.setLooping(loops == -1);
        this.music.setVolume(targetVolume);
        this.music.setOnCompletionListener(this);
    }

    public String getTrackPath() {
        return trackPath;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Starts the track (again) at the current volume.
     */
    public void stop() {
        active = true;
        if (!GameSettings.isMusicEnabled())
            return;
        music.setVolume(volume);
        music.play();
    }

    /**
     * Pauses the track; pause() continues it.
     */
    public void update() {
        if (active) {
            music.pause();
        }
    }

    /**
     * Continues a paused track. A finished track stays silent.
     */
    public void pause() {
        // isPlaying() is false both while paused and after the end. A finished track has active
        // cleared by onCompletion or finish(), which keeps it from restarting here.
        if (active && !music.isPlaying() && GameSettings.isMusicEnabled()) {
            music.play();
        }
    }

    public void setValue(float value) {
        volume = value;
        music.setVolume(value);
    }

    /**
     * Raises the volume step by step from its current value to the track's level.
     */
    public void reset() {
        // Cancelling first keeps a single fade task; two tasks would each add FADE_STEP per tick.
        cancelFade();
        fadeTask = new Timer.Task() {
            @Override
            public void run() {
                // Clamped so the last tick lands exactly on the target: with a target of 1, 0.99 +
                // 0.025 gives 1.0.
                volume = Math.min(targetVolume, volume + FADE_STEP);
                music.setVolume(volume);
                if (volume >= targetVolume) {
                    // The task stops its own repetition once the target is reached.
                    cancel();
                }
            }
        };
        Timer.schedule(fadeTask, FADE_INTERVAL, FADE_INTERVAL);
    }

    /**
     * Stops the track for good; isActive() is false afterwards.
     */
    public void finish() {
        cancelFade();
        active = false;
        music.stop();
    }

    public void dispose() {
        cancelFade();
        music.dispose();
    }

    public void cancelFade() {
        if (fadeTask != null) {
            fadeTask.cancel();
            fadeTask = null;
        }
    }

    @Override
    public void onCompletion(Music finished) {
        // A looping track never completes; a counted one plays again until its count is used.
        if (loopsLeft > 1) {
            loopsLeft--;
            music.play();
        } else {
            active = false;
        }
    }
}
