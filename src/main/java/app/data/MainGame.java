/*
 * Runs the game as a libGDX application: create builds the batches and the GameManager, render
 * paces frames and runs fixed update steps, and drawFrame draws the world, the 3D stage and the
 * GUI in drawOrder. All pointer input is rescaled from the real window size to a fixed 1280x720
 * space before it reaches GameManager and the optional Hud; keyboard and controller codes are
 * translated through fixed tables into GameManager key codes. A separate loading thread can take
 * over gameManager.update while loadingThreadRunning is true, and update then skips that call so
 * the game is driven from one thread. The static instance is how other classes reach the running
 * game and its Platform.
 */
package app.data;

import app.editor.EntityEditor;
import app.editor.Log2;
import app.editor.Logger;
import app.editor.ScreenRecorder;
import app.effects.InputStage;
import app.effects.LightingManager;
import app.menu.levelselect.GameplayScreen;
import app.game.CameraShake;
import app.game.GameManager;
import app.game.Initializer;
import app.game.ShakeCamera;
import app.camera.node.CameraManager;
import analytics.AnalyticsManager;
import app.util.ParamMap;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Matrix4;
import com.esotericsoftware.spine.SkeletonMeshRenderer;

import java.util.Random;

public class MainGame extends ApplicationAdapter implements InputProcessor, ControllerListener {
    public GameManager gameManager;
    /**
     * Set in the constructor, so it points to the most recently constructed game; StoreManager
     * reaches the platform through it.
     */
    public static MainGame instance;
    public int viewportWidth;
    public int viewportHeight;
    public int redrawRate;
    /**
     * Wall-clock milliseconds of the last frame render accepted; it starts at 0, so the first
     * frame's large delta is clamped to one step.
     */
    public long lastTime;
    /**
     * Milliseconds of elapsed time not yet consumed by 16 ms update steps; carried from one render
     * call to the next.
     */
    public long accumulator;
    public long lastRLTime;
    /**
     * Layer ids walked in order by drawFrame: 1 is the world batch, 3 the ModelBatch stage, 2 the
     * GUI, so the GUI is drawn last and ends up on top.
     */
    public int[] drawOrder;
    public Matrix4 cameraMatrix;
    public Matrix4 viewPort;
    public Random random;
    public Hud hud;
    /**
     * Id of the thread that ran create, recorded before anything else there.
     */
    public static long mainThreadId;
    /**
     * When true, the loading thread calls gameManager.update and update() skips its own call;
     * setting it false makes that thread return after its current update.
     */
    public boolean loadingThreadRunning;
    /**
     * Reset to zero at the start of every drawFrame and reported as a multiple of the virtual
     * screen area.
     */
    public static double fillRate;
    public static double physicalFillRate;
    public SkeletonMeshRenderer renderQueue;
    public PolygonSpriteBatch batch;
    public ModelBatch stage;
    public Platform platform;
    public boolean rateAppRequested;

    public static void doNothing() {
    }


    /**
     * Runs before create, so gameManager stays null until create; pause, resume and resize check
     * for that.
     */
    public MainGame(Platform platform) {
        this.random = new Random();
        this.loadingThreadRunning = false;
        this.drawOrder = (new int[]{1, 3, 2});
        this.rateAppRequested = false;
        instance = this;
        this.platform = platform;
    }

    /**
     * The fixed virtual resolution, 1280x720, is what all pointer scaling targets and what
     * windowed mode returns to.
     */
    public int getVirtualHeight() {
        return 720;
    }

    public int getVirtualWidth() {
        return 1280;
    }

    /**
     * Scales the raw pointer into virtual space, e.g. y = 540 in a 1080-high viewport gives 540 *
     * 720 / 1080 = 360.
     */
    public int getVirtualPointerY() {
        return (int)(Gdx.input.getY() * (float)this.getVirtualHeight() / this.viewportHeight);
    }

    public int getVirtualPointerX() {
        return (int)(Gdx.input.getX() * (float)this.getVirtualWidth() / this.viewportWidth);
    }

    public void onHomePressed() {
        AnalyticsClient.logHomePressed(GameManager.currentScreen.layer);
    }

    /**
     * The thread calls gameManager.update back to back with no wait between calls, for as long as
     * the flag stays true.
     */
    public void startLoadingThread() {
        this.loadingThreadRunning = true;
        Thread thread = new Thread() {
            @Override
            public void run() {
                while(true) {
                    if (MainGame.this.loadingThreadRunning) {
                        MainGame.this.gameManager.update();
                        System.out.println("Loading Thread.." + Thread.currentThread().getId());
                        continue;
                    }

                    return;
                }
            }
        };
        thread.setName("LoadingThread");
        thread.start();
    }

    public void onActivityResult(int requestCode, int resultCode, String[] data) {
        // A pending rate-app prompt consumes the next result; every other result is forwarded to
        // GameManager with its request code.
        if (this.rateAppRequested) {
            this.rateAppRequested = false;
            ParamMap params = new ParamMap();
            // A result code of 0 is logged as a positive selection and is also the only case that
            // opens the store page.
            params.put("selection", resultCode == 0);
            params.put("launchCount", Storage.getString("launchCount", "0"));
            AnalyticsManager.logEvent("rateApp", params, false);
            if (resultCode == 0) {
                this.platform.openStorePage();
            }

        } else {
            this.gameManager.deliverMessage(requestCode, resultCode, data);
        }
    }

    /** A key from a remote or game controller (KeyAction codes), handled like a keyboard key. */
    public void pressKey(int keycode) {
        keyDown(keycode);
    }

    public void releaseKey(int keycode) {
        keyUp(keycode);
    }

    public void onExit() {
        this.platform.dispose();
    }

    @Override
    public void dispose() {
        Gdx.app.exit();
    }

    @Override
    public void pause() {
        // pause can arrive before create has built the GameManager, hence the null check.
        if (this.gameManager != null) {
            this.gameManager.onPause();
        }

    }

    @Override
    public void resume() {
        if (this.gameManager != null) {
            this.gameManager.onResume();
        }

    }

    @Override
    public boolean touchDragged(int x, int y, int id) {
        // Window coordinates to virtual space, e.g. x = 960 in a 1920-wide window gives 960 * 1280
        // / 1920 = 640.
        int scaledX = (int)((float)(x * this.getVirtualWidth()) / (float)this.viewportWidth);
        int scaledY = (int)((float)(y * this.getVirtualHeight()) / (float)this.viewportHeight);
        this.gameManager.onPointerDragged(id, scaledX, scaledY);
        // The Hud is optional; when set, it receives the same virtual coordinates as GameManager.
        if (this.hud != null) {
            this.hud.pointerMoved(id, scaledX, scaledY);
        }
        return true;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean buttonUp(Controller controller, int buttonCode) {
        // Translates a released controller button into the GameManager code used by buttonDown for
        // the same button, so press and release arrive as a pair; unlisted buttons are reported as
        // unhandled.
        if (buttonCode == 21) {
            this.gameManager.onKeyUp(150);
            return true;
        } else if (buttonCode == 22) {
            this.gameManager.onKeyUp(153);
            return true;
        } else if (buttonCode == 19) {
            this.gameManager.onKeyUp(172);
            return true;
        } else if (buttonCode == 20) {
            this.gameManager.onKeyUp(168);
            return true;
        } else if (buttonCode == 100) {
            this.gameManager.onKeyUp(160);
            return true;
        } else if (buttonCode == 97) {
            this.gameManager.onKeyUp(162);
            return true;
        } else if (buttonCode == 99) {
            this.gameManager.onKeyUp(159);
            return true;
        } else if (buttonCode == 96) {
            this.gameManager.onKeyUp(163);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean axisMoved(Controller controller, int axisCode, float value) {
        return false;
    }

    /**
     * The target codes overlap the keyboard table, e.g. button 21 and key 29 both reach 150 and
     * button 96 and key 42 both reach 163, so the game sees the same action from either device.
     */
    @Override
    public boolean buttonDown(Controller controller, int buttonCode) {
        if (buttonCode == 21) {
            this.gameManager.onKeyDown(150);
            return true;
        } else if (buttonCode == 22) {
            this.gameManager.onKeyDown(153);
            return true;
        } else if (buttonCode == 19) {
            this.gameManager.onKeyDown(172);
            return true;
        } else if (buttonCode == 20) {
            this.gameManager.onKeyDown(168);
            return true;
        } else if (buttonCode == 100) {
            this.gameManager.onKeyDown(160);
            return true;
        } else if (buttonCode == 97) {
            this.gameManager.onKeyDown(162);
            return true;
        } else if (buttonCode == 99) {
            this.gameManager.onKeyDown(159);
            return true;
        } else if (buttonCode == 96) {
            this.gameManager.onKeyDown(163);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void connected(Controller controller) {
    }

    @Override
    public void disconnected(Controller controller) {
    }

    @Override
    public boolean touchDown(int x, int y, int id, int button) {
        int scaledX = (int)((float)(x * this.getVirtualWidth()) / (float)this.viewportWidth);
        int scaledY = (int)((float)(y * this.getVirtualHeight()) / (float)this.viewportHeight);
        // Every touch turns the flag on; keyDown turns it back off.
        GameManager.debugEnabled = true;
        this.gameManager.onPointerPressed(id, scaledX, scaledY);
        if (this.hud != null) {
            // The Hud gets pointerDown before the position, while touchUp sends the position
            // before pointerUp, so the Hud knows the final position at release.
            this.hud.pointerDown(id);
            this.hud.pointerMoved(id, scaledX, scaledY);
        }

        return true;
    }

    @Override
    public boolean touchUp(int x, int y, int id, int button) {
        int scaledX = (int)((float)(x * this.getVirtualWidth()) / (float)this.viewportWidth);
        int scaledY = (int)((float)(y * this.getVirtualHeight()) / (float)this.viewportHeight);
        this.gameManager.onPointerReleased(id, scaledX, scaledY);
        if (this.hud != null) {
            this.hud.pointerMoved(id, scaledX, scaledY);
            this.hud.pointerUp(id);
        }

        return true;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * The viewports are updated only once create has built the GameManager; the stored sizes are
     * the divisors used by every pointer scaling method.
     */
    @Override
    public void resize(int width, int height) {
        if (this.gameManager != null) {
            GameManager.resources.viewport.update(width, height, true);
            GameManager.resources.uiViewport.update(width, height, true);
        }

        LightingManager.resizeBuffer();
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    /**
     * The order is needed: the screen size in GameManager and Initializer.initializeAll come
     * before the GameManager is constructed, and startGame runs last, once the matrices below are
     * set.
     */
    @Override
    public void create() {
        mainThreadId = Thread.currentThread().getId();
        Gdx.input.setInputProcessor(this);
        this.batch = new PolygonSpriteBatch();
        this.renderQueue = new SkeletonMeshRenderer();
        this.renderQueue.setPremultipliedAlpha(false);
        GameManager.screenWidth = this.getVirtualWidth();
        GameManager.screenHeight = this.getVirtualHeight();
        Initializer.initializeAll();
        GameManager gameManager = new GameManager();
        this.gameManager = gameManager;
        // These keep references to the cameras' combined matrices, which libGDX updates in place,
        // so drawFrame always uses the current projection without reading the cameras again.
        this.cameraMatrix = GameManager.resources.camera.combined;
        this.viewPort = GameManager.resources.uiCamera.combined;
        this.gameManager.startGame();
    }

    /**
     * Translates the raw libGDX key code through the same table as keyDown; keys with no entry
     * send nothing to GameManager but are still reported as handled.
     */
    @Override
    public boolean keyUp(int keycode) {
        // Two different raw codes, 4 and 67, both release GameManager code 123.
        if (keycode == 4) {
            this.gameManager.onKeyUp(123);
        } else if (keycode == 67) {
            this.gameManager.onKeyUp(123);
        } else if (keycode == 7) {
            this.gameManager.onKeyUp(113);
        } else if (keycode == 8) {
            this.gameManager.onKeyUp(104);
        } else if (keycode == 9) {
            this.gameManager.onKeyUp(105);
        } else if (keycode == 10) {
            this.gameManager.onKeyUp(106);
        } else if (keycode == 11) {
            this.gameManager.onKeyUp(107);
        } else if (keycode == 12) {
            this.gameManager.onKeyUp(108);
        } else if (keycode == 13) {
            this.gameManager.onKeyUp(109);
        } else if (keycode == 14) {
            this.gameManager.onKeyUp(110);
        } else if (keycode == 15) {
            this.gameManager.onKeyUp(111);
        } else if (keycode == 16) {
            this.gameManager.onKeyUp(112);
        } else if (keycode == 62) {
            this.gameManager.onKeyUp(176);
        } else if (keycode == 66) {
            this.gameManager.onKeyUp(118);
        } else if (keycode == 59) {
            this.gameManager.onKeyUp(179);
        } else if (keycode == 112) {
            this.gameManager.onKeyUp(177);
        } else if (keycode == 61) {
            this.gameManager.onKeyUp(178);
        } else if (keycode == 129) {
            this.gameManager.onKeyUp(180);
        } else if (keycode == 29) {
            this.gameManager.onKeyUp(150);
        } else if (keycode == 30) {
            this.gameManager.onKeyUp(151);
        } else if (keycode == 31) {
            this.gameManager.onKeyUp(152);
        } else if (keycode == 32) {
            this.gameManager.onKeyUp(153);
        } else if (keycode == 33) {
            this.gameManager.onKeyUp(154);
        } else if (keycode == 34) {
            this.gameManager.onKeyUp(155);
        } else if (keycode == 35) {
            this.gameManager.onKeyUp(156);
        } else if (keycode == 36) {
            this.gameManager.onKeyUp(157);
        } else if (keycode == 37) {
            this.gameManager.onKeyUp(158);
        } else if (keycode == 38) {
            this.gameManager.onKeyUp(159);
        } else if (keycode == 39) {
            this.gameManager.onKeyUp(160);
        } else if (keycode == 40) {
            this.gameManager.onKeyUp(161);
        } else if (keycode == 41) {
            this.gameManager.onKeyUp(162);
        } else if (keycode == 42) {
            this.gameManager.onKeyUp(163);
        } else if (keycode == 19) {
            this.gameManager.onKeyUp(114);
        } else if (keycode == 20) {
            this.gameManager.onKeyUp(115);
        } else if (keycode == 21) {
            this.gameManager.onKeyUp(116);
        } else if (keycode == 22) {
            this.gameManager.onKeyUp(117);
        } else if (keycode == 44) {
            this.gameManager.onKeyUp(165);
        } else if (keycode == 45) {
            this.gameManager.onKeyUp(166);
        } else if (keycode == 46) {
            this.gameManager.onKeyUp(167);
        } else if (keycode == 47) {
            this.gameManager.onKeyUp(168);
        } else if (keycode == 48) {
            this.gameManager.onKeyUp(169);
        } else if (keycode == 49) {
            this.gameManager.onKeyUp(170);
        } else if (keycode == 50) {
            this.gameManager.onKeyUp(171);
        } else if (keycode == 51) {
            this.gameManager.onKeyUp(172);
        } else if (keycode == 52) {
            this.gameManager.onKeyUp(173);
        } else if (keycode == 53) {
            this.gameManager.onKeyUp(174);
        }

        // In debug mode the editor receives the raw key code, whether or not the table above
        // mapped it.
        if (Logger.debugMode) {
            EntityEditor.getInstance().onAction(keycode);
        }

        return true;
    }

    /**
     * The vertical scroll is truncated toward zero, so a fractional step such as 0.5 becomes 0;
     * the event is consumed only while EntityEditor.active2 is set.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        int amount = (int) amountY;
        if (EntityEditor.active2) {
            EntityEditor.adjustZoom(amount);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same code table as keyUp; a change to one table has to be made in the other or a
     * key's press and release reach different GameManager codes.
     */
    @Override
    public boolean keyDown(int keycode) {
        System.out.println("Consuming Keycode = " + keycode);
        if (keycode != 4 && keycode != 24 && keycode != 25) {
            GameManager.debugEnabled = false;
        }

        // Code 254 toggles between fullscreen on the current monitor and a 1280x720 window, only
        // where display mode changes are supported.
        if (keycode == 254 && Gdx.graphics.supportsDisplayModeChange()) {
            if (!Gdx.graphics.isFullscreen()) {
                Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode(Gdx.graphics.getMonitor()));
            } else {
                Gdx.graphics.setWindowedMode(this.getVirtualWidth(), this.getVirtualHeight());
            }
        }

        // After any key press the flag is false; only touchDown sets it back to true.
        GameManager.debugEnabled = false;

        // InputStage.init runs on every key press; an exception from it is printed and the key is
        // still translated below.
        try {
            InputStage.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keycode == 4) {
            this.gameManager.onKeyDown(123);
        } else if (keycode == 67) {
            this.gameManager.onKeyDown(123);
        } else if (keycode == 7) {
            this.gameManager.onKeyDown(113);
        } else if (keycode == 8) {
            this.gameManager.onKeyDown(104);
        } else if (keycode == 9) {
            this.gameManager.onKeyDown(105);
        } else if (keycode == 10) {
            this.gameManager.onKeyDown(106);
        } else if (keycode == 11) {
            this.gameManager.onKeyDown(107);
        } else if (keycode == 12) {
            this.gameManager.onKeyDown(108);
        } else if (keycode == 13) {
            this.gameManager.onKeyDown(109);
        } else if (keycode == 14) {
            this.gameManager.onKeyDown(110);
        } else if (keycode == 15) {
            this.gameManager.onKeyDown(111);
        } else if (keycode == 16) {
            this.gameManager.onKeyDown(112);
        } else if (keycode == 62) {
            this.gameManager.onKeyDown(176);
        } else if (keycode == 66) {
            this.gameManager.onKeyDown(118);
        } else if (keycode == 59) {
            this.gameManager.onKeyDown(179);
        } else if (keycode == 112) {
            this.gameManager.onKeyDown(177);
        } else if (keycode == 61) {
            this.gameManager.onKeyDown(178);
        } else if (keycode == 129) {
            this.gameManager.onKeyDown(180);
        } else if (keycode == 29) {
            this.gameManager.onKeyDown(150);
        } else if (keycode == 30) {
            this.gameManager.onKeyDown(151);
        } else if (keycode == 31) {
            this.gameManager.onKeyDown(152);
        } else if (keycode == 32) {
            this.gameManager.onKeyDown(153);
        } else if (keycode == 33) {
            this.gameManager.onKeyDown(154);
        } else if (keycode == 34) {
            this.gameManager.onKeyDown(155);
        } else if (keycode == 35) {
            this.gameManager.onKeyDown(156);
        } else if (keycode == 36) {
            this.gameManager.onKeyDown(157);
        } else if (keycode == 37) {
            this.gameManager.onKeyDown(158);
        } else if (keycode == 38) {
            this.gameManager.onKeyDown(159);
        } else if (keycode == 39) {
            this.gameManager.onKeyDown(160);
        } else if (keycode == 40) {
            this.gameManager.onKeyDown(161);
        } else if (keycode == 41) {
            this.gameManager.onKeyDown(162);
        } else if (keycode == 42) {
            this.gameManager.onKeyDown(163);
        } else if (keycode == 19) {
            this.gameManager.onKeyDown(114);
        } else if (keycode == 20) {
            this.gameManager.onKeyDown(115);
        } else if (keycode == 21) {
            this.gameManager.onKeyDown(116);
        } else if (keycode == 22) {
            this.gameManager.onKeyDown(117);
        } else if (keycode == 44) {
            this.gameManager.onKeyDown(165);
        } else if (keycode == 45) {
            this.gameManager.onKeyDown(166);
        } else if (keycode == 46) {
            this.gameManager.onKeyDown(167);
        } else if (keycode == 47) {
            this.gameManager.onKeyDown(168);
        } else if (keycode == 48) {
            this.gameManager.onKeyDown(169);
        } else if (keycode == 49) {
            this.gameManager.onKeyDown(170);
        } else if (keycode == 50) {
            this.gameManager.onKeyDown(171);
        } else if (keycode == 51) {
            this.gameManager.onKeyDown(172);
        } else if (keycode == 52) {
            this.gameManager.onKeyDown(173);
        } else if (keycode == 53) {
            this.gameManager.onKeyDown(174);
        }

        // Key presses go to the editor's onKey, releases to onAction.
        if (Logger.debugMode) {
            EntityEditor.getInstance().onKey(keycode);
        }

        return true;
    }

    /**
     * Paces the game: render first busy-waits until 16 ms have passed, then turns the elapsed time
     * into whole update steps and draws one frame.
     */
    @Override
    public void render() {
        this.platform.requestRender();
        long synchStart = System.nanoTime();
        this.lastRLTime = System.nanoTime();
        long now = System.currentTimeMillis();

        // wait until at least 16 ms have passed since the last frame
        long delta;
        for(delta = now - this.lastTime; delta < 16L; delta = now - this.lastTime) {
            now = System.currentTimeMillis();
        }

        this.lastTime = now;
        // Long gaps are not caught up; e.g. a 500 ms gap after a pause counts as one 16 ms step
        // instead of about 31.
        if (delta > 80L) {
            delta = 16L;
        }

        this.accumulator += delta;
        long updateStart = System.nanoTime();

        // fixed 16 ms update steps; a remainder of 4 ms or less is dropped
        for(; this.accumulator >= 16L; this.accumulator = this.accumulator - 16L <= 4L ? 0L : this.accumulator - 16L) {
            this.update();
        }

        this.drawFrame();
        long frameEnd = System.nanoTime();
    }

    /**
     * Resets the per-frame counters, draws each layer listed in drawOrder with its own projection,
     * then updates the lighting state for the next frame.
     */
    public void drawFrame() {
        fillRate = 0.0D;
        physicalFillRate = 0.0D;
        this.redrawRate = 0;
        Log2.drawCount = 0;

        int length = this.drawOrder.length;
        for(int index = 0; index < length; ++index) {
            int layer = this.drawOrder[index];
            switch(layer) {
                case 1:
                    // During a camera shake the camera is resynced before the world is drawn, so
                    // the shaken position is used this frame.
                    if (ShakeCamera.shaking || CameraShake.active) {
                        GameManager.resources.syncCamera();
                    }

                    this.batch.begin();
                    this.batch.setProjectionMatrix(this.cameraMatrix);
                    this.gameManager.render(this.batch, 0.0F);
                    // The light buffer drawn here is the one filled by renderLights at the end of
                    // the previous drawFrame, since this layer runs before the light pass below.
                    if (GameplayScreen.nitroActive && CameraManager.isActive()) {
                        LightingManager.drawLightBuffer(this.batch);
                    }

                    this.batch.end();
                    break;
                case 2:
                    this.batch.begin();
                    this.batch.setProjectionMatrix(this.viewPort);
                    this.gameManager.renderGui(this.batch);
                    this.batch.end();
                    break;
                case 3:
                    ModelBatch stage = this.stage;
                    if (stage != null) {
                        stage.begin(GameManager.resources.camera);
                        stage.end();
                    }
                    break;
                default:
                    break;
            }
        }

        // Lights are interpolated every frame, whether or not the light pass runs.
        LightingManager.lerpLights();
        if (GameplayScreen.nitroActive && CameraManager.isActive()) {
            LightingManager.clearLightBuffer();
            LightingManager.renderLights(this.batch);
            LightingManager.resetBufferState();
        } else {
            // No light pass this frame (the fade-off may have settled in lerpLights): what the
            // level collected for it is dropped with the frame, before its entities are disposed.
            LightingManager.deferredActors.clear();
        }

        if (Log2.enabled) {
            // The fill counters are divided by the virtual area 1280 * 720 = 921600, so 1843200
            // filled pixels print as 2.000 screens.
            Log2.put("pixel_fill (screens)", String.format("%.3f", Double.valueOf(fillRate / (this.getVirtualWidth() * this.getVirtualHeight()))));
            Log2.put("texture_fill (screens)", String.format("%.3f", Double.valueOf(physicalFillRate / (this.getVirtualWidth() * this.getVirtualHeight()))));
            if (ScreenRecorder.isRecording()) {
                ScreenRecorder.getInstance().renderOverlay(this.batch);
            }

            this.batch.begin();
            this.batch.setProjectionMatrix(this.viewPort);
            this.batch.end();
        }

    }

    /**
     * One fixed step: the counters restart every step, and GameManager is updated here only while
     * no loading thread does it; the Hud is updated either way.
     */
    public void update() {
        Log2.drawCount = 0;
        Log2.updateCount = 0;
        if (!this.loadingThreadRunning) {
            this.gameManager.update();
        }

        if (this.hud != null) {
            this.hud.update();
        }

    }

    public void shutdown() {
        AnalyticsManager.endSession();
        // Waits 100 ms after ending the analytics session before the application exits.
        PlatformService.sleepThread(100);
        Gdx.app.exit();
    }

    public String getPlatformTag() {
        return this.platform.getPlatformName();
    }

    public String getPlatformInfo() {
        return this.platform.getVersionCode();
    }
}
