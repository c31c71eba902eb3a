/*
 * Tears down static state across the game in one call: asset and effect caches and pools, bike and
 * checkpoint state, scenes and menu screens, waves, camera, the cinematic timeline, lighting and
 * level manager resources, ending with the shared font and texture. Each step is a static call on
 * another class, so release holds no state of its own.
 */
package app.game;

import app.camera.node.CameraNode;
import app.effects.AdditiveObjectManager;
import app.effects.AssetCache;
import app.effects.Bike;
import app.effects.BikeContactListener;
import app.effects.CheckPoint;
import app.effects.CustomVfx;
import app.effects.EffectCache;
import app.effects.EffectHooks;
import app.effects.EffectPool;
import app.effects.ParticleEffectObject;
import app.effects.StubEffectEntity;
import app.effects.Wave;
import app.effects.WaveManager;
import app.gameplay.scene.PlayScene;
import app.menu.levelselect.GameplayScreen;
import app.menu.levelselect.LevelSelectScreen;
import app.scene.LevelResultScene;
import app.scene.LoadingScreen;
import app.scene.MenuScene;
import game.cinematic.Timeline;

public class GameInit {
    public static void release() {
        Bike.reset();
        AssetCache.releaseAssets();
        EffectPool.destroy();
        CheckPoint.reset();
        BikeContactListener.dispose();
        CustomVfx.reset();
        EffectHooks.onEffectStart();
        ParticleEffectObject.reset();
        EffectCache.releaseAll();
        PlayScene.reset();
        MenuScene.clearState();
        LevelResultScene.clearStatics();
        LoadingScreen.prepare();
        StubEffectEntity.reset();
        Component.clearState();
        GameplayScreen.clearState();
        LevelSelectScreen.clearState();
        Wave.reset();
        WaveManager.reset();
        CameraNode.initStatics();
        ShakeCamera.noOp();
        Timeline.warmUp();
        GameEntity.noOp();
        GameEntity.noOp();
        PhysicsActor2.reset();
        CameraController.reset();
        GameEntity.noOp();
        AdditiveObjectManager.reset();
        // The lighting manager's list of visible effects is emptied directly rather than through a
        // method.
        app.effects.LightingManager.visibleEffects.clear();
        LevelManager.releaseStaticResources();
        SharedResources.disposeAll();
    }
}
