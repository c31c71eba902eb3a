/*
 * Lazily loads the game's shared graphics (skeleton animations, textures, sprite-frame sequences
 * and bitmap fonts) into public static fields and frees them again. Each loader covers one screen
 * or effect group and usually creates an asset only when its field is null, so repeated calls
 * reuse what is already loaded. releaseAssets disposes every loaded asset except rivalImages,
 * which has its own pair of methods, and nulls each field. discardAssetReferences and
 * discardPlayAssetReferences only null fields without disposing anything. After any of these, the
 * next load call builds fresh objects. Two scale fields are read when the multiplayer level-clear
 * and pause animations are built.
 */
package app.effects;

import app.data.SpriteFrame;
import app.data.Texture;
import app.entity.bone.SkeletonAnimation;
import app.game.BitmapFont;
import app.game.ResourceRegistry;

import java.io.IOException;
import java.util.ArrayList;

/**
 * All state is static and public, so every caller shares one copy of each asset and any code can
 * read or replace a field; nothing here synchronizes access.
 */
public class AssetCache {

/**
 * Each animation field starts null, is set by a load method and goes back to null on release or
 * discard; null is what the loaders test to decide whether to build.
 */
public static  SkeletonAnimation vfxAnimation = null;
public static  SkeletonAnimation fireVfxAnimation = null;
public static  SkeletonAnimation waterSplashAnimation = null;
public static  SkeletonAnimation boosterAnimation = null;
public static  SkeletonAnimation additiveVfxAnimation = null;
public static  SkeletonAnimation checkpointAnimation = null;
public static  SkeletonAnimation bikeAdditiveVfxAnimation = null;
public static  SkeletonAnimation screenEffectsAnimation = null;
public static  SkeletonAnimation levelStartSignalAnimation = null;

public static  SkeletonAnimation mainMenuAnimation = null;
public static  SkeletonAnimation menuButtonsAnimation = null;
public static  SkeletonAnimation levelPaletteAnimation = null;
public static  SkeletonAnimation matchMakingAnimation = null;
public static  SkeletonAnimation settingsPanelAnimation = null;
/**
 * Both fields are filled by loadHandAndTapToContinue and released together in releaseAssets.
 */
public static  SkeletonAnimation handAnimation = null, tapToContinueAnimation = null;

public static  SkeletonAnimation warningSignAnimation = null;
public static  SkeletonAnimation extraAnimationT = null;
public static  SkeletonAnimation extraAnimationY = null;
public static  SkeletonAnimation extraAnimationZ = null;
public static  SkeletonAnimation multiplayerLevelClearAnimation = null;
public static  SkeletonAnimation controlsAnimation = null;

public static  SkeletonAnimation pauseScreenAnimation = null;
public static  SkeletonAnimation tapToPlayAnimation = null;

/**
 * Texture fields follow the same null-means-not-loaded rule; each non-null one is disposed by
 * releaseAssets before being nulled.
 */
public static Texture fuelBarTexture = null;
public static Texture menuCoinIcon = null, restartTexture = null, pauseTexture = null;
public static Texture coinTexture = null;
public static Texture multiCoinTexture = null;

public static Texture miniMapPlayerTexture = null;
public static Texture miniMapBotTexture = null;
public static Texture miniMapBarTexture = null;
public static Texture miniMapFinishTexture = null;
public static Texture miniMapCheckPointTexture = null;

public static Texture lockTexture = null;
public static Texture menuBackgroundTexture = null;
public static Texture hudCoinTexture = null;
public static Texture transparentScreenTexture = null;

public static Texture outOfFuelTexture = null;
public static Texture outOfFuelPanelTexture = null;
public static Texture outOfFuelRestartTexture = null;
public static Texture purchaseButtonTexture = null;

public static Texture waterDrop1Texture = null;
public static Texture waterDrop2Texture = null;
public static Texture waterDrop3Texture = null;
public static Texture waterDrop4Texture = null;

public static Texture lightStormTexture = null;
public static Texture heavyStormTexture = null;

public static Texture carSelectBackground = null;
/**
 * These five have no initializer, but static reference fields default to null, so loadCarSelect's
 * null checks and releaseAssets treat them like the others.
 */
public static Texture carSelectPlayButton , carSelectPurchaseButton, carSelectBackButton, carSelectLeftArrow, carSelectRightArrow;
public static Texture carSelectCoinTexture = null;
public static Texture jeepTexture = null;
public static Texture busTexture = null;
public static Texture duneBuggyTexture = null;
public static Texture scooterTexture = null;
public static Texture tractorTexture = null;
public static Texture monsterTruckTexture = null;
public static Texture rickshawTexture = null;
public static Texture warBugTexture = null;
public static Texture desertDrillTexture = null;

public static Texture extraTextureA = null;
public static Texture extraTextureB = null;
public static Texture extraTextureC = null;
public static Texture extraTextureD = null;
public static Texture extraTextureE = null;

public static Texture extraTextureI = null;
public static Texture extraTextureJ = null;
public static Texture extraTextureK = null;

/**
 * Sprite-frame arrays are freed as a whole through SpriteFrame.disposeFrames rather than element
 * by element.
 */
public static SpriteFrame[] coinFrames  = null;

public static SpriteFrame[] fireworksFrames  = null;

/**
 * Fonts are loaded by loadStuntFonts and loadGuiFonts; a failed load leaves them null, so callers
 * must allow for that.
 */
public static BitmapFont stuntFontSet = null;
public static BitmapFont guiFontSet = null;

public static  SpriteFrame[] burstConfettiFrames  = null;

/**
 * Null means the rival list has not been built; loadRivalImages fills it once and
 * releaseRivalImages disposes the entries and resets it to null.
 */
public static ArrayList<Texture> rivalImages = null;
/**
 * Read only when multiplayerLevelClearAnimation is constructed, so changing it affects only the
 * next creation. It starts at 0.1, and after discardAssetReferences the next loadGamePlayView
 * builds the animation at 0.65.
 */
public static float multiplayerScale = 0.1f;
/**
 * Scale passed to the pause-screen animation; discardAssetReferences sets it back to 0.7, the same
 * as its starting value.
 */
public static float pauseScale = 0.7f;


// ------------------------------------------------------------

public static void loadWarningSign()
{
	// The null check makes repeated calls cheap; the animation is built once until releaseAssets
	// or a discard clears the field.
	if(warningSignAnimation == null)
		warningSignAnimation = new SkeletonAnimation("Images/GameObjects/WarningSign/", 1.0f);
}


/**
 * Each block disposes a non-null asset and then nulls its field. Because the field becomes null, a
 * second call finds nothing to free, and the next load call creates a new object. Animations use
 * releaseResources, textures and fonts use dispose, and frame arrays use
 * SpriteFrame.disposeFrames. rivalImages and the two scale fields are left untouched.
 */
public static void releaseAssets()
{
	
	if(vfxAnimation != null) vfxAnimation.releaseResources(); 
	vfxAnimation = null;
	
	if(fireVfxAnimation != null) fireVfxAnimation.releaseResources(); 
	fireVfxAnimation = null;

	if(waterSplashAnimation != null) waterSplashAnimation.releaseResources(); 
	waterSplashAnimation = null;
	
	if(boosterAnimation != null) boosterAnimation.releaseResources(); 
	boosterAnimation = null;
	
	// The null guard is needed because disposeFrames receives the array itself.
	if(fireworksFrames != null) SpriteFrame.disposeFrames(fireworksFrames);
	fireworksFrames = null;
	
	if(coinFrames != null) SpriteFrame.disposeFrames(coinFrames);
	coinFrames = null;
	
	if(coinTexture != null) coinTexture.dispose();
	coinTexture = null;
	
	if(multiCoinTexture != null) multiCoinTexture.dispose();
	multiCoinTexture = null;

	if(additiveVfxAnimation != null) additiveVfxAnimation.releaseResources(); 
	additiveVfxAnimation = null;

	if(bikeAdditiveVfxAnimation != null) bikeAdditiveVfxAnimation.releaseResources(); 
	bikeAdditiveVfxAnimation = null;
	
	if(screenEffectsAnimation != null) screenEffectsAnimation.releaseResources(); 
	screenEffectsAnimation = null;
	
	if(checkpointAnimation != null) checkpointAnimation.releaseResources(); 
	checkpointAnimation = null;
	

	if(waterDrop1Texture != null) waterDrop1Texture.dispose(); 
	waterDrop1Texture = null;
	
	if(waterDrop2Texture != null) waterDrop2Texture.dispose(); 
	waterDrop2Texture = null;
	
	if(waterDrop3Texture != null) waterDrop3Texture.dispose(); 
	waterDrop3Texture = null;
	
	if(waterDrop4Texture != null) waterDrop4Texture.dispose(); 
	waterDrop4Texture = null;

	
	if(lightStormTexture != null) lightStormTexture.dispose(); 
	lightStormTexture = null;
	
	if(heavyStormTexture != null) heavyStormTexture.dispose(); 
	heavyStormTexture = null;
	

	if(warningSignAnimation != null) warningSignAnimation.releaseResources(); 
	warningSignAnimation = null;
	if(extraAnimationT != null) extraAnimationT.releaseResources(); 
	extraAnimationT = null;
	
	if(levelStartSignalAnimation != null) levelStartSignalAnimation.releaseResources(); 
	levelStartSignalAnimation = null;
	
	if(transparentScreenTexture != null) transparentScreenTexture.dispose(); 
	transparentScreenTexture = null;
	
	if(multiplayerLevelClearAnimation != null) multiplayerLevelClearAnimation.releaseResources(); 
	multiplayerLevelClearAnimation = null;
	
	if(extraAnimationY != null) extraAnimationY.releaseResources(); 
	extraAnimationY = null;
	
	if(extraAnimationZ != null) extraAnimationZ.releaseResources(); 
	extraAnimationZ = null;


	if(extraTextureA != null) extraTextureA.dispose(); 
	extraTextureA = null;
	
	if(extraTextureB != null) extraTextureB.dispose(); 
	extraTextureB = null;
	
	if(extraTextureC != null) extraTextureC.dispose(); 
	extraTextureC = null;
	
	if(extraTextureD != null) extraTextureD.dispose(); 
	extraTextureD = null;
	
	if(extraTextureE != null) extraTextureE.dispose(); 
	extraTextureE = null;

	if(controlsAnimation != null) controlsAnimation.releaseResources(); 
	controlsAnimation = null;

	if(restartTexture != null) restartTexture.dispose(); 
	restartTexture = null;

	if(pauseTexture != null) pauseTexture.dispose(); 
	pauseTexture = null;
	
	
	if(extraTextureI != null) extraTextureI.dispose(); 
	extraTextureI = null;
	
	if(extraTextureJ != null) extraTextureJ.dispose(); 
	extraTextureJ = null;
	
	if(extraTextureK != null) extraTextureK.dispose(); 
	extraTextureK = null;


	if(miniMapPlayerTexture != null) miniMapPlayerTexture.dispose(); 
	miniMapPlayerTexture = null;
	
	if(miniMapBotTexture != null) miniMapBotTexture.dispose(); 
	miniMapBotTexture = null;
	
	if(miniMapBarTexture != null) miniMapBarTexture.dispose(); 
	miniMapBarTexture = null;
	
	if(miniMapFinishTexture != null) miniMapFinishTexture.dispose();
	miniMapFinishTexture = null;
	
	if(miniMapCheckPointTexture != null) miniMapCheckPointTexture.dispose(); 
	miniMapCheckPointTexture = null;


	if(mainMenuAnimation != null) mainMenuAnimation.releaseResources(); 
	mainMenuAnimation = null;
	
	if(menuButtonsAnimation != null) menuButtonsAnimation.releaseResources(); 
	menuButtonsAnimation = null;

	if(settingsPanelAnimation != null) settingsPanelAnimation.releaseResources(); 
	settingsPanelAnimation = null;

	if(levelPaletteAnimation != null) levelPaletteAnimation.releaseResources(); 
	levelPaletteAnimation = null;

	if(matchMakingAnimation != null) matchMakingAnimation.releaseResources(); 
	matchMakingAnimation = null;
	
	if(handAnimation != null) handAnimation.releaseResources(); 
	handAnimation = null;
	
	if(tapToContinueAnimation != null) tapToContinueAnimation.releaseResources(); 
	tapToContinueAnimation = null;

		
	if(menuBackgroundTexture != null) menuBackgroundTexture.dispose(); 
	menuBackgroundTexture = null;

	if(lockTexture != null) lockTexture.dispose(); 
	lockTexture = null;
	
	if(stuntFontSet != null) stuntFontSet.dispose(); 
	stuntFontSet = null;
	
	if(guiFontSet != null) guiFontSet.dispose(); 
	guiFontSet = null;
	
	if(fuelBarTexture !=  null) fuelBarTexture.dispose();
	fuelBarTexture = null;
	
	if(tapToPlayAnimation != null) tapToPlayAnimation.releaseResources(); 
	tapToPlayAnimation = null;
	
	if(burstConfettiFrames != null) SpriteFrame.disposeFrames(burstConfettiFrames);
	burstConfettiFrames = null;

	if(pauseScreenAnimation != null) pauseScreenAnimation.releaseResources(); 
	pauseScreenAnimation = null;

	if(carSelectBackground != null) carSelectBackground.dispose();
	carSelectBackground = null;

	if(carSelectPlayButton != null) carSelectPlayButton.dispose();
	carSelectPlayButton = null;
	
	if(carSelectPurchaseButton != null) carSelectPurchaseButton.dispose();
	carSelectPurchaseButton = null;
	
	if(carSelectBackButton != null) carSelectBackButton.dispose();
	carSelectBackButton = null;
	
	if(carSelectLeftArrow != null) carSelectLeftArrow.dispose();
	carSelectLeftArrow = null;
	
	if(carSelectRightArrow != null) carSelectRightArrow.dispose();
	carSelectRightArrow = null;

	if(jeepTexture != null) jeepTexture.dispose();
	jeepTexture = null;
	
	if(busTexture != null) busTexture.dispose();
	// warBug and desertDrill textures are disposed here too, and their references dropped
	if(warBugTexture != null) warBugTexture.dispose();
	if(desertDrillTexture != null) desertDrillTexture.dispose();
	// busTexture is nulled only after its dispose call above; the two vehicle textures handled in
	// between are nulled in the same step.
	busTexture = null;
	warBugTexture = null;
	desertDrillTexture = null;	
	if(duneBuggyTexture != null) duneBuggyTexture.dispose();
	duneBuggyTexture = null;
	
	if(scooterTexture != null) scooterTexture.dispose();
	scooterTexture = null;
	
	if(tractorTexture != null) tractorTexture.dispose();
	tractorTexture = null;

	if(monsterTruckTexture != null) monsterTruckTexture.dispose();
	monsterTruckTexture = null;

	if(rickshawTexture != null) rickshawTexture.dispose();
	rickshawTexture = null;
	
	
	if(outOfFuelTexture != null) outOfFuelTexture.dispose();
	outOfFuelTexture = null;

	if(purchaseButtonTexture != null) purchaseButtonTexture.dispose();
	purchaseButtonTexture = null;
	
	if(outOfFuelRestartTexture != null) outOfFuelRestartTexture.dispose();
	outOfFuelRestartTexture = null;
	
	if(outOfFuelPanelTexture != null) outOfFuelPanelTexture.dispose();
	outOfFuelPanelTexture = null;
	
	
	if(hudCoinTexture != null) hudCoinTexture.dispose();
	hudCoinTexture = null;

	if(carSelectCoinTexture != null) carSelectCoinTexture.dispose();
	carSelectCoinTexture = null;
	
	if(menuCoinIcon != null) menuCoinIcon.dispose(); 
	menuCoinIcon = null;

}


/**
 * Clears references without disposing. Whatever resources the old objects hold are not freed by
 * this method, and later load calls build new ones. It also resets multiplayerScale and
 * pauseScale, and it does not touch coinFrames, burstConfettiFrames or rivalImages.
 */
public static void discardAssetReferences()
{
	vfxAnimation = null;
	fireVfxAnimation = null;
	waterSplashAnimation = null;
	boosterAnimation = null;
	fireworksFrames = null;
	additiveVfxAnimation = null;
	bikeAdditiveVfxAnimation = null;
	screenEffectsAnimation = null;
	checkpointAnimation = null;
	waterDrop1Texture = null;
	waterDrop2Texture = null;
	waterDrop3Texture = null;
	waterDrop4Texture = null;
	lightStormTexture = null;
	heavyStormTexture = null;
	warningSignAnimation = null;
	extraAnimationT = null;
	levelStartSignalAnimation = null;
	transparentScreenTexture = null;
	multiplayerLevelClearAnimation = null;
	// After this, a multiplayer level-clear animation created by loadGamePlayView uses 0.65
	// instead of the initial 0.1.
	multiplayerScale = 0.65f;
	extraAnimationY = null;
	extraAnimationZ = null;
	extraTextureA = null;
	extraTextureB = null;
	extraTextureC = null;
	extraTextureD = null;
	extraTextureE = null;
	controlsAnimation = null;
	restartTexture = null;
	pauseTexture = null;
	extraTextureI = null;
	extraTextureJ = null;
	extraTextureK = null;
	miniMapPlayerTexture = null;
	miniMapBotTexture = null;
	miniMapBarTexture = null;
	miniMapFinishTexture = null;
	miniMapCheckPointTexture = null;
	mainMenuAnimation = null;
	menuButtonsAnimation = null;
	settingsPanelAnimation = null;
	levelPaletteAnimation = null;
	matchMakingAnimation = null;
	menuBackgroundTexture = null;
	stuntFontSet = null;
	pauseScreenAnimation = null;
	pauseScale = 0.7f;
	guiFontSet = null;
	tapToPlayAnimation = null;
	lockTexture = null;
	tapToContinueAnimation = null;
	handAnimation = null;
	fuelBarTexture = null;
	carSelectBackground = null;
	carSelectPlayButton = null;
	carSelectPurchaseButton = null;
	carSelectBackButton = null;
	carSelectLeftArrow = null;
	carSelectRightArrow = null;
	jeepTexture = null;
	busTexture = null;
	desertDrillTexture = null;
	warBugTexture = null;
	duneBuggyTexture = null;
	scooterTexture = null;
	tractorTexture = null;
	monsterTruckTexture = null;
	rickshawTexture = null;
	outOfFuelTexture = null;
	purchaseButtonTexture = null;
	outOfFuelRestartTexture = null;	outOfFuelPanelTexture = null;
	hudCoinTexture = null;
	carSelectCoinTexture = null;
	menuCoinIcon = null;
	coinTexture = null;
	multiCoinTexture = null;
}

/**
 * Like discardAssetReferences, this only drops references. It also clears coinFrames and
 * burstConfettiFrames, but leaves menuButtonsAnimation and multiplayerLevelClearAnimation set and
 * does not change either scale field.
 */
public static void discardPlayAssetReferences()
{
	vfxAnimation = null;
	fireVfxAnimation = null;
	waterSplashAnimation = null;
	boosterAnimation = null;
	additiveVfxAnimation = null;
	bikeAdditiveVfxAnimation = null;
	screenEffectsAnimation = null;
	checkpointAnimation = null;
	stuntFontSet = null;
	waterDrop1Texture = null;
	waterDrop2Texture = null;
	waterDrop3Texture = null;
	waterDrop4Texture = null;
	lightStormTexture = null;
	heavyStormTexture = null;
	warningSignAnimation = null;
	extraAnimationT = null;
	levelStartSignalAnimation = null;
	transparentScreenTexture = null;
	extraAnimationY = null;
	extraAnimationZ = null;
	extraTextureA = null;
	extraTextureB = null;
	extraTextureC = null;
	extraTextureD = null;
	extraTextureE = null;
	controlsAnimation = null;
	restartTexture = null;
	pauseTexture = null;
	extraTextureI = null;
	extraTextureJ = null;
	extraTextureK = null;
	miniMapPlayerTexture = null;
	miniMapBotTexture = null;
	miniMapBarTexture = null;
	miniMapFinishTexture = null;
	miniMapCheckPointTexture = null;
	mainMenuAnimation = null;
	settingsPanelAnimation = null;
	levelPaletteAnimation = null;
	matchMakingAnimation = null;
	menuBackgroundTexture = null;
	guiFontSet = null;
	tapToPlayAnimation = null;
	fireworksFrames = null;
	lockTexture = null;
	tapToContinueAnimation = null;
	handAnimation = null;
	burstConfettiFrames = null;
	coinFrames = null;
	fuelBarTexture = null;
	carSelectBackground = null;
	carSelectPlayButton = null;
	carSelectPurchaseButton = null;
	carSelectBackButton = null;
	carSelectLeftArrow = null;
	carSelectRightArrow = null;
	jeepTexture = null;
	busTexture = null;
	desertDrillTexture = null;
	warBugTexture = null;
	duneBuggyTexture = null;
	scooterTexture = null;
	tractorTexture = null;
	monsterTruckTexture = null;
	rickshawTexture = null;
	outOfFuelTexture = null;
	purchaseButtonTexture = null;
	outOfFuelRestartTexture = null;
	outOfFuelPanelTexture = null;
	hudCoinTexture = null;
	carSelectCoinTexture = null;
	menuCoinIcon = null;
	coinTexture = null;
	multiCoinTexture = null;
}

/**
 * Precondition: rivalImages must be loaded, because size() is called on it directly and a null
 * list throws NullPointerException.
 */
public static void releaseRivalImages()
{
	for(int i=0;i<rivalImages.size();i++)
	{
		rivalImages.get(i).dispose();
	}
	// Setting the list to null lets loadRivalImages rebuild it, since that method returns early
	// only when the list is non-null.
	rivalImages = null;
}
/**
 * Also called from loadVfx, so the additive animation is built once whichever of the two methods
 * runs first.
 */
public static void loadAdditiveVfx()
{
	if(additiveVfxAnimation == null)
		additiveVfxAnimation = new SkeletonAnimation("Images/GameObjects/AdditiveVFX/", 1.0f);
	
}

public static void loadBooster()
{
	if(boosterAnimation == null)
		boosterAnimation = new SkeletonAnimation("Images/GameObjects/booster/", 1.0f);
	
}

/**
 * An IOException is printed and swallowed, leaving burstConfettiFrames with whatever value it had
 * before the call.
 */
public static void loadBurstConfetti()
{
	try
	{
		burstConfettiFrames = SpriteFrame.loadSprites("Images/GUI/BurstConfetti/frames");
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
}

/**
 * Built at 0.25 scale; the same value is used for levelStartSignalAnimation.
 */
public static void loadCheckpoint()
{
	if(checkpointAnimation == null)
		checkpointAnimation = new SkeletonAnimation("Images/GameObjects/checkpoint/", 0.25f);
}

/**
 * The frame sequence is loaded while the atlas type is NONE. restoreType runs before the two
 * single coin textures are created, so those are not built under the NONE setting.
 */
public static void loadCoin()
{
	try
	{
		Texture.setType(Texture.AtlasType.NONE);
		
		if(coinFrames == null)
			coinFrames = SpriteFrame.loadSprites("Images/GameObjects/coin/frames");
		
		Texture.restoreType();
		
		if(coinTexture == null)
			coinTexture = new Texture("Images/GameObjects/coin/coin.png");
		
		if(multiCoinTexture == null)
			multiCoinTexture = new Texture("Images/GameObjects/coin/multiCoin.png");
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
}

/**
 * If the font constructor throws, the field stays null and the next call tries the load again.
 */
public static void loadGuiFonts()
{
	if(guiFontSet == null)
	{
		try
		{
			guiFontSet = new BitmapFont("fonts/guiFonts/fonts");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}

/**
 * Builds the HUD buttons, coin and fuel bar, then the controls animation, then loads the HUD
 * atlas, then the mini-map textures. Each asset is created only if its field is null.
 */
public static void loadHud()
{
	// The TV or normal restart image is chosen only when the texture is first created. Changing
	// GameManager.noAdsPurchased (TV mode) later has no effect until restartTexture is released or discarded.
	if(restartTexture == null)
	{
		if(GameManager.noAdsPurchased)
			restartTexture = new Texture("Images/hud/restartTv.png");
		else
			restartTexture = new Texture("Images/hud/restart.png");
	}
	
	if(pauseTexture == null)
	{
		pauseTexture = new Texture("Images/hud/pause.png");
	}
	
	if(hudCoinTexture == null)
	{
		hudCoinTexture = new Texture("Images/hud/coin.png");
	}
	
	if(fuelBarTexture == null)
	{
		fuelBarTexture = new Texture("Images/hud/fuelBar.png");
	}
	
	if(controlsAnimation == null)
	{
		// This constructor takes a third argument, false, unlike the two-argument form used
		// elsewhere in this class.
		controlsAnimation = new SkeletonAnimation("Images/hud/controls", 2.5f, false);
	}
	// This runs on every call, whether or not the textures are loaded. It comes after the controls
	// animation and before the five mini-map textures, so only those five are created once this
	// atlas is loaded.
	Texture.loadAtlas("Images/hud/package");
	
	if(miniMapPlayerTexture == null)
		miniMapPlayerTexture = new Texture("Images/hud/miniMap/player.png");
	if(miniMapBotTexture == null)
			miniMapBotTexture = new Texture("Images/hud/miniMap/bot.png");
	if(miniMapBarTexture == null)
			miniMapBarTexture = new Texture("Images/hud/miniMap/bar.png");
	if(miniMapFinishTexture == null)
			miniMapFinishTexture = new Texture("Images/hud/miniMap/finish.png");
	if(miniMapCheckPointTexture == null)
			miniMapCheckPointTexture = new Texture("Images/hud/miniMap/checkPoint.png");
	
}


/**
 * The atlas load is unguarded and runs each time. The level-clear animation takes the current
 * multiplayerScale only when it is first built.
 */
public static void loadGamePlayView()
{
	Texture.loadAtlas("Images/GUI/GamePlayView/package");
	
	if(multiplayerLevelClearAnimation == null)
		multiplayerLevelClearAnimation = new SkeletonAnimation("Images/GUI/LevelClearScreen/multiplayer/", multiplayerScale);

}

/**
 * Menu animations use fixed scales: 0.90 for the main menu, 0.60 for buttons, 1.0 for the level
 * palette and 0.55 for match making.
 */
public static void loadMenuView()
{
	if(mainMenuAnimation == null)
	{
		mainMenuAnimation = new SkeletonAnimation("Images/GUI/MenuView/MainMenu/", 0.90f);
		// The customised runtime prepared this data for flipping here; the 3.5 Skeleton flips at
		// draw time (setFlipX/setFlipY), so the data needs no preparation.
	}
	if(menuButtonsAnimation == null)
	{
		menuButtonsAnimation = new SkeletonAnimation("Images/GUI/MenuView/MenuButtons/", 0.60f);
	}
	if(levelPaletteAnimation == null)
	{
		levelPaletteAnimation = new SkeletonAnimation("Images/GUI/MenuView/LevelPalette/", 1.0f);
	}
	if(matchMakingAnimation == null)
	{
		matchMakingAnimation = new SkeletonAnimation("Images/GUI/MenuView/MatchMaking/", 0.55f);
	}
	
	if(menuBackgroundTexture == null)
		menuBackgroundTexture = new Texture("Images/GUI/MenuView/backGround.png");
	
	if(lockTexture == null)
		lockTexture = new Texture("Images/GUI/MenuView/lock.png");
	
	if(menuCoinIcon == null)
		menuCoinIcon = new Texture("Images/GUI/MenuView/coin.png");
}

public static void loadLevelStartSignal()
{
	if(levelStartSignalAnimation == null)
		levelStartSignalAnimation = new SkeletonAnimation("Images/GameObjects/levelStartSignal/", 0.25f);
}

/**
 * Four independent textures for the out-of-fuel screen, each built only if its field is null.
 */
public static void loadOutOfFuelScreen()
{
	if(outOfFuelTexture == null)
		outOfFuelTexture = new Texture("Images/GUI/OutOfFuelScreen/outoffuel.png");
	
	if(purchaseButtonTexture == null)
		purchaseButtonTexture = new Texture("Images/GUI/OutOfFuelScreen/purchaseButton.png");
	
	if(outOfFuelRestartTexture == null)
		outOfFuelRestartTexture = new Texture("Images/GUI/OutOfFuelScreen/restart.png");
	
	if(outOfFuelPanelTexture == null)
		outOfFuelPanelTexture = new Texture("Images/GUI/OutOfFuelScreen/panel.png");
}

/**
 * pauseScale is read only here, so changing it after the animation exists has no effect until the
 * field is cleared.
 */
public static void loadPauseScreen()
{
	if(pauseScreenAnimation == null)
		pauseScreenAnimation = new SkeletonAnimation("Images/GUI/PauseScreen/", pauseScale);

}

/**
 * The particle atlas is loaded on every call, before the four drop textures are created.
 */
public static void loadWaterParticles()
{
	Texture.loadAtlas("Images/waterParticle/package");

	if(waterDrop1Texture == null)
		waterDrop1Texture = new Texture("Images/waterParticle/waterDrop1.png");
	if(waterDrop2Texture == null)
		waterDrop2Texture = new Texture("Images/waterParticle/waterDrop2.png");
	if(waterDrop3Texture == null)
		waterDrop3Texture = new Texture("Images/waterParticle/waterDrop3.png");
	if(waterDrop4Texture == null)
		waterDrop4Texture = new Texture("Images/waterParticle/waterDrop4.png");


}

/**
 * Builds the rival list once; a non-null list means it is already loaded. While the textures are
 * created, ResourceRegistry.enabled is switched off, and its earlier value is put back at the end.
 */
public static void loadRivalImages()
{
	if(rivalImages != null)
		return;
	
	// The original flag is saved so that a registry that was already off stays off afterwards
	// instead of being forced on.
	boolean registryWasEnabled = ResourceRegistry.enabled;
	ResourceRegistry.enabled = false;
	rivalImages = new ArrayList<Texture>();
	
	// The count of entries in the internal directory decides how many images are requested; their
	// names are not read from the listing.
	int len = com.badlogic.gdx.Gdx.files.internal("Images/GUI/MenuView/rivalsImages/").list().length;
	
	for(int i=0; i< len; i++)
	{
		try
		{
			// Files are requested by 1-based number, so a directory with 3 entries gives paths
			// ending in 1, 2 and 3.
			rivalImages.add(new Texture("Images/GUI/MenuView/rivalsImages/" + (i+1)));
		}
		catch(Exception e)
		{
			// A failed image is printed and skipped, so the list can end up shorter than len and
			// later entries move down an index.
			e.printStackTrace();
		}
	}
	
	ResourceRegistry.enabled = registryWasEnabled;
}

/**
 * Built once at 0.60 scale and cleared by releaseAssets or either discard method.
 */
public static void loadSettingsPanel()
{
	if(settingsPanelAnimation == null)
	{
		settingsPanelAnimation = new SkeletonAnimation("Images/GUI/SettingsPanel/", 0.60f);
		// The customised runtime prepared this data for flipping here; the 3.5 Skeleton flips at
		// draw time (setFlipX/setFlipY), so the data needs no preparation.
	}
}


public static void loadStormImages()
{
	if(lightStormTexture == null)
	{
		lightStormTexture = new Texture("Images/storm/lightStorm");
	}
	if(heavyStormTexture == null)
	{
		heavyStormTexture = new Texture("Images/storm/heavyStorm");
	}
}

/**
 * Same retry behaviour as loadGuiFonts: after a failed load the field stays null and the next call
 * loads again.
 */
public static void loadStuntFonts()
{
	if(stuntFontSet == null)
	{
		try
		{
			stuntFontSet = new BitmapFont("fonts/stuntFonts/fonts");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}


/**
 * Built at 0.50 scale, the same as the hand animation.
 */
public static void loadTapToPlay()
{
	if(tapToPlayAnimation == null)
		tapToPlayAnimation = new SkeletonAnimation("Images/GUI/TapToPlay/", 0.50f);
}

public static void loadTransparentScreen()
{
	transparentScreenTexture = new Texture("Images\\GUI\\PauseScreen\\transparentScreen.png");
	
}

/**
 * Builds five effect animations, delegates the additive one to loadAdditiveVfx, then loads the
 * fireworks frames under the NONE atlas type. The waterSplash animation is scaled 0.35, and the
 * others 1.0.
 */
public static void loadVfx()
{
	if(vfxAnimation == null)
		vfxAnimation = new SkeletonAnimation("Images/GameObjects/VFX/", 1.0f);
	
	
	if(fireVfxAnimation == null)
		fireVfxAnimation = new SkeletonAnimation("Images/GameObjects/FireVFX", 1.0f);
	
	if(bikeAdditiveVfxAnimation == null)
		bikeAdditiveVfxAnimation = new SkeletonAnimation("Images/GameObjects/AdditiveVFX/bike", 1.0f);

	if(screenEffectsAnimation == null)
		screenEffectsAnimation = new SkeletonAnimation("Images/GameObjects/screen_effects/", 1.0f);

	if(waterSplashAnimation == null)
		waterSplashAnimation = new SkeletonAnimation("Images/GameObjects/VFX/waterSplash/", 0.35f);
	
	loadAdditiveVfx();
	try
	{
		// Same setType and restoreType pairing as in loadCoin. If loadSprites throws, control
		// jumps to the catch, skipping restoreType.
		Texture.setType(Texture.AtlasType.NONE);
		
		if(fireworksFrames == null)
			fireworksFrames = SpriteFrame.loadSprites("Images/GameObjects/particleEffects/levelVFX/fireworks_air/frames");
		
		Texture.restoreType();
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
	
}

/**
 * Both animations are built on demand; hand uses 0.50 scale and tap-to-continue uses 0.80.
 */
public static void loadHandAndTapToContinue()
{
	if(handAnimation == null)
		handAnimation = new SkeletonAnimation("Images/GUI/hand/", 0.50f);

	if(tapToContinueAnimation == null)
		tapToContinueAnimation = new SkeletonAnimation("Images/GUI/MenuView/TapToContinue/", 0.80f);
}
/**
 * The trailing slash matters because file names are appended directly, for example "bg.png"
 * becomes Images/GUI/carSelect/bg.png.
 */
public final static String carSelectPath = "Images/GUI/carSelect/";
/**
 * Creates the car-select background, buttons, arrows, coin and nine vehicle textures, each only
 * when its field is null. releaseAssets disposes all of them.
 */
public static void loadCarSelect()
{
	if(carSelectBackground == null)
		carSelectBackground = new Texture(carSelectPath + "bg.png");

	if(carSelectPlayButton == null)
		carSelectPlayButton = new Texture(carSelectPath + "play.png");
	
	if(carSelectPurchaseButton == null)
		carSelectPurchaseButton = new Texture(carSelectPath + "purchase.png");
	
	if(carSelectBackButton == null)
		carSelectBackButton = new Texture(carSelectPath + "back.png");
	
	if(carSelectLeftArrow == null)
		carSelectLeftArrow = new Texture(carSelectPath + "left_arrow");

	if(carSelectRightArrow == null)
		carSelectRightArrow = new Texture(carSelectPath + "right_arrow");
	
	if(jeepTexture == null)
		jeepTexture = new Texture(carSelectPath + "jeep.png");
	
	if(busTexture == null)
		busTexture = new Texture(carSelectPath + "bus.png");
	
	if(duneBuggyTexture == null)
		duneBuggyTexture = new Texture(carSelectPath + "duneBuggy.png");
	
	if(scooterTexture == null)
		scooterTexture = new Texture(carSelectPath + "scooter.png");
	
	if(tractorTexture == null)
		tractorTexture = new Texture(carSelectPath + "tractor.png");
	
	if(monsterTruckTexture == null)
		monsterTruckTexture = new Texture(carSelectPath + "monsterTruck.png");

	if(rickshawTexture == null)
		rickshawTexture = new Texture(carSelectPath + "rickshaw.png");
	
	if(carSelectCoinTexture == null)
		carSelectCoinTexture = new Texture(carSelectPath + "coin.png");
	
	if(warBugTexture == null)
		warBugTexture = new Texture(carSelectPath + "warBug.png");
	
	if(desertDrillTexture == null)
		desertDrillTexture = new Texture(carSelectPath + "desertDrill.png");
	
	
}



}
