/*
 * Routes the platform's lifecycle, key, pointer and swipe events to the screen held in the static
 * currentScreen, and drives that screen's per-frame update and drawing. When a screen has
 * listeners, they take input in place of the screen and are visited from last to first, while
 * rendering runs from first to last. Press and release stop at the first listener that claims the
 * event. Most handlers warn when no screen is set, catch and log exceptions, and pass the input to
 * Logger's input recorder. Key and pointer-press values are concatenated into inputBuffer until a
 * device UUID can be derived and stored.
 */
package app.game;

import ad.manager.AdManager;
import app.data.MainGame;
import app.data.PlatformService;
import app.data.Sound;
import app.data.Storage;
import app.data.Texture;
import app.editor.Log2;
import app.editor.Logger;
import app.effects.InputStage;
import app.scene.MenuScene;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class GameManager {

    /**
     * Set in the constructor and cleared by resetState; moveViewport and startGame reach the
     * viewport through it.
     */
    public static GameManager instance;
    public static int screenWidth;
    public static int screenHeight;
    public static ShakeCamera resources;

    public static boolean paused;
    /**
     * Receives every event; when its listeners list is non-empty, the listeners take over input
     * handling.
     */
    public static Component currentScreen;

    public static int frameCounter;
    public static boolean uuidStored;
    /**
     * Decimal digits of recorded inputs, concatenated; resetState sets it to an empty string.
     */
    public static String inputBuffer;
    public static String uuid;
    /**
     * Batch render-call count copied after render and shown by renderGui's overlay.
     */
    public static int renderCalls;
    public static int updateCount;
    public static int previousLayer;
    public static boolean debugEnabled;

    /**
     * Supplies the coordinates of pointer events synthesized from keys; it is created in startGame
     * and moved by moveViewport.
     */
    public Vector3 viewport;

    public FrameTimer frameTimer = new FrameTimer(2.0F);
    /**
     * These microsecond timings are logged every frame by render but refreshed only on frames the
     * timer samples.
     */
    public long updateTimeUs;
    public long frameStartNanos;
    public long paintTimeUs;

    /**
     * Derives the id from everything collected so far and saves it under "UUID"; setting
     * uuidStored stops recordInput from collecting more.
     */
    public static void saveUuid() {
        String id = PlatformService.makeUniqueId(inputBuffer);
        uuid = id;
        uuidStored = true;
        Storage.putString("UUID", id);
    }

    // collects input values until there are enough to derive the UUID
    public void recordInput(int a, int b) {
        if (!uuidStored) {
            // Each call appends both numbers as decimal text: a press at (120, 340) adds "120340",
            // so three such presses (18 characters) pass the 13-character threshold.
            inputBuffer = inputBuffer + a + b;
        }
        if (!uuidStored && inputBuffer.length() > 13) {
            saveUuid();
        }
    }

    public static int getPointerX() {
        return MainGame.instance.getVirtualPointerX();
    }

    public static int getPointerY() {
        return MainGame.instance.getVirtualPointerY();
    }

    /**
     * Initializer.initializeAll calls this; it leaves inputBuffer empty so that recordInput starts
     * collecting afresh.
     */
    public static void resetState() {
        instance = null;
        currentScreen = null;
        uuidStored = false;
        inputBuffer = "";
        uuid = "";
    }

    /**
     * Truncates to whole pixels, and needs both instance and its viewport to exist.
     */
    public static void moveViewport(float x, float y) {
        instance.viewport.posX = (int) x;
        instance.viewport.posY = (int) y;
    }

    public GameManager() {
        try {
            // Assigned first, so the static instance exists even if a later step throws.
            instance = this;
            resources = new ShakeCamera();
            Sound.getPriority("/audio/click.wav");

            // The result of this call is not kept.
            PlatformService.isSupported();

            // Only the presence of a stored id is recorded, and uuid itself is not loaded here. A
            // stored id still stops any further input collection.
            String stored = Storage.getString("UUID", null);
            uuidStored = stored != null;
            frameTimer.start();
        }
        catch (Exception e_) {
            Logger.logError("GameManager->constructor", e_);
            PlatformService.reportError("GameManager->constructor", e_);
        }
    }

    public void onKeyDown(int key) {
        // Starts the input frame before anything sees the key; update ends it with
        // InputStage.endFrame.
        InputStage.beginFrame();

        // In debug mode this key reloads the default atlases, even when no screen is set.
        if (key == 178 && Logger.debugMode) {
            Texture.loadDefaultAtlases();
        }

        try {
            if (currentScreen == null) {
                Logger.warn("Game.keyPressed:->currentCanvas null", (short) 0x40);
            } else {
                // Unlike the other inputs, the screen's own onKey runs here even when the screen
                // has listeners.
                currentScreen.onKey(key);
                InputStage.onKeyDown(key);
                boolean isStart = false;

                // These codes are turned into a pointer press with pointer id 0 at the viewport
                // position.
                if (key == 23 || key == 108 || key == 118) {
                    isStart = true;
                }
                else if (key == 123 || key == 131) {
                    if (currentScreen.listeners.size() > 0) {
                        for (int i = currentScreen.listeners.size() - 1; i >= 0; i--) {
                            currentScreen.listeners.get(i).onResume();
                        }
                    } else {
                        currentScreen.onResume();
                    }
                }
                else if (key == 150 || key == 161) {
                    isStart = true;
                }
                
                if (isStart) {
                    // This goes through onPointerPressed, which also feeds recordInput and records
                    // a press, so such a key is recorded both as a key and as a press.
                    onPointerPressed(0, (int) viewport.posX, (int) viewport.posY);
                }
            }
            // Runs even when no screen is set, so keys keep feeding the UUID buffer.
            recordInput(key, key);
            Logger.getInputRecorder().recordKeyPress(key);
        }
        catch (Exception e) {
            Logger.logError("GameManager->keyPressed", e);
            PlatformService.reportError("GameManager->keyPressed", e);
        }
    }

    public void onKeyUp(int key) {
        try {
            if (currentScreen == null) {
                Logger.warn("Game.keyReleased:->currentCanvas null", (short) 0x40);
            } else {
                // The order is the reverse of onKeyDown: the input stage hears the release before
                // the screen's onAction.
                InputStage.onKeyUp(key);
                currentScreen.onAction(key);
                boolean isStart = false;

                if (key == 23 || key == 108 || key == 118) {
                    isStart = true;
                }
                else if (key == 150 || key == 161) {
                    isStart = true;
                }
                
                if (isStart) {
                    // Mirrors, for the same codes, the press that onKeyDown synthesizes.
                    onPointerReleased(0, (int) viewport.posX, (int) viewport.posY);
                }
            }
            Logger.getInputRecorder().recordKeyRelease(key);
        }
        catch (Exception e) {
            Logger.logError("GameManager->keyReleased", e);
            PlatformService.reportError("GameManager->keyReleased", e);
        }
    }

    public void onBackPressed() {
        try {
            // The back action goes straight to the screen and skips listeners, unlike codes 123
            // and 131 in onKeyDown. In debug mode a pending reward blocks it and sends it to the
            // warning branch.
            if (currentScreen != null && (!Logger.debugMode || !MenuScene.rewardPending)) {
                currentScreen.onResume();
            }
            else {
                Logger.warn("Game.onBackKey:->currentCanvas null", (short) 0x40);
            }
            // Recorded as key 131 whichever branch ran.
            Logger.getInputRecorder().recordKeyPress(131);
        }
        catch (Exception e) {
            Logger.logError("GameManager->onBackKey", e);
            PlatformService.reportError("GameManager->onBackKey", e);
        }
    }

    public void render(PolygonSpriteBatch g, float dt) {
        try {
            // Shares frameStartNanos with update; each method restarts it before timing its own
            // work.
            frameStartNanos = System.nanoTime();

            if (currentScreen != null) {
                Texture.clearScreen();

                int i;
                // The screen draws first and then the listeners in list order, so the last
                // listener is on top. Input visits listeners in reverse, so that same listener is
                // asked first.
                currentScreen.render(g, dt);

                for (i = 0; i < currentScreen.listeners.size(); i++) {
                    currentScreen.listeners.get(i).render(g, dt);
                }
                int layer = currentScreen.layer;

            } else {
                Logger.warn("Game.paint:->currentCanvas null", (short) 0x40);
                Texture.clearColor(Color2.BLACK);
                Texture.clearScreen();
            }

            // Paint time is sampled only on frames where the timer's frame count reads zero;
            // otherwise the last sample is kept.
            if (frameTimer.getFrames() == 0) {
                paintTimeUs = (System.nanoTime() - frameStartNanos) / 1000L;
            }

            renderCalls = MainGame.instance.batch.renderCalls;

            if (Log2.enabled) {
                Log2.logValue("rc", MainGame.instance.batch.renderCalls);
            }

            Log2.logValue("UpdateTime us", updateTimeUs);
            Log2.logValue("PaintTime us", paintTimeUs);
            String totalTime = (paintTimeUs + updateTimeUs) + " / 16666";

            Log2.logValue("TotalFrameTime us", totalTime);

            Logger.drawOverlay(g);
        }
        catch (Exception e2) {
            // Unlike the other handlers, a render failure is only printed; it is not logged
            // through Logger or reported.
            e2.printStackTrace();
            e2.getStackTrace();

            if (!Logger.debugMode) {
            }
        }
    }

    public void renderGui(PolygonSpriteBatch g) {
        try {
            // 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, which give standard alpha
            // blending for the GUI pass.
            g.setBlendFunction(770, 771);

            if (currentScreen != null) {
                int gri;
                int i;
                currentScreen.renderOverlay(g);

                for (i = 0; i < currentScreen.listeners.size(); i++) {
                    currentScreen.listeners.get(i).renderOverlay(g);
                }

                gri = currentScreen.layer;

                if (Log2.overlayEnabled) {
                    // Debug counters are drawn along the top edge at 10% and 17% of the screen
                    // width.
                    Texture.drawText(g, "rc: " + renderCalls, screenWidth * 0.1f, screenHeight * 0.0f);
                    Texture.drawText(g, "pe: " + Log2.particleCount, screenWidth * 0.17f, screenHeight * 0.0f);
                }

                if (Log2.enabled) {
                    Log2.logValue("rc_gui", MainGame.instance.batch.renderCalls);
                }
            } else {
                Logger.warn("Game.paintGUI:->currentCanvas null", (short) 0x40);

                // Outside debug mode, a missing screen ends the GUI pass before the recorder and
                // input stage draw; in debug mode they still draw.
                if (!Logger.debugMode) {
                    return;
                }
            }

            Logger.getInputRecorder().recordGui(g);
            InputStage.renderInput(g);
        }
        catch (Exception e_) {
            Logger.logError("GameManager->paintGUI", e_);
            PlatformService.reportError("GameManager->paintGUI", e_);
        }
    }


    public void handleSwipe(int dir, int deltaMs) {
        try {
            if (currentScreen != null) {
                if (currentScreen.listeners.size() > 0) {
                    // Every listener gets the swipe, from last to first, and no listener can stop
                    // it.
                    for (int i = currentScreen.listeners.size() - 1; i >= 0; i--) {
                        currentScreen.listeners.get(i).onTouch(dir, deltaMs);
                    }
                } else {
                    currentScreen.onTouch(dir, deltaMs);
                }
            } else {
                Logger.warn("Game.handleSwipe:->currentCanvas null", (short) 0x40);
            }

            Logger.getInputRecorder().recordSwipe(dir, deltaMs);
        }
        catch (Exception e) {
            Logger.logError("GameManager->handleSwipe", e);
            PlatformService.reportError("GameManager->handleSwipe", e);
        }
    }

    public void onPause() {
        try {
            if (currentScreen != null) {
                // Only the screen itself is notified, through onUpdate; its listeners are not.
                currentScreen.onUpdate();
            }
            else {
                Logger.warn("Game.pause:->currentCanvas null", (short) 0x40);
            }
        }
        catch (Exception e_) {
            Logger.logError("GameManager->pause", e_);
            PlatformService.reportError("GameManager->pause", e_);
        }
    }

    /**
     * There is no try block, so exceptions here reach the caller; every listener gets the drag,
     * from last to first.
     */
    public void onPointerDragged(int x, int y, int pressure) {
        // A pending reward in debug mode blocks pointer input and logs the same warning text as a
        // missing screen.
        if (currentScreen == null || (Logger.debugMode && MenuScene.rewardPending)) {
            Logger.warn("Game.pointerDragged:->currentCanvas null", (short) 0x40);
        }
        else {
            if (currentScreen.listeners.size() > 0) {
                for (int i = currentScreen.listeners.size() - 1; i >= 0; i--) {
                    currentScreen.listeners.get(i).onDrag(x, y, pressure);
                }
            }
            else {
                currentScreen.onDrag(x, y, pressure);
            }
        }

        Logger.getInputRecorder().recordDrag(x, y, pressure);
    }

    public void onPointerPressed(int pointerId, int hdx, int hdy) {
        try {
            if (currentScreen == null || (Logger.debugMode && MenuScene.rewardPending)) {
                Logger.warn("Game.pointerPressed:->currentCanvas null", (short) 0x40);
            }
            else {
                if (currentScreen.listeners.size() > 0) {
                    for (int j = currentScreen.listeners.size() - 1; j >= 0; j--) {
                        // The first listener that returns true from isConvexTriple consumes the
                        // press, so lower listeners and the screen never see it.
                        if (currentScreen.listeners.get(j).isConvexTriple(pointerId, hdx, hdy)) {
                            break;
                        }
                    }
                }
                else {
                    // The screen gets the press, through onRelease, only when it has no listeners.
                    currentScreen.onRelease(pointerId, hdx, hdy);
                }
            }
            // The coordinates feed the UUID buffer even when the press was blocked.
            recordInput(hdx, hdy);
            Logger.getInputRecorder().recordPress(pointerId, hdx, hdy);
        }
        catch (Exception e_) {
            // Failures here are logged but not reported.
            Logger.logError("GameManager->pointerPressed", e_);
        }
    }

    /**
     * Like onPointerDragged, this has no try block.
     */
    public void onPointerReleased(int x, int y, int pressure) {
        if (currentScreen == null || (Logger.debugMode && MenuScene.rewardPending)) {
            Logger.warn("Game.pointerReleased:->currentCanvas null", (short) 0x40);
        }
        else {
            if (currentScreen.listeners.size() > 0) {
                for (int i = currentScreen.listeners.size() - 1; i >= 0; i--) {
                    // The first listener returning true from isReflexTriple ends the search.
                    if (currentScreen.listeners.get(i).isReflexTriple(x, y, pressure)) {
                        break;
                    }
                }
            }
            else {
                // With no listeners, the screen's onPress receives the release.
                currentScreen.onPress(x, y, pressure);
            }
        }
        Logger.getInputRecorder().recordRelease(x, y, pressure);
    }

    public void onResume() {
        try {
            if (currentScreen != null) {
                // Only the screen's onEnd is called; its listeners are skipped.
                currentScreen.onEnd();
            }
            else {
                Logger.warn("Game.resume:->currentCanvas null", (short) 0x40);
            }
        }
        catch (Exception e) {
            Logger.logError("GameManager->resume", e);
            PlatformService.reportError("GameManager->resume", e);
        }
    }

    public void startGame() {
        AdManager.showAd("start");
        // This must exist before any key handler synthesizes pointer events from it.
        instance.viewport = new Vector3();

        try {
            String launchCount = Storage.getString("launchCount", null);

            if (launchCount == null) {
                Storage.putString("launchCount", "0");
            }

            // The counter is stored as text: on a first launch it is seeded with "0" and then
            // saved as "1". A non-numeric value throws here, so the asset loading and boot steps
            // below are skipped and control lands in the catch.
            int count = Integer.parseInt(Storage.getString("launchCount", "0"));
            count++;
            Storage.putString("launchCount", count + "");
            // The fully qualified app.effects.GameManager is a different class from this one.
            app.effects.GameManager.loadAssetBundles();
            // the boot chain: levels, settings and vehicles, then the first screen (SplashScreen)
            app.effects.GameManager.bootstrap();
            MainGame.instance.onExit();
        }
        catch (Exception e) {
            Logger.logError("GameManager->startGame", e);
            PlatformService.reportError("GameManager->startGame", e);
        }
    }

    public void update() {
        try {
            InputStage.endFrame();
            frameStartNanos = System.nanoTime();

            if (currentScreen != null) {
                // Listeners recycle from last to first. The list size is checked again afterwards,
                // so if recycling empties it, the screen recycles in the same call.
                for (int i = currentScreen.listeners.size() - 1; i >= 0; i--) {
                    currentScreen.listeners.get(i).recycle();
                }

                if (currentScreen.listeners.size() <= 0) {
                    currentScreen.recycle();
                }
            } else {
                Logger.warn("Game.update:->currentCanvas null", (short) 0x40);
            }

            // The update time is stored only when tick() reports a sample frame.
            if (frameTimer.tick()) {
                updateTimeUs = (System.nanoTime() - frameStartNanos) / 1000L;
            }

            Logger.endFrame();
        }
        catch (Exception e) {
            Logger.logError("GameManager->update", e);
            PlatformService.reportError("GameManager->update", e);
        }
    }

    public void deliverMessage(int code, int number, String[] info) {
        // There is no null check or try block here, so a missing screen throws to the caller.
        currentScreen.onCommandArgs(code, number, info);
    }
}
