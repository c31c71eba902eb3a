// Test helper: runs the desktop start's MainGame under libGDX's headless backend with FakeGL, on the backend's own loop thread.
package testsupport;

import app.data.MainGame;
import app.camera.node.CameraManager;
import app.data.Platform;
import app.game.Component;
import app.game.GameManager;
import app.ui.dialog.DialogBox;
import app.ui.dialog.FloatingNotice;
import app.ui.group.CompositeShape;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.utils.FloatArray;
import com.esotericsoftware.spine.SkeletonBounds;
import com.taltavik.newgameproject.desktop.DesktopFiles;
import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class HeadlessGame {
    public final MainGame game;
    public final HeadlessApplication app;
    /** Counted down when the backend's loop has ended (after exit). */
    final CountDownLatch ended = new CountDownLatch(1);
    /**
     * The game started last in this JVM. A start ends it first: two running games would share the
     * game's static screens, and the earlier one (a test that failed before its exit) would go on
     * changing them under the new one.
     */
    static HeadlessGame last;
    /** When set, the next start plays sounds and music through it instead of the backend's silent mock. */
    public static com.badlogic.gdx.Audio audio;

    private HeadlessGame(MainGame game, HeadlessApplication app) {
        this.game = game;
        this.app = app;
    }

    /** Starts the game as the desktop launcher does, with fresh preferences, and waits for the splash screen. */
    public static HeadlessGame start() throws Exception {
        return start(new DesktopPlatform(), false, null);
    }

    /**
     * As start(), on the given platform. With desktop the backend reports itself as the desktop
     * start's Lwjgl3 window does (Gdx.app.getType() is Desktop, not HeadlessDesktop), so the code's
     * desktop branches run. preferencesDirectory (null: a fresh one) lets a test start with stored
     * preferences, written there with new HeadlessPreferences(name, preferencesDirectory).
     */
    public static HeadlessGame start(Platform platform, final boolean desktop, String preferencesDirectory) throws Exception {
        if (last != null)
            last.exit();
        final HeadlessGame[] started = new HeadlessGame[1];
        // The screen a game started earlier in this JVM left behind: this game's first screen is another one
        final Object earlierScreen = GameManager.currentScreen;
        final MainGame game = new MainGame(platform);
        // A new process starts without camera nodes; the game clears them only when a race is left
        // (GameplayScreen.init), so a race an earlier game of this JVM left would lend the next race its nodes
        CameraManager.nodeList = null;
        CameraManager.pendingNodes = null;
        CameraManager.nodesByName = null;
        CameraManager.parentNodesByName = null;
        Gdx.gl = Gdx.gl20 = FakeGL.GL;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = preferencesDirectory != null ? preferencesDirectory : Files.createTempDirectory("prefs").toString() + "/";
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {
            public void create() {
                DesktopFiles.install();
                if (audio != null)
                    Gdx.audio = audio;
                game.create();
                // the window's size, as the desktop window reports it after creation (taps are scaled by it)
                game.resize(game.getVirtualWidth(), game.getVirtualHeight());
            }

            public void render() {
                game.render();
            }

            public void dispose() {
                started[0].ended.countDown();
            }
        }, config) {
            @Override
            public ApplicationType getType() {
                return desktop ? ApplicationType.Desktop : super.getType();
            }
        };
        HeadlessGame h = new HeadlessGame(game, app);
        started[0] = last = h;
        h.waitFor(() -> GameManager.currentScreen != null && GameManager.currentScreen != earlierScreen, 10000);
        return h;
    }

    /** Runs r on the game's thread between frames and waits for it. */
    public void run(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        app.postRunnable(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS))
            throw new AssertionError("the game's thread did not run the task; it is at " + java.util.Arrays.toString(gameThread().getStackTrace()));
    }

    /** The backend's loop thread, which runs the game. */
    public static Thread gameThread() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("HeadlessApplication"))
                return t;
        return Thread.currentThread();
    }

    /** Waits until the condition holds; returns whether it did within the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** A tap at window coordinates (1280x720), as the window would send it. */
    public void tap(int x, int y) throws InterruptedException {
        run(() -> {
            game.touchDown(x, y, 0, 0);
            game.touchUp(x, y, 0, 0);
        });
    }

    /** A key press and release with a libGDX key code, as the window would send it. */
    public void key(int keycode) throws InterruptedException {
        run(() -> {
            game.keyDown(keycode);
            game.keyUp(keycode);
        });
    }

    /** The dialog (DialogBox) open over the current screen, or null. */
    public DialogBox dialog() throws InterruptedException {
        final DialogBox[] open = new DialogBox[1];
        run(() -> {
            Component screen = GameManager.currentScreen;
            for (int i = screen == null || screen.listeners == null ? -1 : screen.listeners.size() - 1; i >= 0 && open[0] == null; i--)
                if (screen.listeners.get(i) instanceof DialogBox)
                    open[0] = (DialogBox) screen.listeners.get(i);
        });
        return open[0];
    }

    /** Taps the button in the given slot of the open dialog, as a player does, and waits until the dialog has closed. */
    public void answerDialog(int slot) throws Exception {
        final DialogBox open = dialog();
        if (open == null)
            throw new AssertionError("no dialog is open");
        FloatingNotice button = open.buttons[slot];
        tap((int) button.getLeft(), (int) button.getTop());
        if (!waitFor(() -> {
            try {
                return dialog() != open;
            } catch (InterruptedException e) {
                return false;
            }
        }, 5000))
            throw new AssertionError("the dialog did not close");
    }

    public void exit() {
        // A level still loading (a test that ends as a new race starts) finishes first, while its
        // game still runs the loading thread's posted work; else it would go on loading beside the
        // next game's level.
        try {
            waitFor(() -> !game.loadingThreadRunning, 30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        app.exit();
        try {
            ended.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Its loading thread (MainGame.startLoadingThread) would go on updating the next game's
        // screens. Stopped only now: while it runs, the ending loop's frames leave the screens to it.
        game.loadingThreadRunning = false;
    }

    /** Taps the middle of a Spine bounding box of the shape, where the screen's own hit test finds it, once it is on screen. */
    public void tap(CompositeShape shape, String box) throws Exception {
        final int[] at = new int[2];
        if (!waitFor(() -> {
            at[0] = at[1] = 0;
            try {
                run(() -> {
                    SkeletonBounds bounds = shape.polygon;
                    for (int i = 0; i < bounds.getBoundingBoxes().size; i++)
                        if (bounds.getBoundingBoxes().get(i).getName().equals(box)) {
                            FloatArray polygon = bounds.getPolygons().get(i);
                            float x = 0, y = 0;
                            for (int j = 0; j < polygon.size; j += 2) {
                                x += polygon.items[j];
                                y += polygon.items[j + 1];
                            }
                            at[0] = (int) (x * 2 / polygon.size);
                            at[1] = (int) (y * 2 / polygon.size);
                        }
                });
            } catch (InterruptedException e) {
                return false;
            }
            return at[0] > 0 && at[0] < 1280 && at[1] > 0 && at[1] < 720;
        }, 20000))
            throw new AssertionError(box + " is on screen");
        tap(at[0], at[1]);
    }
}
