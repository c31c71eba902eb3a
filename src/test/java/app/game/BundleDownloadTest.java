// Tests the level-bundle job from the desktop start: a level the game's assets lack comes from the local server (in byte-range parts, MD5-checked, unpacked, recorded) behind the download-wait screen, and its failures; a start preloads level 4 once.
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.AnalyticsManager;
import app.data.ItemList;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Storage;
import app.menu.levelselect.GameplayScreen;
import app.menu.levelselect.LevelSelectScreen;
import app.menu.levelselect.LoadingScreen;
import app.ui.dialog.DialogBox;

import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.sun.net.httpserver.HttpServer;
import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.LocalServer;
import testsupport.HeadlessGame;

/**
 * Each test gets a fresh server, a fresh game and cleaned local storage through the Before and
 * After methods, so no downloaded files carry over between tests.
 */
public class BundleDownloadTest {
    /** libGDX's local storage under the desktop (and headless) backend: the working directory. */
    static final File LOCAL = new File("").getAbsoluteFile();
    /**
     * The shipped level 1 map, from which levelMap() builds the map every served level gets.
     */
    static final File SOURCE_MAP = new File("src/main/assets/maps/Level1/level1.map");

    int level;
    /**
     * The bundle's name, as used in the zip's name, the preloaded record and the analytics
     * parameters.
     */
    String key;
    File serverAssets, serverData;
    LocalServer server;
    /**
     * Set only by answerWithAWrongChecksum; stop() shuts it down when it is non-null.
     */
    HttpServer wrongChecksum;
    HttpServer noRanges;
    HeadlessGame game;
    /**
     * The LevelManager instance from before openLevel, so a level counts as open only once a new
     * instance is built.
     */
    LevelManager earlierLevel;
    /** What the game prints (System.out and System.err) during the test; it is printed as well. */
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out, err = System.err;

    /** The machine is online; the bundle server is the local stand-in (game.server). */
    static class Online extends DesktopPlatform {
        @Override
        public boolean isNetworkAvailable() {
            // Always true, so the game takes its download path whatever the machine's network
            // state.
            return true;
        }
    }

    @Before
    public void serveOneLevel() throws Exception {
        // Cleaned before as well as after, in case an aborted run left bundles or a checksum file
        // behind.
        cleanLocalStorage();
        System.setOut(copyTo(out, printed));
        System.setErr(copyTo(err, printed));
        level = serverOnlyLevel();
        key = "maps_Level" + level;
        serverAssets = Files.createTempDirectory("bundle-assets").toFile();
        // Level4 too, which every start preloads in the background (otherwise its retries run on
        // into the next test)
        for (int n : new int[] { level, 4 }) {
            File dir = new File(serverAssets, "maps/Level" + n);
            dir.mkdirs();
            Files.write(new File(dir, "level" + n + ".map").toPath(), levelMap().getBytes(StandardCharsets.UTF_8));
        }
        serverData = Files.createTempDirectory("bundle-server").toFile();
        server = LocalServer.start(0, serverAssets, new File("stubs/server/adorders.json"), serverData);
        // The game reads the server from this property, so it must be set before
        // HeadlessGame.start.
        System.setProperty(PlatformService.SERVER_SETTING, server.baseUrl());
    }

    @After
    public void stop() {
        // The game exits first so no download is still reaching the servers when they stop. The
        // output streams are put back last, so messages printed during shutdown are still
        // captured.
        if (game != null)
            game.exit();
        if (wrongChecksum != null)
            wrongChecksum.stop(0);
        if (noRanges != null)
            noRanges.stop(0);
        server.stop();
        System.clearProperty(PlatformService.SERVER_SETTING);
        cleanLocalStorage();
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    public void aStartPreloadsLevel4Once() throws Exception {
        game = HeadlessGame.start(new Online(), true, null);

        assertTrue(game.waitFor(() -> BundleManager.isPreloaded("maps_Level4"), 20000));
        // Splitting with limit -1 keeps a trailing empty piece, so pieces less one equals the
        // number of occurrences. One message at the very end gives two pieces, hence 1.
        assertEquals(1, printed.toString().split("Preloading Asset bundle:maps_Level4", -1).length - 1);
    }

    @Test
    public void aLevelFromTheServerOpensAfterTheWaitScreenAndIsKept() throws Exception {
        game = HeadlessGame.start(new Online(), true, null);
        openLevel();

        assertTrue("the download-wait screen (524) shows", game.waitFor(() -> GameManager.currentScreen instanceof LoadingScreen, 10000));
        assertTrue("then the level opens", game.waitFor(this::levelOpen, 30000));

        // The unpacked map must equal, byte for byte, the map put on the server.
        assertEquals(levelMap(), new String(Files.readAllBytes(extracted("level" + level + ".map").toPath()), StandardCharsets.UTF_8));
        assertTrue("recorded with its checksum", recordedWithItsChecksum());
        assertEquals("no part files are left", 0, partFiles());

        // A second request uses the unpacked copy
        assertFalse(BundleManager.prepareBundle("maps/Level" + level + "/level" + level + ".map"));
        // The resolved file must be the unpacked copy under assets_bundles_extracted.
        assertEquals(extracted("level" + level + ".map"), BundleManager.getBundleFile("maps/Level" + level + "/level" + level + ".map").file().getAbsoluteFile());
        assertFalse("the screen that asked for the level is not torn down while it loads, nor twice", printed.toString().contains("at app.menu.levelselect.GameplayScreen."));
    }

    @Test
    public void aWrongChecksumShowsNoInternetLogsDownloadFailedAndGoesBackToLevelSelectWhereALaterGoodDownloadOpensTheLevel() throws Exception {
        // Set up before the game starts, so the game talks only to the proxy from its first
        // request.
        answerWithAWrongChecksum();
        game = HeadlessGame.start(new Online(), true, null);
        openLevel();

        // Sixty seconds leave room for every retry before the game gives up and goes back to level
        // select.
        assertTrue("back at level select", game.waitFor(() -> GameManager.currentScreen instanceof LevelSelectScreen, 60000));
        // This wait's result is not checked; the assertEquals below reports a wrong reason.
        game.waitFor(() -> "2".equals(AnalyticsManager.eventParams.get("reason")), 2000);
        assertEquals(key, AnalyticsManager.eventParams.get("bundle"));
        assertEquals("attempts used up while connected", "2", AnalyticsManager.eventParams.get("reason"));
        assertEquals("No Internet Connection", dialogHeading());
        // extracted("") is the level's folder, so not even the folder may exist.
        assertFalse("nothing is unpacked", extracted("").exists());
        assertFalse(BundleManager.isPreloaded(key));

        // The bundle the server answers for next, with its right checksum, is fetched and opens
        game.answerDialog(0);
        // The property is pointed back at the real server, so the next openLevel is expected to
        // get the zip's true checksum.
        System.setProperty(PlatformService.SERVER_SETTING, server.baseUrl());
        openLevel();
        assertTrue("a later good download opens the level", game.waitFor(this::levelOpen, 30000));
        assertTrue("recorded with its checksum", recordedWithItsChecksum());
    }

    @Test
    public void aStalePartFromAnEarlierDownloadIsDroppedAndTheRetryGetsTheLevel() throws Exception {
        // An interrupted earlier download left a whole first part, of other bytes
        post(server.baseUrl() + "/RemoteAssets/getAssetBundle.php", "bundleName=" + key + ".zip");
        File part = new File(LOCAL, "assets_bundles/" + key + ".zip.tmp0");
        part.getParentFile().mkdirs();
        // Zero bytes of the zip's full length make a part that is whole in size but wrong in
        // content.
        Files.write(part.toPath(), new byte[(int) new File(serverData, "bundles/" + key + ".zip").length()]);
        game = HeadlessGame.start(new Online(), true, null);
        openLevel();

        assertTrue("the level opens", game.waitFor(this::levelOpen, 40000));
        assertTrue(extracted("level" + level + ".map").exists());
        // No .tmp part may be left once the retry has unpacked the level.
        assertEquals(0, partFiles());
    }

    @Test
    public void aPartFromAnEarlierDownloadIsReplacedWhenTheServerSendsTheWholeBundleAndTheLevelOpensAtTheFirstTry() throws Exception {
        answerWithWholeBundlesOnly();
        // An interrupted earlier download left the first half of the zip
        post(server.baseUrl() + "/RemoteAssets/getAssetBundle.php", "bundleName=" + key + ".zip");
        byte[] zip = Files.readAllBytes(new File(serverData, "bundles/" + key + ".zip").toPath());
        File part = new File(LOCAL, "assets_bundles/" + key + ".zip.tmp0");
        part.getParentFile().mkdirs();
        // Half the zip is left as the first part, so appending the whole 200 body to it would
        // break the checksum.
        Files.write(part.toPath(), Arrays.copyOf(zip, zip.length / 2));
        game = HeadlessGame.start(new Online(), true, null);
        openLevel();

        assertTrue("the level opens", game.waitFor(this::levelOpen, 40000));
        assertTrue("recorded with its checksum", recordedWithItsChecksum());
        // No checksum error in the output means the whole body replaced the stale half instead of
        // being added to it.
        assertFalse("the first download is whole", printed.toString().contains("Incorrect bundle checksum"));
    }

    @Test
    public void aStoredBundleWhoseChecksumTheServerNoLongerGivesIsFetchedAgain() throws Exception {
        // A level unpacked and recorded by an earlier start, whose checksum request was answered
        // with another checksum for it: the server has changed it since
        extracted("level" + level + ".map").getParentFile().mkdirs();
        Files.write(extracted("level" + level + ".map").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // The preferences are written to a fresh folder, which is then passed to the game as its
        // prefs argument.
        String prefs = Files.createTempDirectory("prefs").toString() + "/";
        HeadlessPreferences stored = new HeadlessPreferences("com.taltavik.game", prefs);
        // The stored record's checksum differs from the one in recentChecksumResponse.txt below,
        // which marks the stored bundle as changed on the server.
        stored.putString("preloaded_assets_bundles", key + ",0123456789abcdef0123456789abcdef");
        stored.flush();
        Files.write(new File(LOCAL, "recentChecksumResponse.txt").toPath(), "fedcba9876543210fedcba9876543210".getBytes(StandardCharsets.UTF_8));

        game = HeadlessGame.start(new Online(), true, prefs);

        // Checked right after start: the mismatching record must already be gone.
        assertFalse("the stale record is dropped", BundleManager.isPreloaded(key));
        // loadAssetBundles asks the server again for the checksums of the stored bundles and caches the answer
        String serverChecksum = post(server.baseUrl() + "/RemoteAssets/getAssetBundle.php", "bundleName=" + key + ".zip").replaceAll(".*\"checksum\":\"([0-9a-f]*)\".*", "$1");
        // Within 10 s the game's cached checksum file must hold the server's checksum.
        assertTrue(game.waitFor(() -> serverChecksum.equals(app.effects.GameManager.readChecksumFile()), 10000));
        openLevel();
        assertTrue("the level is fetched again and opens", game.waitFor(this::levelOpen, 30000));
        assertEquals(levelMap(), new String(Files.readAllBytes(extracted("level" + level + ".map").toPath()), StandardCharsets.UTF_8));
    }

    @Test(timeout = 120000)
    public void aLevelWhoseBundleHoldsItsMapCompressedOpensWithItsLastRecordWhenTheMapEndsWithoutANewline() throws Exception {
        // The level's folder on the server holds levelN.bin instead of levelN.map: a 15-byte header, then the map
        // deflated with zlib, its last line "=====***=====" without a newline
        File dir = new File(serverAssets, "maps/Level" + level);
        // Only the .bin is left in the folder, so the served bundle holds the compressed map.
        new File(dir, "level" + level + ".map").delete();
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        // Fifteen zero bytes make the header that comes before the zlib data.
        bin.write(new byte[15]);
        // Closing the stream in try-with-resources finishes the deflate data before toByteArray
        // reads it.
        try (java.util.zip.DeflaterOutputStream zlib = new java.util.zip.DeflaterOutputStream(bin)) {
            // trim drops the newline levelMap() adds, so the map ends right after its last record.
            zlib.write(levelMap().trim().getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(dir, "level" + level + ".bin").toPath(), bin.toByteArray());
        game = HeadlessGame.start(new Online(), true, null);
        openLevel();

        // Unlike levelOpen, this does not require an unpacked .map file, since this bundle holds
        // the .bin.
        assertTrue("the level opens", game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen && LevelManager.instance != earlierLevel
                && LevelManager.instance.entities != null && LevelManager.instance.entities.size() > 0, 40000));
        ItemList<SafeMap<String, String>> records = LevelManager.instance.readMapFiles(new String[] { "maps/Level" + level + "/level" + level + ".map" }, new boolean[1]);
        // The last record being levelClearNode.1 shows the record without a trailing newline was
        // read.
        assertEquals("the map's last record is read", "levelClearNode.1", records.get(records.size() - 1).get("name"));
    }

    /** What the level select and shop screens do when a level is played. */
    void openLevel() throws InterruptedException {
        // Kept before the event, so levelOpen and the .bin test can tell the newly built level
        // apart.
        earlierLevel = LevelManager.instance;
        game.run(() -> {
            // The level is selected by its number written as a string.
            app.effects.LevelManager.selectLevelByName("" + level);
            app.effects.GameManager.dispatchEvent(500);
        });
    }

    /** The gameplay screen is current and has built the level from the unpacked map. */
    boolean levelOpen() {
        // The unpacked map must also exist, so an older copy of the level cannot make this true.
        return GameManager.currentScreen instanceof GameplayScreen && LevelManager.instance != null && LevelManager.instance != earlierLevel && LevelManager.instance.entities != null
                && LevelManager.instance.entities.size() > 0 && extracted("level" + level + ".map").exists();
    }

    /** Waits until the level's bundle is stored as preloaded with the checksum of the server's zip. */
    boolean recordedWithItsChecksum() throws Exception {
        // A record is the bundle key and the MD5 of the server's zip joined by a comma.
        String record = key + "," + md5(new File(serverData, "bundles/" + key + ".zip"));
        // The stored value is split on '|', and the exact record must be one of the pieces within
        // 5 s.
        return game.waitFor(() -> Arrays.asList(Storage.getString("preloaded_assets_bundles", "").split("\\|")).contains(record), 5000);
    }

    /** The heading of the dialog open over the current screen, or null. */
    String dialogHeading() throws InterruptedException {
        DialogBox box = game.dialog();
        if (box == null)
            return null;
        StringBuilder text = new StringBuilder();
        // The heading's lines are joined with single spaces and the last space trimmed.
        for (TextLine line : box.titleLabel.lines)
            text.append(line.text).append(' ');
        return text.toString().trim();
    }

    /** Answers as the server would, but with a checksum the level's zip does not have. */
    void answerWithAWrongChecksum() throws Exception {
        // The real server's address is captured for forwarding before the property is pointed at
        // the proxy.
        final String real = server.baseUrl();
        // Port 0 lets the system pick a free port, read back below for the property.
        wrongChecksum = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wrongChecksum.createContext("/", ex -> {
            int status = 200;
            String answer = "OK";
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Only getAssetBundle.php requests are forwarded; any other path is answered "OK"
                // with status 200.
                if (ex.getRequestURI().getPath().endsWith("/getAssetBundle.php"))
                    answer = post(real + ex.getRequestURI().getPath(), body);
                // Only this level's answer gets the altered checksum, so Level4's preload keeps
                // its real one.
                if (body.contains("bundleName=" + key + ".zip"))
                    answer = answer.replaceAll("\"checksum\":\"[0-9a-f]*\"", "\"checksum\":\"0123456789abcdef0123456789abcdef\"");
            } catch (java.io.IOException e) {
                // An IOException from post, thrown for an error status or an unreachable server,
                // becomes a 404 here.
                status = 404; // what the real server answers for a bundle it lacks
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        wrongChecksum.start();
        System.setProperty(PlatformService.SERVER_SETTING, "http://127.0.0.1:" + wrongChecksum.getAddress().getPort());
    }

    /** Answers as the server would, but sends a bundle whole with status 200 whatever range is asked for. */
    void answerWithWholeBundlesOnly() throws Exception {
        final String real = server.baseUrl();
        noRanges = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The proxy's own address is needed inside the handler to rewrite links, so it is built
        // right after the server is created.
        final String base = "http://127.0.0.1:" + noRanges.getAddress().getPort();
        noRanges.createContext("/", ex -> {
            int status = 200;
            byte[] out;
            String path = ex.getRequestURI().getPath();
            try {
                // Bundle paths are read straight from serverData and sent whole with 200, whatever
                // Range header came with the request.
                if (path.startsWith("/bundles/"))
                    out = Files.readAllBytes(new File(serverData, path).toPath());
                else
                    out = post(real + path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).replace(real, base).getBytes(StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                status = 404;
                out = new byte[0];
            }
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        noRanges.start();
        System.setProperty(PlatformService.SERVER_SETTING, base);
    }

    /**
     * A bundle level (BundleManager.levelMapNames) that the game's own assets lack, so the game must
     * fetch it; not Level4, which the game preloads in the background at every start.
     */
    static int serverOnlyLevel() {
        // Counts down from 30 and returns the first level with no folder in the shipped assets;
        // e.g. with no Level30 folder it returns 30. It stops above 4, so Level4 is never picked.
        for (int n = 30; n > 4; n--)
            if (!new File("src/main/assets/maps/Level" + n).exists())
                return n;
        throw new AssertionError("every bundle level is in src/main/assets/maps, so none is fetched from the server");
    }

    /**
     * The bundle's map: Level1's records without those that draw from the level folder's own
     * textures, skeletons and fonts (decoration images, polygons, animations, texts), so the bundle
     * is whole with the map alone.
     */
    static String levelMap() throws java.io.IOException {
        StringBuilder map = new StringBuilder();
        // The lookbehind splits just after each "=====***=====" line, with its optional newline,
        // so every record keeps its own end marker.
        for (String record : new String(Files.readAllBytes(SOURCE_MAP.toPath()), StandardCharsets.UTF_8).split("(?<======\\*\\*\\*=====)\n?")) {
            // The type is the value of the first line after a newline that starts with "type:". A
            // record without one keeps its whole text, which does not start with "decoration", so
            // it is kept.
            String type = record.replaceAll("(?s).*?\ntype:([^\n]*).*", "$1").trim().toLowerCase();
            if (!type.startsWith("decoration"))
                map.append(record).append('\n');
        }
        return map.toString();
    }

    File extracted(String name) {
        // An empty name gives the level's folder itself.
        return new File(LOCAL, "assets_bundles_extracted/maps/Level" + level + (name.isEmpty() ? "" : "/" + name));
    }

    /** A stream that writes to the given one and to copy. */
    static PrintStream copyTo(PrintStream to, ByteArrayOutputStream copy) {
        // Autoflush is on, so lines show up on the console as they are printed.
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                to.write(b);
                copy.write(b);
            }

            public void write(byte[] b, int off, int len) {
                to.write(b, off, len);
                copy.write(b, off, len);
            }
        }, true);
    }

    static int partFiles() {
        // listFiles gives null when the folder does not exist, which counts as no parts.
        File[] parts = new File(LOCAL, "assets_bundles").listFiles((d, n) -> n.contains(".tmp"));
        return parts == null ? 0 : parts.length;
    }

    static void cleanLocalStorage() {
        // Removes the packed bundles, the unpacked folders and the cached checksum answer.
        for (String name : new String[] { "assets_bundles", "assets_bundles_extracted", "recentChecksumResponse.txt" })
            delete(new File(LOCAL, name));
    }

    static void delete(File f) {
        // listFiles gives null for a plain file or a missing one, so the recursion stops there.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    static String post(String url, String body) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection's getInputStream throws an IOException for an error status, which the
        // proxies turn into 404.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving the 32-character form the stored
        // records use.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
