/*
 * A loading screen that draws a background and a progress bar easing toward a static target
 * percentage, while the level loads across updateScreen ticks. dispose chooses the textures and
 * the bar position from the no-ads flag and the level number, and draw reads them, so dispose must
 * run before the first draw. onShow resets the target. The first update tick only resets platform
 * state, the next calls initLevel and logs Level_Start, and later ticks wait for isLoadingComplete
 * before clearing the active screen. progress, targetProgress and progressSpeed are static and
 * shared by every caller.
 */
package app.scene;

import analytics.AnalyticsManager;
import app.data.PlatformService;
import app.data.Texture;
import app.editor.Logger;
import app.effects.AssetCache;
import app.effects.LevelManager;
import app.game.BaseScreen;
import app.game.Component;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import app.AppContext;
import app.util.ParamMap;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class LoadingScreen extends BaseScreen {
    /**
     * Set once initLevel returns without throwing; after that, updateScreen only polls for
     * completion.
     */
    public boolean loaded;

    /**
     * Marks that the setup-only first tick has run; nothing here resets it.
     */
    public boolean started;

    public Texture background;

    public Texture fillBar;

    public Texture emptyBar;

    public Vector3 barPosition;

    /**
     * progress is the displayed percentage (0 to 100) that draw eases toward targetProgress.
     */
    public static float progress;
    public static float targetProgress;
    /**
     * The lerp factor applied each drawn frame: 0.01 while the level loads, 0.1 afterwards.
     */
    public static float progressSpeed;

    public LoadingScreen(int layer, Component parent) {
        super(layer, parent);
    }

    public static float getTargetProgress() {
        return targetProgress;
    }

    public static void setTargetProgress(float targetProgress) {
        LoadingScreen.targetProgress = targetProgress;
    }

    public static void prepare() {

    }

    public void onEnter() {

    }

    @Override
    public void onShow() {
        resetProgress();
    }

    @Override
    public void onHide() {
        // Gameplay music starts as this screen is hidden.
        GameplayScreen.playGameplayMusic();
        onEnter();
    }

    @Override
    public void draw(PolygonSpriteBatch batch) {
        Texture.draw(batch, background, GameManager.screenWidth / 2 - background.getWidth() / 2,
                GameManager.screenHeight / 2 - background.getHeight() / 2);
        // Progress is eased inside draw, so it advances once per rendered frame rather than per
        // update tick.
        progress = GeometryUtils.lerp(progress, getTargetProgress(), progressSpeed);
        float tpWidth = fillBar.getWidth();
        float tpHeight = fillBar.getHeight();
        Texture.drawInternal(batch, emptyBar, barPosition.posX - emptyBar.getWidth() / 2, barPosition.posY - emptyBar.getHeight() / 2, -1, -1, -1, -1, 255, 255, 255, 255,
                emptyBar.getWidth() / 2, emptyBar.getHeight() / 2, 0.0f, 1f, 1f);
        // Only the left part of the fill image is drawn; the source width is tpWidth * progress /
        // 100, truncated, so a 400-pixel bar at 37.5 shows 150 pixels.
        Texture.drawInternal(batch, fillBar, barPosition.posX - fillBar.getWidth() / 2, barPosition.posY - fillBar.getHeight() / 2, 0, 0, (int) (tpWidth * (progress / 100f)), (int) tpHeight, 255, 255, 255, 255, fillBar.getWidth() / 2,
                fillBar.getHeight() / 2, 0.0f, 1f, 1f);
        // The jump hint is drawn as text only without no-ads and from level 7 upward; with no-ads,
        // that case uses the LoadingTvWithJump background instead.
        if (!app.effects.GameManager.noAdsPurchased && LevelManager.getCurrentLevel().getLevelNumber() >= 7) {
            AssetCache.guiFontSet.drawAt("Tap any where to jump.", batch, GameManager.screenWidth * 0.3f, GameManager.screenHeight * 0.9f);
        }
    }

    @Override
    public void dispose() {
        Texture.setType(Texture.AtlasType.NONE);
        // A failure here is printed and setup continues with the progress reset and bar position
        // below.
        try {
            if (app.effects.GameManager.noAdsPurchased) {
                if (LevelManager.getCurrentLevel().getLevelNumber() >= 7) {
                    background = new Texture("Images/GUI/LoadingScreen/LoadingTvWithJump.png");
                } else {
                    background = new Texture("Images/GUI/LoadingScreen/LoadingTv.png");
                }
            } else {
                background = new Texture("Images/GUI/LoadingScreen/background.png");
            }
            fillBar = new Texture("Images/GUI/LoadingScreen/fill.png");
            emptyBar = new Texture("Images/GUI/LoadingScreen/emptybar.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        progress = 0;
        setTargetProgress(0);
        // With no-ads the bar sits at (80%, 90%) of the screen, otherwise at (75%, 20%), and the
        // GUI fonts are loaded because draw uses guiFontSet for the hint only in that case.
        if (app.effects.GameManager.noAdsPurchased) {
            barPosition = new Vector3(GameManager.screenWidth * 0.8f, GameManager.screenHeight * 0.9f);
        } else {
            barPosition = new Vector3(GameManager.screenWidth * 0.75f, GameManager.screenHeight * 0.2f);
            AssetCache.loadGuiFonts();
        }

    }

    @Override
    public void resumeGame() {

    }

    @Override
    public void drawBackground(PolygonSpriteBatch batch) {

    }

    @Override
    public void onPress(int pointer, int x, int y) {

    }

    @Override
    public void onRelease(int pointer, int x, int y) {

    }

    @Override
    public void onDrag(int pointer, int x, int y) {

    }

    public static boolean isLoadingComplete() {
        // Completion needs the target to be exactly 100 and the shown progress within 0.1 of it;
        // 99.95 passes, 99.8 does not.
        return getTargetProgress() == 100 && (getTargetProgress() - progress) <= 0.1f;
    }

    @Override
    public synchronized void updateScreen() {
        // The first tick only resets the platform state; the next one loads the level.
        if (!started) {
            PlatformService.resetState();
            started = true;
            return;
        }
        if (!loaded) {
            try {
                // Slow easing while initLevel runs, then ten times faster once it returns.
                progressSpeed = 0.01f;
                GameplayScreen.instanceGetter().initLevel();
                // Logging errors are caught separately, so they cannot undo a successful load.
                try {
                    logLevelStart();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PlatformService.stopLoading();
                progressSpeed = 0.1f;
                loaded = true;

            } catch (Exception e) {
                // loaded stays false here, so the next tick calls initLevel again.
                PlatformService.stopLoading();
                e.printStackTrace();
                return;
            }
        } else {
            // Only a setTargetProgress(100) call lets this branch clear the screen; this class
            // itself only ever sets the target to 0.
            if (isLoadingComplete()) {
                GameplayScreen.setActiveScreen(null);
            }
        }
    }

    public final void logLevelStart() {
        try {
            // The event carries the launch count and the current level number; any failure goes to
            // Logger and is not rethrown.
            ParamMap params = new ParamMap();
            params.put("launchCount", AppContext.launchCount);
            params.put("level", LevelManager.getCurrentLevel().getLevelNumber());
            AnalyticsManager.logEvent("Level_Start", params, false);
        } catch (Exception e) {
            Logger.error("Error while logging event");
        }
    }

    @Override
    public void onCommandArgs(int msgId, int menuId, String[] args) {

    }

    /**
     * started and progress are left untouched, so a later showing skips the platform-reset tick
     * and the bar eases down from its old value.
     */
    public final void resetProgress() {
        setTargetProgress(0);
        loaded = false;
    }
}
