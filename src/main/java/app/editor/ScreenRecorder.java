/*
 * Records gameplay as a numbered PNG sequence, encodes it with ffmpeg, and takes single
 * screenshots. startRecording sets up shared static state: the output folder, the frame counter
 * and a writer thread pool. While recording is set, each renderOverlay call draws the pointer,
 * reads the framebuffer on the render thread and hands the PNG write to the pool. stopRecording
 * clears the flag, waits for pending writes and runs ffmpeg over the frames, adding audio.mp3 when
 * the folder has one. onAction binds a screenshot key and a start/stop toggle; starting also
 * launches a separate ffmpeg audio capture into that folder.
 */
package app.editor;

import app.data.MainGame;
import app.data.PlatformService;
import app.data.Texture;
import app.game.LevelManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.Array;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ScreenRecorder extends RecorderBase {
    public static ScreenRecorder instance;
    public static ExecutorService executor;
    public static int threadCount;
    public static long shutdownTimeout;
    public static int frameIndex;
    public static String outputDir;
    public static long lastRotateTime;
    public static boolean recording;
    public Object ffmpegProcess = null;
    public static Texture pointerTexture;

    /**
     * Sets the static pool size and the shutdown wait in seconds, so each construction changes
     * them for every later recording.
     */
    public ScreenRecorder(int threads, int timeoutSeconds) {
        threadCount = threads;
        shutdownTimeout = timeoutSeconds;
        pointerTexture = new Texture("/donotdelete/pointer.png");
    }

    /**
     * Captures at full resolution and saves on the caller's thread with rows flipped; recorded
     * frames are instead saved at half size without flipping and are flipped later by ffmpeg.
     */
    public static void takeScreenshot(String outPath) {
        ScreenshotTask task = new ScreenshotTask(outPath);
        task.captureScaled(0, 0, MainGame.instance.viewportWidth, MainGame.instance.viewportHeight, 1f);
        task.saveToFile(true);
    }

    public static void encodeVideo() {
        // Waits up to shutdownTimeout seconds for queued frame writes, so frames are on disk
        // before ffmpeg reads them unless the wait times out.
        shutdownExecutor();

        String ffmpegPath = "\"" + ffmpegPath() + "\"";
        String videoOut = "\"" + outputDir + "%d.png" + "\"";
        // The output name is the frame folder's path without its trailing slash plus .mp4, placed
        // beside the folder: .../debug/run/ becomes .../debug/run.mp4. This depends on
        // startRecording having made outputDir end with a slash.
        String audioOut = "\"" + outputDir.substring(0, outputDir.length() - 1) + ".mp4" + "\"";
        if (new File(outputDir + "audio.mp3").getAbsoluteFile().exists()) {
            // Frames are read as 30 fps input and written at 60 fps as H.264 yuv420p. The scale
            // filter rounds each dimension down to an even number (1279x719 becomes 1278x718),
            // which yuv420p needs. vflip corrects the bottom-up rows of the frames, which were
            // saved unflipped.
            MainGame.instance.platform.runCommand(
                    ffmpegPath +
                            " -framerate 30 -i " + videoOut +
                            " -i \"" + outputDir + "audio.mp3\"" +
                            " -c:v libx264 -r 60 -pix_fmt yuv420p" +
                            " -vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2,vflip\" " + audioOut);
        } else
            MainGame.instance.platform
                    .runCommand(ffmpegPath +
                            " -framerate 30 -i " + videoOut +
                            " -c:v libx264 -r 60 -pix_fmt yuv420p" +
                            " -vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2,vflip\" " + audioOut);
    }

    /**
     * The Windows build's ffmpeg, tools/ffmpeg/bin/ffmpeg beside the "desktop" folder of its class
     * path; where the class path has no such folder (the desktop start here), the ffmpeg on the PATH.
     */
    public static String ffmpegPath() {
        String jarPath = ScreenRecorder.class.getClassLoader().getResource("").getPath();
        if (jarPath.lastIndexOf("desktop") < 0)
            return "ffmpeg";
        // For example, a class-path root of /C:/game/desktop/build/ gives
        // C:/game/tools/ffmpeg/bin/ffmpeg, where substring(1, ...) drops the slash before the
        // drive letter.
        return jarPath.substring(1, jarPath.lastIndexOf("desktop")) + "tools/ffmpeg/bin/ffmpeg";
    }

    /**
     * Created on the first call with 2 writer threads and a 60 second wait.
     */
    public static ScreenRecorder getInstance() {
        if (instance == null) {
            instance = new ScreenRecorder(2, 60);
        }
        return instance;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void captureFrame() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat ft = new SimpleDateFormat("hh-mm-ss a (dd-MMM)");
        // Frame names are the bare counter, matching the %d.png pattern given to ffmpeg in
        // encodeVideo; the counter restarts at 0 in startRecording and rises by one per frame.
        String filePath = outputDir + (frameIndex++) + ".png";
        ScreenshotTask task = new ScreenshotTask(filePath);
        // Pixels are read here, on the thread that called renderOverlay; only the PNG encoding
        // runs on the pool.
        task.captureScaled(0, 0, MainGame.instance.viewportWidth, MainGame.instance.viewportHeight, 0.5f);
        executor.execute(task);
        // every five minutes wait for pending frame writes and start a fresh pool
        if (PlatformService.currentTimeMillis() - lastRotateTime > 5 * 60 * 1000) {
            // After 300000 ms (five minutes), this wait blocks the render thread for up to
            // shutdownTimeout seconds while queued frames finish.
            shutdownExecutor();
            executor = Executors.newFixedThreadPool(threadCount);
            lastRotateTime = PlatformService.currentTimeMillis();
        }
    }

    public static void startRecording(String outFolder) {
        if (recording) {
            Logger.logWithLevel("Already recording video!!!", (short) 2);
            return;
        }

        // A trailing slash lets frame paths and the .mp4 name be built by plain concatenation.
        if (!outFolder.endsWith("/"))
            outFolder = outFolder + "/";

        frameIndex = 0;
        outputDir = outFolder;
        // Each recording gets a fresh pool, because shutdownExecutor leaves the previous one
        // unable to take tasks.
        executor = Executors.newFixedThreadPool(threadCount);
        recording = true;
        lastRotateTime = PlatformService.currentTimeMillis();
    }

    public static void stopRecording() {
        if (!recording) {
            Logger.logWithLevel("Not recording video!!!", (short) 2);
            return;
        }

        // The flag is cleared before encoding, so renderOverlay adds no more frames to the
        // sequence being encoded.
        recording = false;
        encodeVideo();
    }

    public static void shutdownExecutor() {
        // Stops new tasks but lets queued writes finish; if the waiting thread is interrupted,
        // shutdownNow interrupts running writes and drops queued ones.
        executor.shutdown();
        try {
            executor.awaitTermination(shutdownTimeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void onKey(int keyCode) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void render(PolygonSpriteBatch batch, float delta) {

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onAction(int keyCode) {
        if (keyCode == 163) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat ft = new SimpleDateFormat("hh-mm-ss a (dd-MMM)");
            String filePath = "C:/Users/devuser/Desktop/debug/" +
                    ft.format(calendar.getTime()) + ".png";
            takeScreenshot(filePath);
            Log2.setMessageStyle(0, 255, 0, 150, 200);
            Log2.showMessage("Screenshot Saved", 3000);
            // After saving, prints each entry of the level's draw queue with its index, then the
            // total, in yellow ANSI colour.
            Array list = LevelManager.getInstance().drawQueue;
            Logger.printColored(
                    "Name Of All Entities Drawn on screen ", (short) 1, "\u001b[33m",
                    "\u001b[0m");

            for (int i = 0; i < list.size; i++) {
                Logger.printColored(
                        "" + i + " " + list.get(i), (short) 1, "\u001b[33m", "\u001b[0m");
            }
            Logger.printColored("Total number of entities drawn on screen " + list.size, (short) 1, "\u001b[33m", "\u001b[0m");
        }
        if (keyCode == 162) {
            // The same key toggles recording: when recording, the audio capture is told to stop
            // before the frames are encoded.
            if (isRecording()) {
                Logger.setVerbose(true);
                // "q" makes the running ffmpeg audio capture finish
                MainGame.instance.platform.sendToProcess(ffmpegProcess, "q");
                stopRecording();
                Log2.setMessageStyle(255, 255, 255, 150, 200);
                Log2.showMessage("Saved Video", 6000);
            } else {
                Logger.setVerbose(true);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat ft = new SimpleDateFormat("hh-mm-ss a (dd-MMM)");
                // Each recording gets its own folder under the home Desktop/debug folder, named by
                // the current time. Backslashes from the home path become forward slashes to match
                // the rest of the path building.
                String outPath = System.getProperty("user.home") + "/Desktop/debug/" + ft.format(calendar.getTime())
                        + "/";
                outPath = outPath.replace("\\", "/");
                new File(outPath).mkdirs();
                startRecording(outPath);

                // The audio capture writes audio.mp3 into the frame folder, which is the file
                // encodeVideo checks for. Its process handle is kept in ffmpegProcess for the stop
                // branch.
                String ffmpegPath = ffmpegPath();
                String command = ffmpegPath + " -y -f dshow -i" +
                        " audio=\"Stereo Mix (Realtek High Definition Audio)\" " +
                        "\"" + outPath + "audio.mp3\"";
                ffmpegProcess = MainGame.instance.platform.runCommand(command);
                // Blocks the calling thread for one second before the on-screen notice.
                PlatformService.sleepThread(1000);
                Log2.showMessage("Recording", 3000);
                Log2.setMessageStyle(255, 0, 0, 150, 200);
            }
        }

    }

    @Override
    public void onDrag(int x, int y, int pointer) {

    }

    @Override
    public void renderOverlay(PolygonSpriteBatch batch) {
        // The pointer is drawn only while the batch is drawing. The flush pushes pending sprites
        // to the framebuffer, so the frame read in captureFrame includes everything drawn so far.
        if (recording) {
            if (batch.isDrawing())
                Texture.draw(batch, pointerTexture,
                        Gdx.input.getX(), Gdx.input.getY());
            batch.flush();
            captureFrame();
        }
    }

    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onStop(String tag) {

    }

    @Override
    public void setTag(String tag) {

    }

    @Override
    public void setLabel(String tag) {

    }

    @Override
    public void onRecycle() {

    }

    @Override
    public void onTouch(int x, int y) {

    }

    @Override
    public void onRelease(int x, int y, int pointer) {

    }

    @Override
    public void onPress(int x, int y, int pointer) {

    }

    @Override
    public void onCommandArgs(int pointer, int button, String[] args) {

    }

    @Override
    public void onEnd() {

    }

}
