/*
 * Resets the game's static state and reinitializes its subsystems in one fixed sequence. Logging,
 * platform requests and storage come first, then textures, preloading and the sound pool. After
 * those come the level, lighting, scene, effect, sound and menu caches. The lighting setup is
 * redone after its reset, so its buffers exist when the method returns.
 */
package app.game;

import app.data.MainGame;
import app.data.PlatformService;
import app.data.Preloader;
import app.data.Sound;
import app.data.Storage;
import app.data.Texture;
import app.editor.Logger;
import app.effects.AdditiveObjectManager;
import app.effects.AssetCache;
import app.effects.Bike;
import app.effects.BikeContactListener;
import app.effects.CheckPoint;
import app.effects.CustomVfx;
import app.effects.EffectCache;
import app.effects.EffectHooks;
import app.effects.LevelInfo;
import app.effects.LightingManager;
import app.effects.ParticleEffectObject;
import app.effects.SoundManager;
import app.effects.WaterSurface;
import app.gameplay.scene.PlayScene;
import app.gameplay.scene.SceneHelper;
import app.menu.levelselect.GameplayScreen;
import app.menu.levelselect.LevelSelectScreen;
import app.scene.LevelResultScene;
import app.scene.MenuScene;
import app.ui.dialog.UiAssets;
import game.cinematic.Cinematic;

public class Initializer {

    public static void initializeAll() {
        Logger.flush();
        MainGame.doNothing();
        PlatformService.resetRequestState();
        Storage.init();

        // This is app.effects.GameManager; the statics of app.game.GameManager are cleared further
        // down by resetState.
        app.effects.GameManager.reset();

        Texture.init();
        Preloader.run();
        Sound.initPool();

        WorldLoader.initTempBuffers();

        // Clears app.game.GameManager's static instance, its current screen and its UUID
        // collection state.
        GameManager.resetState();
        Defaults.initDefaults();
        LevelManager.initStaticData();

        UiAssets.releaseAssets();
        LightingManager.initialize();

        AdditiveObjectManager.resetManagers();
        Cinematic.ensureJson();
        GeometryUtils.initKeyMaps();

        app.effects.LevelManager.clearLevels();
        SceneHelper.reset();
        MenuScene.clearRewardPending();
        SoundManager.resetCache();
        Bike.resetTuning();

        AssetCache.discardAssetReferences();
        CheckPoint.refreshCheckPointOn();
        BikeContactListener.forgetInstance();
        CustomVfx.clearSharedConfig();
        EffectHooks.onEffectEnd();

        LevelInfo.clearLevels();
        app.effects.LevelManager.clearLevels();

        LightingManager.resetAll();
        // resetAll drops the light buffers initialize made above; a night level draws into them
        LightingManager.initialize();
        EffectCache.reset();
        ParticleEffectObject.resetPool();

        PlayScene.resetTuning();
        SceneHelper.reset();
        MenuScene.clearRewardPending();
        LevelResultScene.resetStarCount();
        SoundManager.resetCache();
        GameplayScreen.resetStatics();
        LevelSelectScreen.clearPopup();

        WaterSurface.initTriangleIndices();
    }
}
