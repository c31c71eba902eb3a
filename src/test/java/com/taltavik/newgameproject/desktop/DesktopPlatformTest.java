// Tests the desktop platform's jobs that need no window: sound lengths from audioDurationMapping.csv (read through DesktopFiles) and a real process driven by runCommand/sendToProcess.
package com.taltavik.newgameproject.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class DesktopPlatformTest {
    /**
     * Gdx.files as it was when the test instance was made; restored after each test because the
     * first test installs DesktopFiles.
     */
    final Files before = Gdx.files;

    @After
    public void restore() {
        Gdx.files = before;
    }

    @Test
    public void soundLengthsComeFromTheCsvInTheAssetsFolder() throws Exception {
        File assets = java.nio.file.Files.createTempDirectory("assets").toFile();
        // One sound per line, path and length split by ';'; the empty middle line checks that
        // blank lines are passed over.
        java.nio.file.Files.write(new File(assets, "audioDurationMapping.csv").toPath(),
                "audio/gui/click;250\n\naudio/Bike/engine.ogg;1500\n".getBytes(StandardCharsets.UTF_8));
        // DesktopFiles over the headless files, rooted at the temporary folder, so the platform
        // finds the csv there.
        Gdx.files = new DesktopFiles(new HeadlessFiles(), assets);
        DesktopPlatform platform = new DesktopPlatform();

        // The leading slash is dropped, so "/audio/gui/click" finds the "audio/gui/click" entry.
        assertEquals(250, platform.getSoundDuration("/audio/gui/click"));
        // Backslashes count as slashes and the trailing one is dropped, so this form maps to the
        // same entry, 250.
        assertEquals(250, platform.getSoundDuration("\\audio\\gui\\click\\"));
        assertEquals(1500, platform.getSoundDuration("audio/Bike/engine.ogg"));
        // A path with no entry gives -1.
        assertEquals(-1, platform.getSoundDuration("audio/none"));
        assertEquals("NewGameProject Desktop", platform.getPlatformName());
        assertNull(platform.getRunnableQueue());
    }

    @Test
    public void runCommandStartsAProcessThatSendToProcessFeeds() throws Exception {
        DesktopPlatform platform = new DesktopPlatform();
        // runCommand returns a plain Object; on the desktop it is the started Process.
        Process cat = (Process) platform.runCommand("cat");
        // The trailing newline lets cat echo a whole line for readLine to return.
        platform.sendToProcess(cat, "q\n");
        BufferedReader out = new BufferedReader(new InputStreamReader(cat.getInputStream()));
        assertEquals("q", out.readLine());
        // Closing cat's input ends it, and it then exits with 0.
        cat.getOutputStream().close();
        assertEquals(0, cat.waitFor());

        // quoted words stay one argument, as the ffmpeg command lines need
        Process printf = (Process) platform.runCommand("printf \"%s|\" \"a b\" c");
        assertEquals("a b|c|", new BufferedReader(new InputStreamReader(printf.getInputStream())).readLine());
    }
}
