/*
 * Implements Platform for the Lwjgl3 window with plain Java. Host queries are answered from system
 * properties, network interfaces and the gdx-controllers list; the Android view hooks are empty,
 * and the store page opens in the browser. runCommand and sendToProcess work as a pair around a
 * Process that the caller holds, and splitCommand turns the command line into arguments. Sound
 * lengths come either from a CSV table loaded lazily into soundDurations or from Java Sound
 * measuring the file, as EditorConfig.loadSoundLengthsFromFiles chooses. getRunnableQueue reads
 * the application's pending runnables by reflection and caches the Field in a static.
 */
package com.taltavik.newgameproject.desktop;

import app.data.Platform;
import app.data.SafeMap;
import app.editor.EditorConfig;
import app.editor.Logger;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The desktop Platform: what the game asks of its host when it runs in an Lwjgl3 window (no
 * Android view, spinner or store app).
 */
public class DesktopPlatform implements Platform {
    /** The name LogConsole and Storage compare with to tell the desktop build. */
    public static final String NAME = "NewGameProject Desktop";
    /** The app version the desktop build reports (the appVersion its bundle requests send). */
    public static final String VERSION = "16";
    /** The store page: the web form of the Amazon store link the Android build opens. */
    public static final String STORE_URL = "https://www.amazon.com/gp/mas/dl/android?p=com.taltavik.offroadracing";

    // Sound lengths in ms by asset path, from the "path;length" lines of audioDurationMapping.csv
    public SafeMap<String, Integer> soundDurations;
    public Object view;
    /**
     * Cached after the first successful lookup and shared by all instances; it stays null while
     * the lookup fails.
     */
    private static Field runnablesField;

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public String getDeviceIdValue() {
        // For example "Linux amd64": it is built only from the OS name and architecture
        // properties.
        return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }

    @Override
    public String getVersionCode() {
        return VERSION;
    }

    /** No TV remote on a desktop: every controller is a game controller. */
    @Override
    public boolean isRemoteControl(String name, int sources) {
        return name != null && name.equalsIgnoreCase("virtual-remote");
    }

    /** The game pad list of the desktop controller backend, when one is on the class path. */
    @Override
    public boolean isJoystickConnected() {
        try {
            // Throwable is caught, so a missing controller backend or a failing native library
            // (errors, not Exceptions) gives false instead of ending the call with an error.
            return com.badlogic.gdx.controllers.Controllers.getControllers().size > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** A desktop has a full keyboard, so it is never a D-pad-only device. */
    @Override
    public boolean isReady() {
        return false;
    }

    /** Connected when any network interface other than loopback is up. */
    @Override
    public boolean isNetworkAvailable() {
        try {
            // The first interface that is up and not loopback ends the search. A machine with only
            // loopback, or an error while listing the interfaces, gives false.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
        } catch (Exception e) {
            Logger.log("DesktopPlatform->isNetworkAvailable: " + e);
        }
        return false;
    }

    /** Opens the store page in the browser where there is a desktop, else logs it. */
    @Override
    public void openStorePage() {
        try {
            // Both checks matter: a headless JVM has no Desktop, and some desktops lack the browse
            // action. Either case, or a failed browse, falls through to logging the address.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(STORE_URL));
                return;
            }
        } catch (Exception e) {
            Logger.log("DesktopPlatform->openStorePage: " + e);
        }
        Logger.log("Store page: " + STORE_URL);
    }

    /** The window redraws every frame by itself; there is no view to invalidate. */
    @Override
    public void requestRender() {
    }

    /** Hides the loading spinner: the desktop has none, the loading screen shows the progress. */
    @Override
    public void hideLoadingSpinner() {
    }

    @Override
    public void hideProgressBar() {
    }

    /** Shows the loading spinner at (x, y): the desktop has none. */
    @Override
    public void showLoadingSpinner(int x, int y) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void saveObject(Object data) {
        this.view = data;
    }

    /**
     * Starts the command line as a process and returns it (the caller keeps it for
     * sendToProcess), or null when it cannot start. Double quotes group words into one argument.
     */
    @Override
    public Object runCommand(String command) {
        try {
            Logger.log("runExternalProcess: " + command);
            // redirectErrorStream merges stderr into stdout, so the caller reads a single stream.
            // An empty argument list makes start throw, which gives null.
            return new ProcessBuilder(splitCommand(command)).redirectErrorStream(true).start();
        } catch (Exception e) {
            Logger.log("DesktopPlatform->runCommand: " + e);
            return null;
        }
    }

    /** Writes the text to the standard input of a process that runCommand started. */
    @Override
    public void sendToProcess(Object process, String input) {
        try {
            // Anything that is not a Process fails the cast. That failure and write errors are
            // logged, not thrown. The text is encoded in the platform's default charset.
            OutputStream in = ((Process) process).getOutputStream();
            in.write(input.getBytes());
            in.flush();
        } catch (Exception e) {
            Logger.log("DesktopPlatform->sendToProcess: " + e);
        }
    }

    /**
     * Splits on whitespace outside quotes. A quote toggles a mode in which spaces are kept, and
     * the quote itself is dropped. For example, run "my file.txt" -v gives [run, my file.txt, -v],
     * and a bare "" gives one empty argument. Runs of whitespace make no empty words, and an
     * unclosed quote keeps the rest of the line as one word.
     */
    public static ArrayList<String> splitCommand(String command) {
        ArrayList<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false, inWord = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                // inWord, not the word's length, decides here, so an empty quoted word is still
                // kept.
                if (inWord)
                    words.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord)
            words.add(word.toString());
        return words;
    }

    /**
     * The sound's length in ms, or -1 when it is not known. Without file reading the length comes
     * from audioDurationMapping.csv under the path without leading or trailing slash.
     */
    @Override
    public int getSoundDuration(String sound) {
        try {
            if (!EditorConfig.loadSoundLengthsFromFiles) {
                // The key is normalised: backslashes become slashes and one leading and one
                // trailing slash are dropped, so "\sfx\jump.ogg" becomes "sfx/jump.ogg". Any
                // exception on this path returns -1.
                String key = sound.replace('\\', '/');
                if (key.startsWith("/"))
                    key = key.substring(1);
                if (key.endsWith("/"))
                    key = key.substring(0, key.length() - 1);
                return getSoundDurations().get(key).intValue();
            }
            String path = sound.startsWith("/") ? sound.substring(1) : sound;
            // A path with no dot is taken as an ogg name, so "music/theme" is read as
            // "music/theme.ogg".
            if (!path.contains("."))
                path = path + ".ogg";
            // Java Sound measures wav/aiff/au; other formats stay unknown.
            AudioInputStream stream = AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(Gdx.files.internal(path.replace("\\", "/")).read()));
            AudioFormat format = stream.getFormat();
            long frames = stream.getFrameLength();
            stream.close();
            // The length in ms is frames × 1000 ÷ frame rate: 88200 frames at 44100 Hz give 2000.
            // frames is a long, so the product cannot overflow an int before the division.
            return (int) (frames * 1000 / format.getFrameRate());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Read on first use, since the files are reachable only once the application runs. */
    public SafeMap<String, Integer> getSoundDurations() {
        // soundDurations is null only until the first call. After that it is reused even if
        // reading failed, so a missing csv is logged once and later lookups use whatever table was
        // built.
        if (soundDurations == null) {
            soundDurations = new SafeMap<>();
            try {
                FileHandle csv = Gdx.files.internal("audioDurationMapping.csv");
                BufferedReader reader = csv.reader(8192, "UTF-8");
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Blank lines are skipped. A line like "sfx/jump.ogg;850" maps sfx/jump.ogg to
                    // 850, with only the length trimmed. A line without a ';' or with a non-number
                    // ends the reading at that line, and the entries read before it stay.
                    if (!line.trim().equals("")) {
                        String[] parts = line.split(";");
                        soundDurations.put(parts[0], Integer.valueOf(Integer.parseInt(parts[1].trim())));
                    }
                }
                reader.close();
            } catch (Exception e) {
                Logger.log("DesktopPlatform->audioDurationMapping.csv: " + e);
            }
        }
        return soundDurations;
    }

    /**
     * The runnables posted to the application and not yet run: Lwjgl3Application keeps them in a
     * private list, reached here by reflection; null (nothing pending) when that fails.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Array<Runnable> getRunnableQueue() {
        try {
            // Under any other application class there is no such field to read, so null is
            // returned.
            if (!(Gdx.app instanceof Lwjgl3Application))
                return null;
            if (runnablesField == null) {
                Field field = Lwjgl3Application.class.getDeclaredField("runnables");
                field.setAccessible(true);
                runnablesField = field;
            }
            // Field.get returns the application's own Array, not a copy of it.
            return (Array<Runnable>) runnablesField.get(Gdx.app);
        } catch (Exception e) {
            return null;
        }
    }
}
