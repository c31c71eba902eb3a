// Test helper: runs the desktop start's MainGame under libGDX's headless backend with FakeGL, on the backend's own loop thread.
package testsupport;

import app.data.MainGame;
import app.game.GameManager;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.taltavik.newgameproject.desktop.DesktopFiles;
import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class HeadlessGame {
    public final MainGame game;
    public final HeadlessApplication app;

    private HeadlessGame(MainGame game, HeadlessApplication app) {
        this.game = game;
        this.app = app;
    }

    /** Starts the game as the desktop launcher does, with fresh preferences, and waits for the splash screen. */
    public static HeadlessGame start() throws Exception {
        final MainGame game = new MainGame(new DesktopPlatform());
        Gdx.gl = Gdx.gl20 = FakeGL.GL;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = Files.createTempDirectory("prefs").toString() + "/";
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {
            public void create() {
                DesktopFiles.install();
                game.create();
            }

            public void render() {
                game.render();
            }
        }, config);
        HeadlessGame h = new HeadlessGame(game, app);
        h.waitFor(() -> GameManager.currentScreen != null, 10000);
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
            throw new AssertionError("the game's thread did not run the task");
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

    public void exit() {
        app.exit();
    }
}
