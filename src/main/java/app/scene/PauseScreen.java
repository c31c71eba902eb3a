/*
 * A pause overlay driven by a skeletal animation. Touch releases on named regions start animation
 * tracks, and handleKey acts on the same PauseMenuStates keys: it opens yes/no platform dialogs,
 * returns to idle, or leaves the menu. Dialog answers arrive in onCommandArgs. The
 * confirmingRestart and confirmingQuit flags carry the pending choice from the touch through the
 * dialog to the pauseExit branch, which restarts physics, dispatches a quit event or simply
 * resumes. inputEnabled is cleared while a track or dialog is in progress. An embedded
 * SettingsScreen gets the same touches and is updated and drawn alongside the menu.
 */
package app.scene;

import analytics.AnalyticsManager;
import app.camera.node.CameraManager;
import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.data.Texture;
import app.effects.AssetCache;
import app.effects.FadeController;
import app.effects.InputStage;
import app.effects.LevelManager;
import app.effects.SoundManager;
import app.effects.VehicleStates.PauseMenuStates;
import app.game.BaseScreen;
import app.game.BitmapFont;
import app.game.Component;
import app.game.GameManager;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;
import app.AppContext;
import app.util.ParamMap;
import app.ui.group.CompositeShape;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Bone;

public class PauseScreen extends BaseScreen {

    public AnimationPlayer menu;
    public CompositeShape stage;
    /**
     * Gates onRelease only; onShow clears it, and the next handleKey call sets it again.
     */
    public boolean inputEnabled = true;
    /**
     * Once set, updateScreen stops advancing the menu; onShow clears it.
     */
    public boolean exiting;
    /**
     * These flags record which confirmation is under way; onCommandArgs and the pauseExit branch
     * of handleKey read them.
     */
    public boolean confirmingRestart;
    public boolean confirmingQuit;
    public Bone levelLabel, settingsLabel;
    public SettingsScreen settingsScreen;

    public PauseScreen(int layer, Component parent) {
        super(layer, parent);
        // dispose builds the menu, the bones and the settings panel, so the constructor calls it
        // to have every field ready before the first show.
        dispose();
    }

    @Override
    public void handleKey(int key) {

        // Every key re-enables input first; the branches that open a dialog or start a track turn
        // it off again.
        inputEnabled = true;
        // pauseEnter is the track onShow starts; its key stops sounds and returns the menu to
        // mainIdle.
        if (key == PauseMenuStates.pauseEnter) {
            SoundManager.stopAllSounds();
            goBack();
        } else if (key == PauseMenuStates.pauseExit) {

            // Set before gameplay resumes, so updateScreen stops advancing this menu.
            exiting = true;
            GameplayScreen.setActiveScreen(null);
            FadeController.pauseFade();
            GameplayScreen.instanceGetter().onResume2();
            // A pending restart re-initialises physics statics; a pending quit dispatches 508 on
            // first launch and 516 otherwise; a plain resume pauses all sounds and zooms the
            // camera out.
            if (confirmingRestart) {
                confirmingRestart = false;
                GameplayScreen.initPhysicsStatics();
            } else if (confirmingQuit) {
                confirmingQuit = false;
                if (GameSettings.isFirstLaunch) {
                    app.effects.GameManager.dispatchEvent(508);
                } else {
                    app.effects.GameManager.dispatchEvent(516);
                }
            } else {
                SoundManager.pauseAllSounds();
                CameraManager.zoomOut();
            }
        } else if (key == PauseMenuStates.restart) {
            inputEnabled = false;
            // Dialog id 1 sends the answer to onCommandArgs, where menuId 0 (the first option)
            // proceeds.
            PlatformService.showOptionsDialog(1, "Restart?", "All your unsaved progress will be lost. Do you wish to continue?", new String[]{"| YES", "~ NO"});
            // The quit branch below does not set confirmingQuit; onRelease sets it before starting
            // the quit track.
            confirmingRestart = true;
        } else if (key == PauseMenuStates.resume) {
            inputEnabled = false;
            menu.setTrack(PauseMenuStates.pauseExit, 1);
        } else if (key == PauseMenuStates.quit) {
            inputEnabled = false;
            PlatformService.showOptionsDialog(1, "Quit?", "All your unsaved progress will be lost. Do you wish to quit?", new String[]{"| YES", "~ NO"});
        } else if (key == PauseMenuStates.settingsPressed) {
            // The panel opens at the world position of the "Settings" bone.
            settingsScreen.show(settingsLabel.getWorldX(), settingsLabel.getWorldY());
        }
    }

    @Override
    public void onPress(int pointer, int x, int y) {

    }

    @Override
    public void onRelease(int pointer, int x, int y) {
        if (!inputEnabled) {
            return;
        }
        String name = stage.getNameAt(x, y);

        // The settings panel gets every enabled release, whether or not a pause button was hit.
        if (settingsScreen != null)
            settingsScreen.handleTouch(pointer, x, y);

        if (name.equals("resumeBox")) {
            inputEnabled = false;
            app.effects.GameManager.showBanner();
            // resumeGame starts the resume track, whose key in handleKey then starts pauseExit.
            resumeGame();
        } else if (name.equals("restartBox")) {
            inputEnabled = false;
            // Restart and quit reset sounds and finish the fade before starting their tracks;
            // handleKey then shows the dialog.
            SoundManager.resetAllSounds();
            FadeController.finishFade();
            app.effects.GameManager.showBanner();
            menu.setTrack(PauseMenuStates.restart, 1);
        } else if (name.equals("quitBox")) {
            inputEnabled = false;
            SoundManager.resetAllSounds();
            FadeController.finishFade();
            app.effects.GameManager.showBanner();
            confirmingQuit = true;
            menu.setTrack(PauseMenuStates.quit, 1);
        } else if (name.equals("settingsBox")) {
            // A second tap while the panel is open changes nothing and leaves input enabled, so
            // the panel's own touches still arrive.
            if (!settingsScreen.isOpen()) {
                inputEnabled = false;
                menu.setTrack(PauseMenuStates.settingsPressed, 1);
            }
        }
    }

    @Override
    public void onDrag(int pointer, int x, int y) {

    }

    @Override
    public void onShow() {
        // Input stays off until handleKey receives a key.
        inputEnabled = false;
        FadeController.updateFade();
        CameraManager.zoomIn();
        exiting = false;
        menu.setTrack(PauseMenuStates.pauseEnter, 1);
        confirmingQuit = false;
        pause();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void dispose() {
        initMenu();
        levelLabel = menu.animState.findBone("level");
        settingsLabel = menu.animState.findBone("Settings");
        settingsScreen = new SettingsScreen();
    }

    @Override
    public void resumeGame() {
        menu.setTrack(PauseMenuStates.resume, 1);
    }

    @Override
    public void drawBackground(PolygonSpriteBatch batch) {

    }

    @Override
    public void draw(PolygonSpriteBatch batch) {
        Texture.drawScaled(batch, AssetCache.transparentScreenTexture, 0,
                0, 0, 0, 0, GameManager.screenWidth, GameManager.screenHeight);
        AnimationPlayer.renderDefault(batch, menu.animState);
        drawCenteredText(batch, "" + LevelManager.getCurrentLevel().getLevelNumber(), levelLabel.getWorldX(), levelLabel.getWorldY(), AssetCache.guiFontSet, 1.0f);
        settingsScreen.drawMenu(batch);
    }

    @Override
    public void pause() {
        // Reset, then clear, leaves InputStage focused only on the menu's resumeBox.
        InputStage.reset();
        InputStage.clear();
        InputStage.focusNamed(menu.animState, "resumeBox");
    }

    @Override
    public void updateScreen() {
        // The menu is positioned before the exiting check, so it stays centred even while frozen.
        menu.animState.setPosition(GameManager.screenWidth / 2, GameManager.screenHeight / 2);
        if (exiting)
            return;

        menu.update();
        stage.update();

        settingsScreen.updateMenu();
    }

    @Override
    public void onCommandArgs(int msgId, int menuId, String[] args) {
        // For dialog 1, menuId 0 carries out the pending action through pauseExit; with neither
        // flag set it re-enables input and dispatches 515; any other answer returns to idle and
        // clears both flags.
        if (msgId  == 1) {
            if (menuId == 0) {
                if (confirmingQuit) {
                    // Quitting also clears nitroActive and logs pause_quit; a logging failure does
                    // not stop the exit.
                    GameplayScreen.nitroActive = false;
                    CameraManager.clearZoom();
                    menu.setTrack(PauseMenuStates.pauseExit, 1);
                    try {
                        logPauseQuit();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else if (confirmingRestart) {
                    CameraManager.clearZoom();
                    menu.setTrack(PauseMenuStates.pauseExit, 1);
                } else {
                    inputEnabled = true;
                    CameraManager.clearZoom();
                    app.effects.GameManager.dispatchEvent(515);
                }
            } else {
                goBack();
                confirmingQuit = false;
                confirmingRestart = false;
                inputEnabled = true;
            }
        }
    }

    public final void logPauseQuit() {
        try {
            ParamMap params = new ParamMap();
            params.put("CurrentLevel ", LevelManager.getCurrentLevel().getLevelNumber());
            params.put("Lives ", GameSettings.getLives() + "");
            params.put("LaunchCount ", AppContext.launchCount);
            try {
                // Position of the screen cell the player is in
                int screenCol = (int) (GameplayScreen.player.position.posX / GameManager.screenWidth);
                int screenRow = (int) (GameplayScreen.player.position.posY / GameManager.screenHeight);
                float path = screenCol * GameManager.screenWidth;
                float path2 = screenRow * GameManager.screenHeight;
                params.put("screenPosition", "(" + path + " , " + path2 + ")");
                params.put("PlayerPosition", "(" + GameplayScreen.player.position.posX + " , " + GameplayScreen.player.position.posY + ")");

            } catch (Exception e) {
                e.printStackTrace();
            }
            AnalyticsManager.logEvent("pause_quit", params, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawCenteredText(PolygonSpriteBatch batch, String text, float x, float y, BitmapFont fontSet, float scale) {
        // Text is shifted left by half its width times the scale and by half the cap height in y;
        // a 40-pixel width at scale 1 starts at x − 20.
        fontSet.drawTinted(text, batch, x - fontSet.measureWidth(text) / 2 * scale, y - fontSet.getCapHeight() / 2 * scale, 255, 255, 255, 255, scale);
    }

    public final void initMenu() {
        AssetCache.loadPauseScreen();
        AssetCache.loadTransparentScreen();
        // The menu is given this screen as its owner, and stage wraps the same skeleton so regions
        // can be found by name.
        menu = new AnimationPlayer(this, AssetCache.pauseScreenAnimation);
        stage = new CompositeShape(menu.animState);
    }

    public final void goBack() {
        // Used after pauseEnter and after a NO answer to bring back the idle loop.
        menu.setTrack(PauseMenuStates.mainIdle, -1);
    }
}
