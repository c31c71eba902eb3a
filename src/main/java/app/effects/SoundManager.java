/*
 * Keeps a static cache of loaded sounds keyed by the integer hash of their path. preloadSound
 * creates the cache on demand and loads each hash once, turning it back into a name with
 * PlatformService. The play methods look a sound up and return its instance id, or -1 when nothing
 * played. Nothing plays while the cache is null, while the active screen's id is 400 or while
 * sound effects are disabled, and hashes that were never loaded produce a warning. The stop, pause
 * and dispose methods walk every cached sound. disposeSounds and resetCache drop the cache, after
 * which preloading creates a new one.
 */
package app.effects;

import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Sound;
import app.editor.Log2;
import app.editor.Logger;
import app.menu.levelselect.GameplayScreen;
import app.gameplay.scene.GameSettings;

public class SoundManager {
    /**
     * Null until ensureCache or preloadSound runs, and null again after resetCache or
     * disposeSounds.
     */
    public static SafeMap<Integer, Sound> soundCache;
    public static void resetCache() {
        soundCache = null;
    }

    public static void preloadSound(int audioHash) {
        ensureCache();
        if (!soundCache.containsKey(audioHash)) {
            String name = PlatformService.getNameForHash(audioHash);
            Logger.info("loading sound on path " + name);
            soundCache.put(audioHash, new Sound(name));
        }
    }

    public static Sound getSound(int audioHash) {
        return soundCache.get(audioHash);
    }
    public static boolean isSoundPlaying(int audioHash, long soundInstanceId) {
        // -1 is the id returned when nothing played, so it never counts as playing.
        if (soundCache != null && soundInstanceId != -1) {
            Sound sound = soundCache.get(audioHash);
            return sound != null && sound.isPlaying(soundInstanceId);
        }
        return false;
    }

    public static void ensureCache() {
        if (soundCache == null)
            soundCache = new SafeMap<Integer, Sound>();
    }

    public static int soundIdForPath(String soundPath) {
        // For example " \sfx\hit/ " becomes "sfx/hit" and is hashed as "sfx/hit.ogg". A path that
        // already contains ".ogg" anywhere gets no extension added.
        String normalizedPath = soundPath.trim().replace('\\', '/');
        if (normalizedPath.startsWith("/")) {
            normalizedPath = normalizedPath.substring(1);
        }
        if (normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }
        return PlatformService.hashString(!normalizedPath.contains(".ogg") ? normalizedPath + ".ogg" : normalizedPath);
    }

    public static void stopAllSounds() {
        if (soundCache == null) return;
        Object[] sounds = soundCache.valuesArray();
        for (Object item : sounds) {
            Sound sound = (Sound) item;
            sound.releaseAll();
        }
    }

    public static long playSound(int audioHash, float volume, boolean loop) {
        // A silent one-shot is skipped outright, but a looping sound may start at volume 0.
        if (volume == 0x0 && !loop) return -1;
        boolean onLoadingScreen = GameplayScreen.activeScreen != null && GameplayScreen.activeScreen.screenId == 400;
        if (soundCache != null && onLoadingScreen == false && GameSettings.isSfxEnabled()) {
            Sound sound = soundCache.get(audioHash);
            if (sound != null) return sound.playAt(volume, loop, null);
            else Logger.warn("tried to play sound: " + audioHash + ", but it wasn't loaded", (short) 32);
        }
        return -1;
    }

    public static long playSoundWithTag(int audioHash, float volume, boolean loop, String tag) {
        if (volume == 0x0 && !loop) return -1;
        boolean onLoadingScreen = GameplayScreen.activeScreen != null && GameplayScreen.activeScreen.screenId == 400;
        if (soundCache != null && onLoadingScreen == false && GameSettings.isSfxEnabled()) {
            Sound sound = soundCache.get(audioHash);
            if (sound != null) return sound.playAt(volume, loop, tag);
            else Logger.warn("tried to play sound: " + audioHash + ", but it wasn't loaded", (short) 32);
        }
        return -1;
    }

    /**
     * No volume argument or zero-volume check here; the sound plays through play(loop).
     */
    public static long playSoundLooped(int audioHash, boolean loop) {
        boolean onLoadingScreen = GameplayScreen.activeScreen != null && GameplayScreen.activeScreen.screenId == 400;
        if (soundCache != null && onLoadingScreen == false && GameSettings.isSfxEnabled()) {
            Sound sound = soundCache.get(audioHash);
            if (sound != null) return sound.play(loop);
            else Logger.warn("tried to play sound: " + audioHash + ", but it wasn't loaded", (short) 32);
        }
        return -1;
    }
    public static long playSoundLogged(int audioHash, float volume, boolean loop, String tag) {
        if (volume == 0x0 && !loop) return -1;
        // Repeats the zero-volume check so skipped sounds are not logged; the message shows only
        // with debug logging on.
        if (Logger.debugEnabled) {
            Log2.addMessage("Playing  " + PlatformService.getNameForHash(audioHash), 2000);
        }
        return playSoundWithTag(audioHash, volume, loop, tag);
    }

    public static void disposeSounds() {
        if (soundCache == null) return;
        Object[] sounds = soundCache.valuesArray();
        for (Object item : sounds) {
            Sound sound = (Sound) item;
            sound.dispose();
        }
        soundCache.clear();
        soundCache = null;
    }


    public static void pauseAllSounds() {
        if (soundCache == null) return;
        Object[] sounds = soundCache.valuesArray();
        for (Object item : sounds) {
            Sound sound = (Sound) item;
            sound.pauseAll();
        }
    }

    public static void stopSoundById(int audioHash) {
        if (soundCache == null) return;
        Sound sound = soundCache.get(audioHash);
        if (sound != null) {
            sound.stop();
        }
    }

    public static void updateSoundInstance(int audioHash, long soundId) {
        if (soundCache == null) return;
        Sound sound = soundCache.get(audioHash);
        if (sound != null) {
            // Stops only the given instance; other instances of the same sound keep playing.
            sound.stopById(soundId);
        }
    }

    public static void resetAllSounds() {
        if (soundCache == null) return;
        Object[] sounds = soundCache.valuesArray();
        for (Object item : sounds) {
            Sound sound = (Sound) item;
            sound.stop();
        }
        Log2.flush();
    }

    public static void stopSoundsExcept(String tagToKeep) {
        if (soundCache == null) return;
        Object[] sounds = soundCache.valuesArray();
        for (Object item : sounds) {
            Sound sound = (Sound) item;
            // Substring match on the sound's name: sounds whose name contains tagToKeep keep
            // playing, and all others stop.
            if (!sound.name.contains(tagToKeep))
                sound.stop();
        }
        Log2.flush();
    }
}
