/*
 * Static registry of cinematics: activeById holds every registered one, active the running ones,
 * keepAliveById the keepAlive ones. init must run before registering a keepAlive cinematic,
 * because register creates only the first two collections. Cinematic.activate and deactivate call
 * addActive and removeActive, and update walks the running list each frame.
 */
package game.cinematic;

import app.camera.node.CameraManager;
import app.data.ItemList;
import app.data.SafeMap;
import app.game.GameManager;
import app.game.LevelManager;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CinematicManager {

	public static SafeMap<Integer, Cinematic> activeById;
	public static SafeMap<Integer, Cinematic> keepAliveById;
	public static Cinematic hovered;
	public static ItemList<Cinematic> active;

	/**
	 * No duplicate check here; Cinematic.activate relies on its own active flag.
	 */
	public static void addActive(Cinematic active){
		CinematicManager.active.add(active);
	}

	public static void register(Cinematic cinematic){
		if(activeById == null) {
			activeById = new SafeMap<>();
			active = new ItemList<>();
		}

		activeById.put(cinematic.getId(), cinematic);

		if (cinematic.keepAlive)
			keepAliveById.put(cinematic.getId(), cinematic);
	}

	public static void removeActive(Cinematic active){
		CinematicManager.active.remove(active);
	}

	public static void init(){
		activeById = new SafeMap<>();
		active = new ItemList<>();
		keepAliveById = new SafeMap<>();
	}

	/**
	 * Iterates a key snapshot and runs each registered cinematic's startup logic.
	 */
	public static void stopAll() {
		Object[] keys = activeById.keysArray();

		for (Object entity : keys) {
			activeById.get((Integer) entity).runStartupLogic();
		}
	}

	public static void drawActive(PolygonSpriteBatch batch, Vector3 offset) {
		for (int i = 0; i < active.size(); i++)
			active.get(i).draw(batch, offset);
	}

	public static void drawById(PolygonSpriteBatch batch, Vector3 offset) {
		Object[] keys = activeById.keysArray();

		for (Object key : keys) {
			activeById.get((Integer) key).draw(batch, offset);
		}

	}

	/**
	 * Screen to world is camera edge plus pixel over zoom: camLeft 100, x 40 and zoom 2 give 120.
	 * With overlapping boxes, the last match in iteration ends up hovered.
	 */
	public static void selectAt(int mode, float x, float y){

		Object[] cinematics = activeById.valuesArray();
		float mouseX = CameraManager.getCamLeft() + x * (float)1 / GameManager.resources.zoom;
		float mouseY = CameraManager.getCamTop() + y * (float)1 / GameManager.resources.zoom;

		for (Object entity : cinematics) {
			Cinematic cinematic = (Cinematic) entity;
			if ((cinematic.minX < mouseX && cinematic.maxX > mouseX) && (cinematic.minY < mouseY && cinematic.maxY > mouseY)) {
				if(hovered != null){
					hovered.highlighted = false;
				}
				hovered = cinematic;
				cinematic.highlighted = true;
			}
		}
	}

	public static void update(){

		for (int i = 0; i < active.size(); i++) {
			Cinematic cinematic = active.get(i);

			// Auto-activated cinematics outside updateRect are released if locked and skipped;
			// every other running cinematic is locked and loaded before its bounds update.
			if(cinematic.activateOnLoad && !cinematic.isActiveIn(LevelManager.updateRect)){
				if(cinematic.isLocked()) cinematic.stopAndRelease();
				continue;
			}

			if(!cinematic.isLocked()) cinematic.lockAndLoad();

			active.get(i).updateBounds();
		}
	}

}
