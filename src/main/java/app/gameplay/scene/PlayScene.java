/*
 * Player bike that adds level-scripted behaviour on top of Bike: engine, nitro and tire sounds, a
 * crash tutorial switch, slow motion, particle effects and HUD button animations driven by switch
 * keys. The constructor preloads particle effects and sets up the physics bodies, and onLoaded
 * resolves switch references from object attributes; updateFrame and onUpdateHook then act on that
 * state during play. Rival bikes share state with this class: setCameraTarget saves each rival's
 * frame and onDeath restores it, so the two calls must stay paired.
 */
package app.gameplay.scene;

import app.camera.node.CameraManager;
import app.data.ItemList;
import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.Texture;
import app.editor.Logger;
import app.effects.Bike;
import app.effects.EffectCache;
import app.effects.VehicleStates.SoundIds;
import app.effects.LevelObjectData;
import app.effects.ParticleEffectObject;
import app.effects.SoundManager;
import app.game.FrameTimer;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.game.parser.NodeData;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class PlayScene extends app.effects.Bike {
	public boolean disposing;


	public PlayScene(int typeId, LevelObjectData data) {
		super(typeId, data);
		initExtra();
		
        chassisBody.setAwake(true);
		
		// Effects are preloaded only when the game reports it is ready; loadParticleEffect turns
		// each name into a folder path.
		if(app.effects.GameManager.gameReady){
			loadParticleEffect(runFireSmokeEffect);
	        loadParticleEffect(Bike.idleSmokeEffect);
	        loadParticleEffect(Bike.runSmokeEffect);
	        loadParticleEffect(Bike.dustTrailEffect);
	        loadParticleEffect(Bike.dustTrailSlowEffect);
	        loadParticleEffect(Bike.dustTrailFrontEffect);
	        loadParticleEffect(Bike.dustTrailInLoopAltEffect);
	        loadParticleEffect(Bike.fireTrailEffect);
	        loadParticleEffect(Bike.dustTrailInLoopEffect);        
	        loadParticleEffect(Bike.landMediumDustEffect);
	        loadParticleEffect(Bike.landBigDustEffect);
	        loadParticleEffect(Bike.landSmallDustEffect);
	        loadParticleEffect(Bike.nosRunEffect);
	        
	        loadParticleEffect(Bike.releaseSparkEffect);
	        loadParticleEffect(Bike.pickupSparkEffect);
	        loadParticleEffect(Bike.fireSparkEffect);
        }
		bodyIndex = 0;
		
		// Every cached body gets linear damping set to qualityScale and its callback made active;
		// bodyIndex is set to 0 above and not changed in the loop, so each body gets zOrder 0.
		PeekIterator<String> iter=cache.getBodies().keyIterator();
		while (iter.moveNext()) {
			cache.getBodies().get(iter.getCurrent()).body.setLinearDamping(qualityScale);
			cache.getBodies().get(iter.getCurrent()).callback.active = true;
			cache.getBodies().get(iter.getCurrent()).callback.zOrder = bodyIndex;
		}
		setMaxSpeed(currentSpeed);
	}
	
	public static float cooldown;


	@Override	
	public void onDeath() {
		super.onDeath();
		
		// Every rival goes back to the frame saved at the last checkpoint when this bike dies; a null rivals array is skipped.
		if(GameplayScreen.instanceGetter().rivals!=null){
			for (int i = 0; i < GameplayScreen.instanceGetter().rivals.length; i++) {
				GameplayScreen.instanceGetter().rivals[i].restoreFrame();
			}
		}
			}
	
	@Override
	public void parseNode(String name, String[] values, NodeData data) {
		super.parseNode(name, values, data);
		switch (name) {
		case "scene":
			break;
		}
	}
	
	
	/**
	 * Plays a pain sound, then one of three body-hit sounds and one of three bone-break sounds,
	 * each chosen by randomInt(3). A result outside 0 to 2 falls to default and keeps the previous
	 * id, which is 0 for the first pick.
	 */
	public final void randomizeVariants () {
		
		SoundManager.playSound(SoundIds.guyPain, volume,false);
		
		
		int soundId=0;
		int randNum1 = PlatformService.randomInt(3);
		switch (randNum1) {
		case 0:
			soundId = SoundIds.bodyHit1;
			break;
		case 1:
			soundId = SoundIds.bodyHit2;
			break;
		case 2:
			soundId = SoundIds.bodyHit3;
			break;
		default:
			break;
		}
		SoundManager.playSound(soundId, volume,false);
		
		randNum1 = PlatformService.randomInt(3);
		switch (randNum1) {
		case 0:
			soundId = SoundIds.boneBreak1;
			break;
		case 1:
			soundId = SoundIds.boneBreak2;
			break;
		case 2:
			soundId = SoundIds.boneBreak3;
			break;
		default:
			break;
		}
		SoundManager.playSound(soundId, volume,false);
	}
	
	@Override	
	public void initFuel() {
		pauseTimer=new FrameTimer(1);
	}
	public static void reset() {
	}

	public static void resetTuning() {
	}

	@Override
	public void setup() {
		super.setup();
		chassisBody.setAwake(true);
	}

	public ItemList<SwitchActor> areaSwitches;
	public SwitchActor crashTutorialSwitch;

	
	/**
	 * Each rival saves its frame here, and onDeath returns the rivals to that frame. When the
	 * rivals array is null, nothing is saved.
	 */
	public void setCameraTarget(app.effects.CheckPoint cameraTarget) {
		driver = cameraTarget;
		
		
		if(GameplayScreen.instanceGetter().rivals!=null){
			for (int i = 0; i < GameplayScreen.instanceGetter().rivals.length; i++) {
				GameplayScreen.instanceGetter().rivals[i].saveFrame();
			}
		}
	}
	
	/**
	 * A point is inside when, for any listed switch, it lies strictly between entry.x and entry.y
	 * horizontally and between entry.z and entry.bottomY vertically; with no list, every point
	 * counts as inside. Example: with x=0, y=100, z=0 and bottomY=50, (50,25) gives true but
	 * (100,25) gives false, because the bounds are exclusive.
	 */
	public final boolean isInArea(float x, float y) {
		if (areaSwitches == null) {
			return true;
		}
		PeekIterator<SwitchActor> iter = areaSwitches.peekIterator();
		while (iter.moveNext()) {
			SwitchActor entry = iter.getCurrent();
			if (x > entry.x && x < entry.y && y > entry.z && y < entry.bottomY) {
				return true;
			}
		}
		return false;
	}

	public void loadParticleEffect(String name) {
		// A name fx preloads the folder Images/GameObjects/particleEffects/fx/, including the
		// trailing slash.
		EffectCache.getInstance().preload("Images/GameObjects/particleEffects/" + name + "/");
	}

	@Override
	public void updateFrame() {
		
		super.updateFrame();

		updateSuspension();
        updateFuelSmoke();
        
		// Switch, timer and flag updates run only while isControlled() is false; the crash
		// tutorial check runs every frame either way.
		if (!isControlled()) {
			updateSwitches();
			updateTimers();
			updateFlags();
		}
		updateCrashTutorial();
	}

	@Override
	public void onHit(GameEntity other, float strength) {
	}


	@Override
	public void addScore(float amount) {
		super.addScore(amount);
		// Only gains above 200 change the camera zoom; a gain of exactly 200 does not.
		if (amount > 200) {
			CameraManager.setZoom(smallQuakeShake);
		}
	}

	@Override
	public void onUpdateHook() {
		super.onUpdateHook();
		
		// Once the overlay is finished, the nitro loop and the two engine sounds whose ids are
		// held in collisionGroup and contactCategory are stopped, and the method returns before
		// the tire screech check.
		if(GameplayScreen.instanceGetter().overlay.finished) {
			SoundManager.stopSoundById(SoundIds.nitroLoop);
			SoundManager.stopSoundById(collisionGroup);
			SoundManager.stopSoundById(contactCategory);
			return;
		}
		// While nitro is active, the nitro loop is restarted whenever it is not playing, and its
		// instance id is kept in pickupTime for the next check.
		if (nitroActive) {
			
			SoundManager.updateSoundInstance(collisionGroup, recordedTimeB);
			SoundManager.updateSoundInstance(contactCategory, recordedTimeA);
			
			int nitroLoop=SoundIds.nitroLoop;
			boolean nitroIsPlaying=SoundManager.isSoundPlaying(nitroLoop, pickupTime);
			if (!nitroIsPlaying) {
				pickupTime = SoundManager.playSound(nitroLoop, 1, true);
			}
		}else{
			int nitroLoop=SoundIds.nitroLoop;
			SoundManager.updateSoundInstance(nitroLoop, pickupTime);
			
			if(accelerating&&!isControlled()) {
		
				 int contactCategoryId=contactCategory;
							
				 
				if (!SoundManager.isSoundPlaying(contactCategoryId, recordedTimeA)) {
					recordedTimeA = SoundManager.playSound(contactCategoryId, 1, true);
				}
				
				int thump=collisionGroup;
				SoundManager.updateSoundInstance(thump, recordedTimeB);
				// rateA is horizontal speed divided by 20, and tiltAngle is lerped toward a target
				// and then used as the pitch. With ground contact and speed 20, rateA is 1, so the
				// target is -2 + 3 = 1.
				float rateA=(speedVector.posX/20);
			 if(wheelieAngle!=0) {
				 tiltAngle= GeometryUtils.lerp(tiltAngle, 2, 0.01f);
			 }else if(hasGround) {
				 tiltAngle= GeometryUtils.lerp(tiltAngle, -2+ rateA*3, 0.1f);
			}else
				 tiltAngle= GeometryUtils.lerp(tiltAngle, -2+(rateA*4), 0.05f);
			
			SoundManager.getSound(contactCategoryId).setPitch(recordedTimeA,tiltAngle);
			// Volume rises from 0.7 at tiltAngle -2 to 1.0 at tiltAngle 3 and is then scaled by
			// the bike volume; at tiltAngle 1 it is 0.7 + (3/5)*0.3 = 0.88.
			float engineVolume = 0.7f + ((tiltAngle-(-2))/5f)*0.3f;
			SoundManager.getSound(contactCategoryId).setVolume(recordedTimeA, engineVolume*volume);
					
			} else {
				// When the bike is not accelerating, or is under control, tiltAngle resets to 0
				// and the collisionGroup loop plays at half the bike volume.
				tiltAngle=0;
				
				int rev = collisionGroup;
				int contactCategoryId=contactCategory;
				float looprate = volume * 0.5f;
				
				if (!SoundManager.isSoundPlaying(rev, recordedTimeB)) {
					recordedTimeB = SoundManager.playSound(rev, looprate, true);
				}
				SoundManager.updateSoundInstance(contactCategoryId, recordedTimeA);
			}
		}

		// The tire screech loops while wheelieAngle is non-zero and the rear wheel touches;
		// otherwise its instance is updated only when the held id is not -1.
		if(wheelieAngle!=0&&rearWheelTouching) {
			int skidSound=SoundIds.tireScreech;
			boolean nitroIsPlaying=SoundManager.isSoundPlaying(skidSound, tireScreechSoundId);
			if (!nitroIsPlaying) {
				tireScreechSoundId = SoundManager.playSound(skidSound, 1, true);		
			}
		}else{
			if(tireScreechSoundId!=-1)
			SoundManager.updateSoundInstance(SoundIds.tireScreech, tireScreechSoundId);
		}

	}

	
	/**
	 * Activates the tutorial switch when rotation is strictly between 70 and 330 and the bike is
	 * inside the area switches, and deactivates it when rotation leaves that range. Example:
	 * rotation 90 inside the area activates it, while rotation 350 or 10 deactivates it. A
	 * rotation inside the range but outside the area leaves the switch as it is.
	 */
	public final void updateCrashTutorial() {
		if (crashTutorialSwitch == null) {
			return;
		}
		
		if (rotation > 70 && rotation < 330) {
			if (!crashTutorialSwitch.isActive() && isInArea(position.posX, position.posY)) {
				crashTutorialSwitch.activate();
			}
		} else if (crashTutorialSwitch.isActive()) {
			crashTutorialSwitch.deactivate();
		}
	}

	@Override
	public void onLoaded() {
		super.onLoaded();

		// Area switches are read only when crashTutorialSwitch is set; the names are split on
		// commas without trimming, so "a,b" gives two lookups.
		display.setLayerName("playerLayer");
		String crashSwitch = objectData.attributes.get("crashTutorialSwitch");
		if (crashSwitch != null) {
			crashTutorialSwitch = (SwitchActor) LevelManager.sceneEntities.get(crashSwitch);
			String areaCheckSwitches = objectData.attributes.get("areaCheckSwitches");
			if (areaCheckSwitches != null) {
				String[] switchValues = areaCheckSwitches.split(",");
				areaSwitches = new ItemList<>();
				for (int i = 0; i < switchValues.length; i++) {
					areaSwitches.add((SwitchActor) LevelManager.sceneEntities.get(switchValues[i]));
				}
			}
		}
	}

	@Override
	public void onUnhandledFloatSwitch(SwitchActor switchEntity, ToggleSetting settings, String key, float value) {
		super.onUnhandledFloatSwitch(switchEntity, settings, key, value);
	
		// These keys are handled after super; a float slowMotion always uses a duration of 120,
		// while the string form can set its own.
		if (key.equals("slowMotion")) {
			GameplayScreen.instanceGetter().slowMotionAt(value, 120f);
		} else if (key.equals("isInLoop")) {
			if(value>1) {
			}else if(value==1) {
			}else {
			}
		}else if (key.equals("pauseGamePlay")) {
			GameplayScreen.instanceGetter().startDeceleration(value);
		}else if (key.equals("damping")) {
			dampingFactor=value;
		}else if (key.equals("friction")) {
			applyWheelFriction(value);
		}
	}

	@Override
	public void onUnhandledStringSwitch(SwitchActor switchEntity, ToggleSetting settings, String key, String value) {
		
		// The value has the form factor-duration: "0.5-60" gives factor 0.5 for 60, and "0.5"
		// alone uses a duration of 120.
		if (key.equals("slowMotion")) {
			String slowMotionString[] = value.split("-");
			float factor=Float.parseFloat(slowMotionString[0]);
			float duration= slowMotionString.length>1?Float.parseFloat(slowMotionString[1]):120f;
			GameplayScreen.instanceGetter().slowMotionAt(factor, duration);
		} else if (key.contains("particleFX")) {				
			ParticleEffectObject.obtain(value, position.posX, position.posY,0,1,this,chassisBody,0,0);
			if(value.equals("levelVFX/fireTrail")) {
				GameplayScreen.instanceGetter().hud.playEnter();
			}
		} else if(key.equals("allowChangeLane")){
			GameplayScreen.instanceGetter().controlsEnabled=Boolean.parseBoolean(value);			
		}else if(!app.effects.LevelManager.isSpecialLevel(app.effects.LevelManager.getCurrentLevel().getLevelNumber())
				|| !GameSettings.isFirstLaunch) {
			// Button animation keys apply unless the level is special and this is the first
			// launch. Values have the form name*number: "spin*2" hashes "spin" and uses animation
			// 2, while "spin" alone gives -1. The tiltLeft and accelerate keys both target
			// accelerateSprite, and the tiltRight and brake keys both target brakeSprite.
			if(key.equals("tiltLeftButtonAnimToSet")) {			
				String valueArray[]=value.split("\\*");
				String animationName=valueArray[0];
				int animationNumber = valueArray.length == 1 ?-1:Integer.parseInt(valueArray[1]);
				GameplayScreen.instanceGetter().accelerateSprite.setAnimation(PlatformService.hashString(animationName), animationNumber);
				GameplayScreen.instanceGetter().accelerateSprite.restart();
			}else if(key.equals("tiltRightButtonAnimToSet")) {			
				String valueArray[]=value.split("\\*");
				String animationName=valueArray[0];
				int animationNumber = valueArray.length == 1 ?-1:Integer.parseInt(valueArray[1]);
				GameplayScreen.instanceGetter().brakeSprite.setAnimation(PlatformService.hashString(animationName), animationNumber);
				GameplayScreen.instanceGetter().brakeSprite.restart();	
			
			}else if(key.equals("accelerateButtonAnimToSet")) {			
				String valueArray[]=value.split("\\*");
				String animationName=valueArray[0];
				int animationNumber = valueArray.length == 1 ?-1:Integer.parseInt(valueArray[1]);		
				GameplayScreen.instanceGetter().accelerateSprite.setAnimation(PlatformService.hashString(animationName), animationNumber);
				GameplayScreen.instanceGetter().accelerateSprite.restart();	
				
			} else if(key.equals("brakeButtonAnimToSet")) {
					String valueArray[]=value.split("\\*");
					String animationName=valueArray[0];
					int animationNumber = valueArray.length == 1 ?-1:Integer.parseInt(valueArray[1]);		
					GameplayScreen.instanceGetter().brakeSprite.setAnimation(PlatformService.hashString(animationName), animationNumber);
					GameplayScreen.instanceGetter().brakeSprite.restart();
			}
		}
		
	}

	public final void updateSwitches() {
	}

	public final void updateTimers() {
	}

	public final void updateFlags() {
	}
	
	@Override
	public void drawDebug(final PolygonSpriteBatch g2,final Vector3 colorOffset) {
		super.drawDebug(g2,colorOffset);
		if(Logger.enabled&&crashTutorialSwitch!=null) {
			Texture.drawTextShadow(g2,"rot: "+rotation,position.posX,position.posY-100, colorOffset);
		}
	}
	
	@Override
	public void onBreakHook() {
		GameplayScreen.instanceGetter().hud.playExit();
		randomizeVariants();
		 // Exceptions from updateLevel are printed and swallowed, so the break hook still finishes
		 // after the exit animation and the sounds.
		 try {
			updateLevel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void updateLevel() {
	}



	@Override
	public void onSignal(int currentFrame) {
	}

	@Override
	public void dispose() {
		// disposing blocks re-entry while super.dispose runs; the area list is cleared before its
		// reference is dropped.
		if (disposing) {
			return;
		}
		disposing = true;
		super.dispose();
		crashTutorialSwitch = null;
		if (areaSwitches != null) {
			areaSwitches.clear();
		}
		areaSwitches = null;
		
		super.dispose();
		disposing = false;
	}

	public void onPrimaryToggle(boolean enabled) {
	}

	public void onSecondaryToggle(boolean enabled) {
	}
	
}
