/*
 * Shows a centred splash image while the menu music fades in. On first launch, a two-second timer
 * checked in onRecycle dispatches event 508 once. On later launches, a looping tap-to-play
 * animation and a prompt appear instead. A press then plays a sound, selects level 2 if level 1 is
 * completed and level 1 otherwise, and dispatches event 500.
 */
package app.menu.levelselect;

import app.data.AnalyticsClient;
import app.data.AnimationPlayer;
import app.data.EventListener;
import app.data.GameConfig;
import app.data.PlatformService;
import app.data.Texture;
import app.effects.AssetCache;
import app.effects.FadeController;
import app.effects.InputStage;
import app.effects.LevelManager;
import app.effects.SoundManager;
import app.effects.VehicleStates;
import app.game.Component;
import app.game.FrameTimer;
import app.game.GameInit;
import app.game.GameManager;
import app.game.Vector3;
import app.gameplay.scene.GameSettings;
import ad.manager.AdManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class SplashScreen extends Component implements EventListener {
	public boolean disposed = false;
	public Texture splashImage;
	public FrameTimer splashTimer;
	public AnimationPlayer loadingAnimation;
	public Vector3 promptAnchor;
	{
		layer = 516;
		InputStage.reset();
		AssetCache.loadGuiFonts();
		SoundManager.preloadSound(VehicleStates.SoundIds.soloRaceStart);
		loadAssets();
		splashImage = new Texture("Images/GUI/splashScreen/splashscreen.png");
		splashTimer = new FrameTimer(2.0f);
		// The timer starts only on first launch, when presses are also ignored; later launches
		// wait for a press instead.
		if (GameSettings.isFirstLaunch) {
			splashTimer.start();
		} else {
			AssetCache.loadTapToPlay();
			loadingAnimation = new AnimationPlayer(this, AssetCache.tapToPlayAnimation);
			// The loop name depends on whether no-ads was purchased, and hashString turns it into
			// the id that setAnimationLoop takes.
			if(app.effects.GameManager.noAdsPurchased){
				loadingAnimation.setAnimationLoop(
						PlatformService.hashString("idle2"), true);
			} else {
				loadingAnimation.setAnimationLoop(
						PlatformService.hashString("idle"), true);
			}

			loadingAnimation.animState.setPosition(GameManager.screenWidth * 0.75f, GameManager.screenHeight*0.75f);

		}
		FadeController.fadeIn(1.0f, "audio/Music/menu.ogg", -1);
		promptAnchor = new Vector3(GameManager.screenWidth * 0.55f, GameManager.screenHeight * 0.65f);
		showPressPrompt();
	}

	/**
	 * The ad loads and the AdManager interval are skipped once no-ads was purchased; the interval
	 * is copied from GameConfig after loadAdInterval runs.
	 */
	public static void loadAssets() {
		AnalyticsClient.initSession();
		AnalyticsClient.loadLevelLock();
		AnalyticsClient.loadShowIAP();
		if (!app.effects.GameManager.noAdsPurchased) {
			AnalyticsClient.loadRemoveAds();
			AnalyticsClient.loadAdInterval();
			AdManager.minIntervalSeconds = GameConfig.adInterval;
		}
	}


	@Override
	public void onRecycle() {

		if (splashTimer.tick()) {
			// Stopping the timer keeps the 508 dispatch from repeating on later calls.
			splashTimer.stop();
			app.effects.GameManager.dispatchEvent(508);
		}
		if (loadingAnimation != null)
			loadingAnimation.update();
	}

	public void showPressPrompt() {
		if (!GameSettings.isFirstLaunch) {
			// Needs loadingAnimation, so it acts only when the initializer took the later-launch
			// branch.
			if (loadingAnimation == null)
				return;
			promptAnchor.setSize(500,100,true);
			InputStage.showPrompt(promptAnchor,true);
		}
	}

	@Override
	public void dispose() {
		// The releases are skipped while a dispose is already running; the flag is cleared again
		// at the end.
		if (disposed) {
			return;
		}
		disposed = true;

		if (splashImage != null) {
			splashImage.dispose();
		}
		splashImage = null;
		splashTimer = null;
		if (loadingAnimation != null) {
			loadingAnimation.dispose();
		}
		loadingAnimation = null;
		disposed = false;
	}

	public void hide() {

	}

	@Override
	public void render(PolygonSpriteBatch batch, float delta) {

	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onCommandArgs(int dialogId, int option, String[] options) {
	}

	@Override
	public void onKey(int keyCode) {
	}

	public void screen_onEvent(int eventId) {
	}

	@Override
	public void onAction(int id) {
	}

	@Override
	public void onDrag(int pointer, int x, int y) {
	}

	@Override
	public void onRelease(int pointer, int x, int y) {
	}

	@Override
	public void onEvent(int type, float value, String id) {
	}

	@Override
	public void onStatus(int eventId) {
	}

	@Override
	public void init() {
		// Same teardown as the shop's init: texture atlases, this component, GameInit, then both
		// asset-reference sets.
		Texture.disposeAtlases();
		dispose();
		GameInit.release();
		AssetCache.discardPlayAssetReferences();
		AssetCache.discardAssetReferences();
	}

	@Override
	public void renderOverlay(PolygonSpriteBatch batch) {
		Texture.draw(batch, splashImage, (GameManager.screenWidth / 2)
				- (splashImage.getWidth() / 2), (GameManager.screenHeight / 2)
				- (splashImage.getHeight() / 2));
		if (!GameSettings.isFirstLaunch) {
			if (loadingAnimation == null)
				return;
			AnimationPlayer.renderDefault(batch, loadingAnimation.animState);

		}
	}

	@Override
	public void onPress(int pointer, int x, int y) {
		if (GameSettings.isFirstLaunch) {
			return;
		}
		SoundManager.playSoundLooped(VehicleStates.SoundIds.soloRaceStart,
				false);
		// Example: once level 1 is completed, levelNum is 2 and the press starts level 2.
		int levelNum = LevelManager.isLevelCompleted(1) ? 2 : 1;
		LevelManager.selectLevel(levelNum);
		app.effects.GameManager.dispatchEvent(500);
	}

	@Override
	public void onTouch(int direction, int duration) {
	}

	@Override
	public void onEnd() {
	}
}
