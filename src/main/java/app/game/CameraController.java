/*
 * Holds one camera-side actor whose draw, update and lifecycle hooks do nothing; its work is in
 * the two switch callbacks. getInstance creates it lazily and reset disposes it and empties the
 * slot, so the next getInstance builds a new one. Each callback first passes the property to
 * LightingManager. Then, when CameraManager has a current node, it writes camera values into both
 * camConfig and camState, so the stored setting and the live state match, or it hands off nodes,
 * retargets the camera, starts zoom animations or queues a music track.
 */
package app.game;

import app.camera.node.CameraManager;
import app.camera.node.CameraNode;
import app.data.PlatformService;
import app.effects.FadeController;
import app.effects.LevelObjectData;
import app.effects.LightingManager;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CameraController extends PhysicsActor2 {
	public static CameraController instance;
	public CameraController() {
		super(-1);
	}
	public boolean updating = false;
	
	/**
	 * levelData only matters on the first call, where null picks the no-argument constructor;
	 * later calls return the existing instance and ignore the argument.
	 */
	public static CameraController getInstance(LevelObjectData levelData) {
		if (CameraController.instance== null) {
			CameraController.instance = (levelData == null ? new CameraController() : new CameraController(levelData));
		}
		return CameraController.instance;
	}
	
	public static void reset() {
		if (CameraController.instance!= null) {
			CameraController.instance.dispose();
		}
		CameraController.instance= null;
	}
	
	
	
	public CameraController(LevelObjectData levelData) {
		super(-1, levelData);
	}

	@Override
	public void setup() {
		
	}

	@Override
	public void onSignal(int event) {
		
	}

	@Override
	public void onExit() {
		
	}
	
	@Override
	public boolean canLink(PhysicsActor2 other) {
		return false;
	}

	@Override
	public void draw(PolygonSpriteBatch batch, Vector3 parallaxPos) {
		
	}

	@Override
	public void update() {}

	@Override
	public void dispose() {
		if(updating) return;
		updating = true;
	
		updating = false;
	}
	
	@Override
	public void onUnhandledFloatSwitch(SwitchActor switchActor,ToggleSetting setting, String property,float value){
		LightingManager.applyFloatProperty(switchActor, property, value);
		CameraNode node = CameraManager.getCurrentNode();
		if(node != null) {
			if(property.equalsIgnoreCase("offsetX")){
				node.camState.camOffsetX = (node.camConfig.camOffsetX = value);
			}else if(property.equalsIgnoreCase("offsetY")){
				node.camState.camOffsetY = (node.camConfig.camOffsetY = value);
			}else if(property.equalsIgnoreCase("lerp")){
				node.camState.lerp = (node.camConfig.lerp = value);
			}else if(property.equalsIgnoreCase("scaleMax")){
				node.camState.scaleMax = (node.camConfig.scaleMax = value);
			}
		}
		// Runs even when there is no camera node. The name test ignores case but the "break" test
		// does not; the joint found under the setting's name is destroyed in the gameplay world.
		if(setting.getName().toLowerCase().contains("joint")&& property.contains("break")){
			GameplayScreen.instanceGetter().world
			.destroyJoint(LevelManager.getInstance().physicsContainer.getJoint(setting.getName()));
		}
	}
	@Override
	public void onUnhandledStringSwitch(SwitchActor switchActor,ToggleSetting setting, String property,String value){
		LightingManager.applyStringProperty(switchActor, property, value);
		CameraNode node = CameraManager.getCurrentNode();
		if(node != null) {
			// Hands the camera from the current node to the node named by value; an unknown name
			// changes nothing.
			if(property.equalsIgnoreCase("setCamNode") 
					|| property.equalsIgnoreCase("set")){
				CameraNode targetNode = CameraManager.findNode(value);
				if(targetNode != null) {
					targetNode.handoff(CameraManager.getCurrentNode());
				}
			}else if(property.equalsIgnoreCase("setTargetObject")){
				GameEntity actor = LevelManager.sceneEntities.get(value);
				// Only the exact string "Player" selects the gameplay player; other values are
				// looked up in LevelManager.sceneEntities.
				CameraManager.setTarget((value.equals("Player")?GameplayScreen.player:actor));
			}else if(property.equalsIgnoreCase("isTrapPlayerX")){
				// Only "true", in any case, gives true; every other value sets false. The
				// lockScroll branches below use 1 and -1 in the same way.
				node.camState.trapPlayerX = (node.camConfig.trapPlayerX = value.equalsIgnoreCase("true"));
			}else if(property.equalsIgnoreCase("isTrapPlayerY")){
				node.camState.trapPlayerY = (node.camConfig.trapPlayerY = value.equalsIgnoreCase("true"));
			}else if(property.equalsIgnoreCase("lockScrollX")){
				node.camState.lockScrollX = (node.camConfig.lockScrollX = (value.equalsIgnoreCase("true")?(byte)1:(byte)-1));
			}else if(property.equalsIgnoreCase("lockScrollY")){
				node.camState.lockScrollY = (node.camConfig.lockScrollY = (value.equalsIgnoreCase("true")?(byte)1:(byte)-1));
			}else if(property.equalsIgnoreCase("scrollFunction")){
				// Stores the index of the first mode name that matches value, ignoring case; with
				// no match the setting is left as it was.
				for(int i = 0;i< CameraNode.scrollModes.length;i++){
					if(value.equalsIgnoreCase(CameraNode.scrollModes[i])){
						node.camState.scrollFunction = (node.camConfig.scrollFunction = i);
						break;
					}
				}
			}else if(property.contains("shake")) {
				GameEntity target = switchActor.target;
				float scale = (target != null ? target.getScale() : switchActor.getScale());
				// The value is "seconds-amount-seconds[-override[-staySeconds]]". For
				// "0.5-1.2-0.25-true-2" at scale 1 this gives 500 ms, 1.2, 250 ms, override true
				// and a stay of 2000 ms; without a fifth part the stay equals the duration.
				String[] parts = value.split("-");
				int duration = (int)(Float.parseFloat(parts[0])*1000);
				boolean override = false;
				int stayDuration = duration;
				if(parts.length > 3) {
					override = Boolean.parseBoolean(parts[3]);
					if(parts.length > 4) {
						stayDuration = (int)(Float.parseFloat(parts[4])*1000);
					}
				}
				// A property containing x or X, such as "shakeX", zooms from the amount and any
				// other zooms to it; amount and stay are scaled by the target's scale, or by the
				// switch's scale when there is no target.
				if(!property.contains("x") 
						&& !property.contains("X")) {
					CameraManager.animateZoomTo(duration,Float.parseFloat(parts[1])*scale,(int)(Float.parseFloat(parts[2])*1000),override,(int)(stayDuration*scale));
				}else {
					CameraManager.animateZoomFrom(duration,Float.parseFloat(parts[1])*scale,(int)(Float.parseFloat(parts[2])*1000),override,(int)(stayDuration*scale));
				}
			}else if(property.contains("setGamePlayMusicPath")) {
				FadeController.pendingFadeTrack = value;
			}else if(property.equalsIgnoreCase("spineShake")) {
				shakeSpine(value);
			}
		}
	}

	/**
	 * Takes "name*steps", with the name hashed to an id and steps defaulting to 1: "hit*3" sets 3
	 * steps and "hit" sets 1. A non-numeric steps part throws NumberFormatException.
	 */
	public final void shakeSpine(String string) {
		String[] items = string.split("\\*");
		Integer id = PlatformService.hashString(items[0]);
		int steps = 1;
		if(items.length != 1) {
			steps = Integer.parseInt(items[1]);
		}
		CameraManager.setZoomSteps(id, steps);
	}
}
