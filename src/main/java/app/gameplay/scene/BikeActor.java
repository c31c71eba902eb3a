/*
 * Physics actor of type 17 that ties itself to another physics body named by its "belongsTo"
 * attribute and passes a draw order to the actors it links with. onLoaded looks up that body and
 * reads "bikeDrawOrder", which defaults to 0. canLink then gives both to a bike, or moves actors
 * of type 12, 13 or 14 by the draw order.
 */
package app.gameplay.scene;

import app.effects.LevelObjectData;
import app.game.Bounds;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.physics.box2d.Body;

public class BikeActor extends app.game.PhysicsActor2{
	public boolean disposing;
	public float drawOrder;
	public Body body2;
	public BikeActor(LevelObjectData levelObjectData) {
		super(17, levelObjectData);
		disposing = false;
		display = new PolygonShape2(this);
		display.setLayerName("switch");
	}
	
	@Override
	public void setup() {
	}
	

	@Override
	public boolean isActiveNear(Bounds b) {
		return true;
	}
	
	@Override
	public void onSignal(int signal) {
	}
	
	@Override
	public boolean intersects(Bounds b) {
		return true;
	}
	
	@Override
	public boolean canLink(final PhysicsActor2 other) {
		// Returns false in every case, after acting on the other actor: a bike gets body2 as its
		// ignoredBody and has the draw order added.
		if(other.isBike) {
			app.effects.Bike newbike=(app.effects.Bike)other;
			newbike.ignoredBody=body2;
			newbike.addBikeDrawOrder(drawOrder);
		}else if(other.typeId==12||other.typeId==13||other.typeId==14) {
			((app.effects.BikeActor)other).moveBy(drawOrder);
		}
		return false;
	}
	@Override
	public void update() {
		display.updateBounds();
	}
	
	@Override
	public void draw(PolygonSpriteBatch sb,final Vector3 colorOffset) {
		display.draw(sb,colorOffset);
	}
	
	@Override
	public void dispose() {
		if(disposing) {
			return;
		}
		// The disposing flag makes a nested dispose call during super.dispose return at once.
		disposing = true;
		super.dispose();
		body2=null;
		disposing = false;
	}
	
	@Override
	public void onExit () {
	}
	
	@Override
	public void onLoaded () {
		super.onLoaded();
		String nm=objectData.attributes.get("belongsTo");
		body2=LevelManager.getInstance().physicsContainer.getBody(nm);
		
		drawOrder=Float.parseFloat(objectData.attributes.getOrDefault("bikeDrawOrder","0"));
	}
	
}
