// Tests the error-report job: PlatformService.reportError queues, its reporter thread posts the queue to the error reporter, here the local server stand-in, with the real stack trace.
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.LocalServer;
import testsupport.HeadlessGame;

public class ErrorReportTest {
    LocalServer server;
    HeadlessGame game;

    @Before
    public void startServer() throws Exception {
        // The local server listens on port 0, with a temporary assets folder, the stub ad-orders
        // file and a temporary server folder.
        server = LocalServer.start(0, Files.createTempDirectory("assets").toFile(), new File("stubs/server/adorders.json"), Files.createTempDirectory("server").toFile());
        // Its address goes into the server setting before the game starts, so PlatformService
        // posts reports to it.
        System.setProperty(PlatformService.SERVER_SETTING, server.baseUrl());
    }

    @After
    public void stop() {
        if (game != null)
            game.exit();
        server.stop();
        // The setting is cleared so later tests in the JVM do not post to a stopped server.
        System.clearProperty(PlatformService.SERVER_SETTING);
    }

    @Test
    public void aReportedErrorReachesTheServerOnceWithItsStackTrace() throws Exception {
        game = HeadlessGame.start();
        // The first exception is kept, because its stack trace is what the report must carry.
        Exception e = fitWheel();
        // The same failure reported twice before the reporter thread runs is sent once
        PlatformService.reportError("Garage->fitWheel", e);
        // A separate throw with the same title and message. Its trace differs from the first in
        // the test method's line, yet only one report is expected.
        PlatformService.reportError("Garage->fitWheel", fitWheel());

        assertTrue("the report reaches the server", game.waitFor(() -> report("Garage->fitWheel") != null, 15000));
        String report = report("Garage->fitWheel");
        // Extracts the index of the matching title line. A report holding
        // "\ntitle2=Garage->fitWheel\n" gives "2", and exception2 and stacktrace2 are then
        // checked. Without a match, replaceAll returns the whole report, and the checks below
        // fail.
        String n = report.replaceAll("(?s).*\ntitle(\\d+)=Garage->fitWheel\n.*", "$1");
        assertTrue(report, report.contains("\nexception" + n + "=java.lang.IllegalStateException: wheel fell off\n"));
        assertTrue(report, report.contains("\nstacktrace" + n + "=" + Arrays.toString(e.getStackTrace()) + "\n"));
        // The report opens with the desktop platform's name, the platform android and its version.
        assertTrue(report, report.startsWith("name=" + DesktopPlatform.NAME + "\nplatform=android\nversion=" + DesktopPlatform.VERSION + "\n"));
        // Counts the title across every report the server holds. The -1 limit keeps trailing empty
        // pieces, so a title at the very end still counts: a split into k pieces means k - 1
        // occurrences.
        int sent = 0;
        for (String r : server.getReports())
            sent += r.split("=Garage->fitWheel\n", -1).length - 1;
        assertEquals(1, sent);
    }

    /**
     * Returns the exception instead of throwing it, so it carries the stack trace of a real throw
     * made through this method.
     */
    static Exception fitWheel() {
        try {
            throw new IllegalStateException("wheel fell off");
        } catch (IllegalStateException e) {
            return e;
        }
    }

    String report(String title) {
        List<String> reports = server.getReports();
        // The first report holding "=title" as a whole line, or null.
        for (String r : reports)
            if (r.contains("=" + title + "\n"))
                return r;
        return null;
    }
}
