// Test helper: the desktop's speakers for a test: sounds and music tracks that play nothing but record what the game plays, loops and stops.
package testsupport;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class RecordingAudio implements Audio {
    /** Every play and loop started, as the sound file's path, in order. */
    public final List<String> started = new CopyOnWriteArrayList<>();
    /** The sounds playing now (a one-shot counts until it is stopped or the test clears it), by play id. */
    public final Map<Long, String> playing = new ConcurrentHashMap<>();
    /** Every music track made, in order. */
    public final List<Track> tracks = new CopyOnWriteArrayList<>();
    /**
     * Play ids are shared by all sounds of this audio and start at 1, so no two plays ever get the
     * same id.
     */
    final AtomicLong ids = new AtomicLong();
    /**
     * Devices and recorders are not recorded; they come from the backend's mock.
     */
    final MockAudio mock = new MockAudio();

    /** The paths of the music tracks playing now. */
    public List<String> musicPlaying() {
        List<String> paths = new ArrayList<>();
        // A track counts while its playing flag is set: play() sets it, and pause, stop and
        // dispose clear it.
        for (Track t : tracks)
            if (t.playing)
                paths.add(t.path);
        return paths;
    }

    @Override
    public AudioDevice newAudioDevice(int samplingRate, boolean isMono) {
        return mock.newAudioDevice(samplingRate, isMono);
    }

    @Override
    public AudioRecorder newAudioRecorder(int samplingRate, boolean isMono) {
        return mock.newAudioRecorder(samplingRate, isMono);
    }

    @Override
    public Sound newSound(FileHandle file) {
        // The path is read once, and every play and loop of this sound is recorded under it.
        final String path = file.path();
        return new Sound() {
            // This sound's ids still in playing, so stop() removes only its own entries from the
            // shared map.
            final List<Long> mine = new CopyOnWriteArrayList<>();

            // All play and loop variants end here: volume, pitch and pan are ignored, and a loop
            // is recorded the same as a play.
            long start() {
                long id = ids.incrementAndGet();
                started.add(path);
                playing.put(id, path);
                mine.add(id);
                return id;
            }

            public long play() { return start(); }
            public long play(float volume) { return start(); }
            public long play(float volume, float pitch, float pan) { return start(); }
            public long loop() { return start(); }
            public long loop(float volume) { return start(); }
            public long loop(float volume, float pitch, float pan) { return start(); }

            public void stop() {
                for (Long id : mine)
                    playing.remove(id);
                mine.clear();
            }

            // id is a long, so mine.remove takes it as a boxed Long and removes that value, not an
            // entry at an index.
            public void stop(long id) {
                playing.remove(id);
                mine.remove(id);
            }

            // Disposing counts as stopping every play of this sound.
            public void dispose() { stop(); }
            // Pausing and the settings are not recorded; a paused sound stays in playing.
            public void pause() {}
            public void resume() {}
            public void pause(long id) {}
            public void resume(long id) {}
            public void setLooping(long id, boolean looping) {}
            public void setPitch(long id, float pitch) {}
            public void setVolume(long id, float volume) {}
            public void setPan(long id, float pan, float volume) {}
        };
    }

    @Override
    public Music newMusic(FileHandle file) {
        // Unlike a sound, a missing music file throws, so a wrong music path fails at the point
        // where it is loaded.
        if (!file.exists())
            throw new IllegalArgumentException("no music file " + file.path());
        Track t = new Track(file.path());
        tracks.add(t);
        return t;
    }

    /** A music track that only keeps its state. */
    public static final class Track implements Music {
        public final String path;
        /**
         * volatile because the game thread sets it while the test thread reads it through
         * musicPlaying().
         */
        public volatile boolean playing;
        /**
         * Looping and volume are kept only so their getters answer; they change nothing that is
         * recorded.
         */
        boolean looping;
        float volume = 1;

        Track(String path) {
            this.path = path;
        }

        public void play() { playing = true; }
        public void pause() { playing = false; }
        public void stop() { playing = false; }
        public boolean isPlaying() { return playing; }
        public void setLooping(boolean isLooping) { looping = isLooping; }
        public boolean isLooping() { return looping; }
        public void setVolume(float volume) { this.volume = volume; }
        public float getVolume() { return volume; }
        public void setPan(float pan, float volume) {}
        public void setPosition(float position) {}
        /**
         * The position always reads 0, whatever setPosition was given.
         */
        public float getPosition() { return 0; }
        public void dispose() { playing = false; }
        public void setOnCompletionListener(OnCompletionListener listener) {}
    }
}
