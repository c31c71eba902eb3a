/*
 * A settings panel, played as a skeletal animation, that lives inside a host screen; the host
 * calls show, handleTouch, updateMenu and drawMenu. A touch on the music, sound or vibration
 * region starts an on or off track chosen from the current value. onStatus flips the stored
 * setting when that track's key arrives. A touch on any unlisted region starts the setting_off
 * track, whose key closes the panel. Track keys are integer hashes of animation names, computed
 * once. After each animation update, the off attachments are applied again so the switches match
 * the saved settings.
 */
package app.scene;

import app.data.AnimationPlayer;
import app.data.EventListener;
import app.data.PlatformService;
import app.effects.AssetCache;
import app.effects.InputStage;
import app.game.Component;
import app.game.GameManager;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;
import app.menu.levelselect.LevelSelectScreen;
import app.ui.group.CompositeShape;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class SettingsScreen implements EventListener {

    public AnimationPlayer menu;
    public CompositeShape stage;
    /**
     * Set by show and cleared by close; handleTouch ignores touches while it is false.
     */
    public boolean open;
    /**
     * Guards dispose against re-entry while it runs, and is reset to false at the end.
     */
    public boolean disposed = false;

    static {
        // Hashes of the remaining animation names; the results are not used
        PlatformService.hashString("settingIdle");
        PlatformService.hashString("settingIdle_controls_press");
        PlatformService.hashString("settingIdle_facebook_press");
        PlatformService.hashString("settingIdle_feedback_press");
        PlatformService.hashString("settingIdle_google_press");
    }

    /**
     * setTrack is called with these keys, and onStatus compares incoming keys against them.
     */
    public static final int settingOffId = PlatformService.hashString("setting_off");
    public static final int settingOnId = PlatformService.hashString("setting_on");
    public static final int soundOnId = PlatformService.hashString("settingIdle_sound_on");
    public static final int soundOffId = PlatformService.hashString("settingIdle_sound_off");
    public static final int musicOnId = PlatformService.hashString("settingIdle_music_on");
    public static final int musicOffId = PlatformService.hashString("settingIdle_music_off");
    public static final int vibrationOnId = PlatformService.hashString("settingIdle_vibration_on");
    public static final int vibrationOffId = PlatformService.hashString("settingIdle_vibration_off");

    public SettingsScreen() {
        setupMenu();
    }

    public void dispose() {
        if (disposed)
            return;
        disposed = true;

        // menu and stage are nulled, so setupMenu must run again before show, drawMenu or
        // updateMenu is used.
        if (menu != null) {
            menu.dispose();
        }
        menu = null;
        stage = null;
        disposed = false;
    }


    public void show(float x, float y) {
        open = true;
        // The opening track plays, the panel moves to the caller's point, and input focus is
        // cleared.
        menu.setTrack(settingOnId, 1);
        moveMenu(x, y);
        refreshInput();
    }

    public void close() {
        open = false;
        // Closing hands input back to the host: on layer 500 gameplay's onResume2 runs, on layer
        // 508 the level select refreshes its input, and other layers get nothing.
        if (GameManager.currentScreen.layer == 500 && GameplayScreen.instanceGetter() != null) {
            GameplayScreen.instanceGetter().onResume2();
        } else if (GameManager.currentScreen.layer == 508 && LevelSelectScreen.getInstance() != null) {
            LevelSelectScreen.getInstance().refreshInput();
        }
    }

    public void setupMenu() {
        AssetCache.loadSettingsPanel();
        menu = new AnimationPlayer(this, AssetCache.settingsPanelAnimation);
        stage = new CompositeShape(menu.animState);
        // Saved off states are applied as soon as the skeleton is built, before the first draw.
        showOffSettings();
        Component currentScreen1= GameManager.currentScreen;
        // When created while the current screen is on layer 500, the MOREGAMES2 bone is moved to
        // (-100, -100).
        if(currentScreen1!=null && currentScreen1.layer ==500){
            menu.animState.findBone("MOREGAMES2").setPosition(-100.0f, -100.0f);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void drawMenu(PolygonSpriteBatch batch) {
        AnimationPlayer.renderDefault(batch, menu.animState);
    }

    public void handleTouch(int pointer, int x, int y) {
        if (!open)
            return;
        String name = stage.getNameAt(x, y);
        // The track follows the current value, so a touch on music while it is on plays
        // musicOffId; the value itself changes only when onStatus receives that key.
        switch (name) {
            case "musicBound":

                if (GameSettings.isMusicEnabled()) {
                    menu.setTrack(musicOffId, 1);
                } else {
                    menu.setTrack(musicOnId, 1);
                }

                break;
            case "soundBound":
                if (GameSettings.isSfxEnabled()) {
                    menu.setTrack(soundOffId, 1);
                } else {
                    menu.setTrack(soundOnId, 1);
                }
                break;
            case "vibrationBound":
                if (GameSettings.vibrationEnabled) {
                    menu.setTrack(vibrationOffId, 1);
                } else {
                    menu.setTrack(vibrationOnId, 1);
                }
                break;
            case "creditsBound":

                // Credits dispatches event 502 without closing the panel.
                app.effects.GameManager.dispatchEvent(502);
                break;
            case "feedbackBound":
            case "googleBound":
            case "facebookBound":
            case "controlsBound":
                break;
            // Any other name plays setting_off, whose key makes onStatus close the panel.
            default:
                menu.setTrack(settingOffId, 1);
                break;
        }
    }

    @Override
    public void onStatus(int key) {
        // Both the on and off keys toggle, so each switch animation flips its setting exactly
        // once.
        if (key == soundOnId || key == soundOffId) {
            GameSettings.setSfxEnabled(!GameSettings.isSfxEnabled());
        } else if (key == musicOnId || key == musicOffId) {
            GameSettings.setMusicEnabled(!GameSettings.isMusicEnabled());
        } else if (key == vibrationOnId || key == vibrationOffId) {
            GameSettings.setVibrationEnabled(!GameSettings.isVibrationEnabled());
        } else if (key == settingOffId) {
            close();
        }
    }


    public void moveMenu(float x, float y) {
        menu.animState.setPosition(x, y);
    }

    public void refreshInput() {
        InputStage.clear();
        InputStage.setEnabled(menu.animState, false);
    }

    public void updateMenu() {
        menu.update();
        // the runtime puts the switch of a replaced animation back to its default (on) look
        showOffSettings();
        stage.update();
    }

    /**
     * Only off states are set; on states come from the skeleton's default attachments.
     */
    private void showOffSettings() {
        if (!GameSettings.isSfxEnabled()) {
            menu.animState.setAttachment("SOUND", "SOUND_off");
        }
        if (!GameSettings.isMusicEnabled()) {
            menu.animState.setAttachment("MUSIC", "MUSIC_off");
        }
        if (!GameSettings.vibrationEnabled) {
            menu.animState.setAttachment("vibration", "vibration_off");
        }
    }

    @Override
    public void onEvent(int key, float value, String info) {
    }
}
