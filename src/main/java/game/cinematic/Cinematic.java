/*
 * Groups scene entities into a timed sequence loaded from a per-level snippet JSON, giving each
 * listed actor a Timeline stored under this entity's id. onLoaded runs loadActors, which resolves
 * actors by name, applies their setup values, builds timelines, picks trigger actors and sets
 * duration to the latest timeline end time. activate registers with CinematicManager and hands
 * itself to each actor; actors report back through onActorFinished, and when none are pending the
 * loop counter either restarts every actor or deactivates. Switch signals can activate,
 * deactivate, reverse, pause or resume the sequence.
 */
package game.cinematic;

import app.data.ItemList;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.Logger;
import app.effects.LevelObjectData;
import app.entity.bone.BoneEntity;
import app.entity.bone.MeshSprite;
import app.entity.bone.MovingPlatform;
import app.entity.bone.PlayerBoundSprite;
import app.game.BundleManager;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.LevelManager;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.ui.group.Collider;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

public class Cinematic extends GameEntity{

	/**
	 * Shared reader created lazily by ensureJson; loadActors parses with its own local reader
	 * instead.
	 */
	public static JsonReader json;
	/**
	 * highlighted is set by CinematicManager.selectAt and turns the debug outline green.
	 */
	public boolean active, highlighted;
	public String label;

	/**
	 * Every resolved actor in snippet order; it drives activation, restarts, duration and the
	 * pending count, and stays null until loadActors gets past the bundle check.
	 */
	public ItemList<GameEntity> actors;

	/**
	 * Keys are snippet names with single quotes removed; drawLinks reads the values.
	 */
	public SafeMap<String, GameEntity> actorsByName;
	/**
	 * Largest timeline endTime among actors; with no actors it keeps Integer.MIN_VALUE as a float.
	 */
	public float duration;
	/**
	 * Subset of actors that updateBounds ticks, measures and queues for drawing.
	 */
	public ItemList<GameEntity> triggerActors;

	/**
	 * Actors whose timeline has not yet reported in the current pass; activate, restartLoop and
	 * onReset set it back to actors.size().
	 */
	public int pendingActors;
	/**
	 * Flipped between 1 and -1 by reverse.
	 */
	public int direction = 1;

	public LevelManager layer;
	/**
	 * From the "loopCount" attribute, default 1. With 3, onActorFinished restarts after passes one
	 * and two and deactivates after the third; a value of 0 or less never reaches zero by
	 * decrement, so passes keep restarting.
	 */
	public int initialLoops;
	public int loopsLeft;
	/**
	 * True whenever an "activate" attribute exists, whatever its value.
	 */
	public boolean activateOnLoad;

	/**
	 * World-space box that updateBounds only grows and moveRelative shifts.
	 */
	public float minX, maxX, minY, maxY;

	public Cinematic(LevelManager layer, LevelObjectData objectData) {
		super(objectData);
		this.layer = layer;
		// A loopCount that is not an integer makes parseInt throw NumberFormatException.
		initialLoops = loopsLeft = Integer.parseInt(objectData.attributes.getOrDefault("loopCount", "1"));
		activateOnLoad = objectData.attributes.containsKey("activate");

		// bounds holds offsets from position in the order minX, minY, maxX, maxY; position
		// (100,50) with bounds (-10,-20,30,40) gives x 90..130 and y 30..90.
		minX = objectData.position[0] + objectData.bounds[0];
		minY = objectData.position[1] + objectData.bounds[1];
		maxX = objectData.position[0] + objectData.bounds[2];
		maxY = objectData.position[1] + objectData.bounds[3];
	}

	public static void ensureJson(){
		if (json == null)
			json = new JsonReader();
	}

	@Override
	public void onExit() { }

	@Override
	public void update() { }

	@Override
	public void onEnter() { }

	@Override
	public void onSignal(int layer) {

	}

	@Override
	public void drawDebugLines(PolygonSpriteBatch batch, Vector3 offset) {
		// Name is drawn at the box's lower-left corner, one font line up; edges get four colours
		// normally and all turn green while highlighted.
		Texture.drawTextShadow(batch, name, minX, minY + Texture.getFontLineHeight(), offset);
		if (!this.highlighted) {
			Texture.drawLine(batch, minX - offset.posX, minY - offset.posY, minX - offset.posX, maxY - offset.posY, 3, 255, 255, 0, 255);
			Texture.drawLine(batch, maxX - offset.posX, minY - offset.posY, maxX - offset.posX, maxY - offset.posY, 3, 255, 150, 0, 255);
			Texture.drawLine(batch, maxX - offset.posX, minY - offset.posY, minX - offset.posX, minY - offset.posY, 3, 64, 224, 208, 255);
			Texture.drawLine(batch, maxX - offset.posX, maxY - offset.posY, minX - offset.posX, maxY - offset.posY, 3, 0, 0, 255, 255);
		}else {
			Texture.drawLine(batch, minX - offset.posX, minY - offset.posY, minX - offset.posX, maxY - offset.posY, 3, 0, 255, 0, 255);
			Texture.drawLine(batch, maxX - offset.posX, minY - offset.posY, maxX - offset.posX, maxY - offset.posY, 3, 0, 255, 0, 255);
			Texture.drawLine(batch, maxX - offset.posX, minY - offset.posY, minX - offset.posX, minY - offset.posY, 3, 0, 255, 0, 255);
			Texture.drawLine(batch, maxX - offset.posX, maxY - offset.posY, minX - offset.posX, maxY - offset.posY, 3, 0, 255, 0, 255);
		}
	}

	/**
	 * actors must already be loaded. pendingActors is set only after every actor has received the
	 * cinematic.
	 */
	public void activate() {
		if (active) {
			Logger.log("Cinematic " + name + " is Already Active");
			return;
		}
		CinematicManager.addActive(this);
		for (int i = 0; i < actors.size(); i++){
			actors.get(i).activateCinematic(this);
		}
		pendingActors = actors.size();
		active = true;
	}

	/**
	 * Takes the maximum endTime over this cinematic's timelines; with end times 2, 5 and 3 the
	 * result is 5, and ties keep the later actor.
	 */
	public void updateDuration(){
		duration = Integer.MIN_VALUE;

		for (int i = 0; i < actors.size(); i++) {
			if (duration <= actors.get(i).switchTargets.get(getId()).endTime) {
				duration = actors.get(i).switchTargets.get(getId()).endTime;
				actors.get(i).switchTargets.get(getId()).getId();
			}
		}
	}

	public final void loadActors() {

		String path;
		// No current screen, or a screen on layer 500, loads from the level folder; any other
		// screen uses the GUI path.
		if(GameManager.currentScreen == null)
			path = app.effects.LevelManager.getLevelFolder(app.effects.LevelManager.getCurrentLevel());
		else if(GameManager.currentScreen.layer != 500){
			// GUI screens load snippets from a folder taken from objectData.mapPath. For example
			// "maps/GUI/menu/main.json" gives "menu", because +4 skips "GUI/", so the path is
			// "maps/GUI/menu".
			path = "maps/GUI/" + objectData.mapPath.substring(objectData.mapPath.indexOf("GUI") + 4, objectData.mapPath.lastIndexOf("/"));
		}else
			path = app.effects.LevelManager.getLevelFolder(app.effects.LevelManager.getCurrentLevel());

		// When prepareBundle returns true, loading stops here and the actor collections stay as
		// they were.
		if (BundleManager.prepareBundle(path + "/Snippets/" + name + ".json")) return;

		FileHandle file = BundleManager.getBundleFile(path + "/Snippets/" + name + ".json");

		JsonReader jsonReader = new JsonReader();
		JsonValue root = jsonReader.parse(file);

		// Collections are replaced on each load, so actors from an earlier load are dropped.
		actorsByName = new SafeMap<>();
		actors = new ItemList<>();
		triggerActors = new ItemList<>();

		// Reused across actors; each actor with maxBounds overwrites all four entries before
		// expandBounds reads them.
		float[] maxBounds = new float[4];
		JsonValue actorJsonValue = root.get("actors");


		for (int i = 0; i < actorJsonValue.size; i++) {
			JsonValue jsonValue = actorJsonValue.get(i);

			String name = jsonValue.name.replaceAll("'", "");


			GameEntity actor = LevelManager.sceneEntities.get(name);

			// Button colliders missing from sceneEntities are resolved through the overlay
			// collider that names their owner.
			if(actor == null && name.contains("GUI_Button_Collider")){
				actor = findActorByName(name);
			}

			// Names that resolve to no entity are skipped without a log line.
			if(actor != null) {

				actorsByName.put(name, actor);
				actors.add(actor);

				float scaleX = Float.parseFloat(jsonValue.get("setup").get("scale").getString("x"));
				float scaleY = Float.parseFloat(jsonValue.get("setup").get("scale").getString("y"));

				// Only MeshSprite actors take the snippet's scale and z rotation; every other
				// actor is reset to unit scale and zero rotation.
				if(!(actor instanceof MeshSprite)) {
					actor.scale.posX = (1);
					actor.scale.posY = (1);
					actor.rotation = (0);

				}else {

					actor.scale.posX = (scaleX);
					actor.scale.posY = (scaleY);
					actor.rotation = Float.parseFloat(jsonValue.get("setup").get("rotation").getString("z"));

					JsonValue vertices = jsonValue.get("setup").get("Vertices");
					JsonValue uvs = jsonValue.get("setup").get("uvs");

					JsonValue bounds = jsonValue.get("setup").get("maxBounds");

					if (bounds != null) {
						maxBounds[0] = Float.parseFloat(bounds.getString("minX"));
						maxBounds[2] = Float.parseFloat(bounds.getString("maxX"));
						maxBounds[1] = Float.parseFloat(bounds.getString("minY"));
						maxBounds[3] = Float.parseFloat(bounds.getString("maxY"));

						actor.expandBounds(maxBounds);
					}
				}

				Timeline timeline = Timeline.create(jsonValue, this, actor);

				// Keyed by this cinematic's id, so one actor can hold timelines from several
				// cinematics, and later lookups through switchTargets use the same key.
				actor.setSwitchTarget(getId(), timeline);

				// Trigger actors are bone entities except type ids 99914 and 99915, player-bound
				// sprites, and mesh sprites that are not moving platforms.
				if ((actor instanceof BoneEntity && actor.typeId != 99914 && actor.typeId != 99915) || (actor instanceof PlayerBoundSprite || (!(actor instanceof MovingPlatform) && actor instanceof MeshSprite))) {
					triggerActors.add(actor);
				}

				Logger.log("actorJsonValue " + name + " added for node " + this.name);
			}
		}

		duration = Integer.MIN_VALUE;

		for (int i = 0; i < actors.size(); i++){
			if (duration <= actors.get(i).switchTargets.get(getId()).endTime) {
				duration = actors.get(i).switchTargets.get(getId()).endTime;
				actors.get(i).switchTargets.get(getId()).getId();
			}
		}

		this.updateDuration();

		// Activation waits until actors and duration are in place, since activate reads actors.
		if(activateOnLoad) activate();

		Logger.log("Cinematic duration " + duration);
	}

	public void deactivate() {
		// Counters are reset before unregistering; the null check covers a cinematic whose actors
		// never loaded.
		onReset();
		CinematicManager.removeActive(this);
		if(actors != null) {
			for (int i = 0; i < actors.size(); i++) {
				actors.get(i).removeActiveCinematic(this);
			}
		}
	}

	/**
	 * Draws a two-segment line from this entity to each actor, split at the midpoint: cinematic at
	 * (0,0) and actor at (100,40) meet at (50,20), light colour on the first half, dark on the
	 * second.
	 */
	public final void drawLinks(PolygonSpriteBatch batch, Vector3 offset) {
		for(Object actor : actorsByName.valuesArray()){

			GameEntity actor1 = (GameEntity) actor;

			float midX = (actor1.position.posX + position.posX) / 2;
			float midY = (actor1.position.posY + position.posY) / 2;

			Texture.drawLine(batch, position.posX - offset.posX, position.posY - offset.posY, midX - offset.posX, midY - offset.posY, 3, 194, 66, 244, 255);
			Texture.drawLine(batch, midX - offset.posX, midY - offset.posY, actor1.position.posX - offset.posX, actor1.position.posY - offset.posY, 3, 64, 6, 86, 255);
		}
	}

	/**
	 * Returns the scene entity named by the "belongsTo" property of the first overlay collider
	 * whose layerName matches, or null when none matches.
	 */
	public final GameEntity findActorByName(String name){
		for(int i = 0; i < LevelManager.getInstance().overlayEntities.size(); i++){
			Collider collider = LevelManager.getInstance().overlayEntities.get(i);
			if(collider.layerName.equals(name)){
				String actorName = collider.properties.get("belongsTo");
				return LevelManager.sceneEntities.get(actorName);
			}
		}
		return null;
	}

	/**
	 * Each actor calls this once per pass. With loopCount 2, the first pass drops loopsLeft to 1
	 * and restarts; the second drops it to 0 and deactivates.
	 */
	public void onActorFinished(GameEntity actor, Timeline timeline) {

		--pendingActors;

		if(pendingActors == 0) {
			loopsLeft--;
			if (loopsLeft == 0) deactivate();
			else {
				restartLoop();
			}
		}
	}

	/**
	 * Same maximum as updateDuration, but each timeline recomputes its endTime first.
	 */
	public void resetDuration(){
		duration = Integer.MIN_VALUE;

		for (int i = 0; i < actors.size(); i++) {
			actors.get(i).switchTargets.get(getId()).refreshDuration();
			if (duration <= actors.get(i).switchTargets.get(getId()).endTime) {
				duration = actors.get(i).switchTargets.get(getId()).endTime;
				actors.get(i).switchTargets.get(getId()).getId();
			}
		}
	}

	@Override
	public void onReset() {
		loopsLeft = initialLoops;
		if(actors != null) pendingActors = actors.size(); //If reset is called before cinematic is fully initialized
		active = false;
	}

	public void removeActor(GameEntity actor) {
		actors.remove(actor);
		// An actor whose timeline already reported this pass is not counted again
		if(active && !actor.switchTargets.get(getId()).finished) pendingActors--;
	}

	public void restartLoop(){

		for (int i = 0; i < actors.size(); i++) {
			GameEntity actor = actors.get(i);
			// Each actor is flagged as restarting before it receives the cinematic again.
			actor.restarting = true;
			actor.activateCinematic(this);
		}
		pendingActors = actors.size();
	}

	public void reverse(){
		// Each actor re-handles the cinematic after the flip so it can follow the new direction.
		direction = -direction;

		for(int i = 0; i < actors.size(); i++){
			actors.get(i).handleActiveCinematic(this);
		}
	}

	@Override
	public void initKeepAlive() {
		// keepAlive defaults to true when the attribute is absent.
		keepAlive = Boolean.parseBoolean(objectData.attributes.getOrDefault("keepAlive", "true"));
	}

	@Override
	public void onLoaded() {
		loadActors();
	}

	@Override
	public boolean isActiveIn(Bounds rect) {
		// Overlap uses strict inequalities, so boxes that only touch do not count; outside map
		// mode 101 this always returns true.
		return ((minX < rect.maxX && maxX > rect.minX) &&(minY < rect.maxY && maxY > rect.minY)) || LevelManager.getInstance().mapMode != 101;
	}

	@Override
	public void cleanupTextures() {
		for (int i = 0; i < actors.size(); i++){
			actors.get(i).cleanupTextures();
		}
	}

	@Override
	public void updateBounds() {

		// Type ids 99913 and 9991 mark their cell as used, and type id 9998 is never queued for
		// drawing. The box only grows from the actors' readings.
		for (int i = 0; i < triggerActors.size(); i++) {
			GameEntity child = triggerActors.get(i);
			child.tick();
			if(child.typeId == 99913 || child.typeId == 9991) LevelManager.getInstance().usedCells.put(child.id, 1);

			minX = Math.min(minX, child.getPosX());
			maxX = Math.max(maxX, child.getPosY());
			minY = Math.min(minY, child.getPosZ());
			maxY = Math.max(maxY, child.getBottomY());

			if (child.intersects(LevelManager.paintRect) && child.typeId != 9998) {
				layer.addToDrawQueue(child);
			}
		}
	}

	@Override
	public void onUnhandledFloatSwitch(SwitchActor observed, ToggleSetting jsonValue, String setting, float value) {
		//Controls that are Cinematic specific

		if(setting.contains("activate")){
			// Branches test with contains, so a setting whose name holds several keywords runs
			// each matching branch; a nonzero value activates and zero deactivates.
			if(value != 0)
				activate();
			else
				deactivate();
		}

		if(setting.contains("reverse")){
			reverse();
		}

		if(setting.contains("pause")){
			for (int i = 0; i < actors.size(); i++) {
				// Pause sets every timeline's direction to 0; resume sets it to 1 whatever this
				// cinematic's direction field holds.
				actors.get(i).switchTargets.get(getId()).direction = 0;
			}
		}
		if (setting.contains("resume")) {
			for (int i = 0; i < actors.size(); i++) {
				actors.get(i).switchTargets.get(getId()).direction = 1;
			}
		}
	}

	@Override
	public void onUnhandledStringSwitch(SwitchActor observed, ToggleSetting jsonValue, String setting, String value) {

		if(setting.contains("activate")){
			// Only "0" and "0.0" deactivate; any other string, such as "1" or "false", activates.
			if(!value.equals("0.0") && !(value.equals("0")))
				activate();
			else
				deactivate();
		}
	}

	@Override
	public void draw(PolygonSpriteBatch batch, Vector3 offset) {
		// Direction and on/off labels sit 25 and 50 units above position; outlines and links
		// appear only when Logger.enabled is set.
		Texture.drawTextShadow(batch, "Direction:" + direction, position.posX, position.posY + 25, offset);
		Texture.drawTextShadow(batch, active ? "on " : "off ", position.posX, position.posY + 50, offset);

		if(Logger.enabled){
			drawDebugLines(batch, offset);
			drawLinks(batch, offset);
		}
	}

	@Override
	public void moveRelative(float relX, float relY, float relZ) {
		// Box moves with the entity so hit tests and isActiveIn stay aligned.
		super.moveRelative(relX, relY, relZ);
		minX += relX;
		maxX += relX;
		minY += relY;
		maxY += relY;
	}
}
