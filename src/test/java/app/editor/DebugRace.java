// Test helper: the desktop start in debug mode (-Dgame.debug=true, the launcher's DebugTools wiring) on the test level's race, with a mouse and keyboard the editor can ask (Gdx.input) and the window's size.
package app.editor;

import app.data.Platform;
import app.effects.LevelManager;
import app.game.GameManager;
import app.menu.levelselect.GameplayScreen;
import app.scene.MenuScene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.taltavik.newgameproject.desktop.DebugTools;
import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.util.HashSet;
import java.util.Set;

import testsupport.HeadlessGame;

final class DebugRace {
    /** The pointer and the held mouse buttons and keys, as the window's Gdx.input reports them. */
    static class Mouse extends MockInput {
        /**
         * The test thread sets these, and the game thread reads them through getX and getY.
         */
        volatile int x, y;
        final Set<Integer> buttons = new HashSet<>();
        final Set<Integer> keys = new HashSet<>();

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public boolean isButtonPressed(int button) {
            return buttons.contains(button);
        }

        @Override
        public boolean isKeyPressed(int key) {
            return keys.contains(key);
        }
    }

    final HeadlessGame game;
    final Mouse mouse = new Mouse();

    DebugRace(HeadlessGame game) {
        this.game = game;
    }

    /** The debug start on the given platform, with the test level's race running. */
    static DebugRace start(Platform platform) throws Exception {
        // AWT is put in headless mode before the game starts.
        System.setProperty("java.awt.headless", "true");
        // These flags are set before the start, so the debug start sees them. exit() clears them
        // again.
        Logger.debugMode = Logger.editorEnabled = true;
        DebugRace race = new DebugRace(HeadlessGame.start(platform, true, null));
        race.game.run(() -> {
            // Replaced on the game thread once the start has run, so the editor reads this input
            // from then on.
            Gdx.input = race.mouse;
            // the window's size (the headless backend reports 0), which Camera.unproject reads
            Gdx.graphics = new MockGraphics() {
                @Override
                public int getWidth() {
                    return 1280;
                }

                @Override
                public int getHeight() {
                    return 720;
                }
            };
            // The console is started and the debug tools installed before level 0 is chosen and
            // event 500 starts the race.
            LogConsole.getInstance().start(null);
            DebugTools.install();
            LevelManager.selectLevel(0);
            app.effects.GameManager.dispatchEvent(500);
        });
        // Fails with an AssertionError rather than handing back a race that never reached gameplay
        // within 20 s.
        if (!race.game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen && GameplayScreen.player != null
                && GameplayScreen.activeScreen == null, 20000))
            throw new AssertionError("the test level's race does not start");
        return race;
    }

    static DebugRace start() throws Exception {
        return start(new DesktopPlatform());
    }

    /** A key pressed and released while the modifier keys are held. */
    void key(int keycode, Integer... held) throws InterruptedException {
        // The modifiers are put in the key set before the key is sent and taken out after it.
        // isKeyPressed therefore answers true for them while the key is handled.
        for (int k : held)
            mouse.keys.add(k);
        game.key(keycode);
        for (int k : held)
            mouse.keys.remove(k);
    }

    /**
     * A left click at the window point the given world point shows at that moment (the view
     * follows the race), the button held while the press is handled.
     */
    void click(float worldX, float worldY, Integer... held) throws InterruptedException {
        // Press and release each convert the world point again on the game thread, because the
        // view may follow the race between them.
        press(worldX, worldY, held);
        release(worldX, worldY, held);
    }

    void press(float worldX, float worldY, Integer... held) throws InterruptedException {
        game.run(() -> {
            mouse.x = viewX(worldX);
            mouse.y = viewY(worldY);
            // Button 0 is marked down before touchDown, so isButtonPressed(0) holds while the
            // press is handled.
            mouse.buttons.add(0);
            for (int k : held)
                mouse.keys.add(k);
            game.game.touchDown(mouse.x, mouse.y, 0, 0);
        });
    }

    void release(float worldX, float worldY, Integer... held) throws InterruptedException {
        game.run(() -> {
            mouse.x = viewX(worldX);
            mouse.y = viewY(worldY);
            // The button is taken out before touchUp. The held keys are taken out only after it,
            // so the modifiers are still down while the release is handled.
            mouse.buttons.remove(0);
            game.game.touchUp(mouse.x, mouse.y, 0, 0);
            for (int k : held)
                mouse.keys.remove(k);
        });
    }

    /** The window x at which the editor sees the world x (GeometryUtils.viewToWorldX inverted). */
    static int viewX(float worldX) {
        // The point's offset from the screen centre is scaled by the zoom. For a 1280-wide screen
        // at zoom 2 with the camera at x 0, world x 1000 gives 640 + (1000 - 640) * 2 = 1360, off
        // the window's right edge.
        float zoom = GameManager.resources.getZoom();
        return Math.round(GameManager.screenWidth / 2 + (worldX - app.game.LevelManager.getInstance().cameraOffset.posX - GameManager.screenWidth / 2) * zoom);
    }

    static int viewY(float worldY) {
        // Same as viewX on the vertical axis, with screenHeight and the camera's y. The result is
        // not flipped.
        float zoom = GameManager.resources.getZoom();
        return Math.round(GameManager.screenHeight / 2 + (worldY - app.game.LevelManager.getInstance().cameraOffset.posY - GameManager.screenHeight / 2) * zoom);
    }

    /** Lets the game run the given number of frames. */
    void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++)
            game.run(() -> {
            });
    }

    /** Ends the game and switches the debug tools off again for the other tests of this JVM. */
    void exit() throws InterruptedException {
        // The game is ended first, then every static the debug start or the tools may have set is
        // reset. Logger gets a fresh module map, and the console is stopped before its instance is
        // dropped.
        game.exit();
        EntityEditor.active2 = false;
        MenuScene.rewardPending = false;
        Logger.debugMode = Logger.editorEnabled = Logger.active = Logger.enabled = false;
        Logger.moduleKeys = null;
        Logger.modules = new app.data.SafeMap<>();
        EntityEditor.instance = null;
        EntityEditor.entityInfos.clear();
        ScreenRecorder.instance = null;
        Log2.activeModule = Log2.instance = null;
        LogConsole.getInstance().stop(null);
        LogConsole.instance = null;
    }
}
