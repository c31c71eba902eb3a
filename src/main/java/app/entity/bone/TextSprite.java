/*
 * Draws a text string from the map with a bitmap font, aligned by anchor fractions. The
 * constructor computes the box extents from position plus `objectData.bounds`, then turns the
 * position's place inside that box into anchors. Activity tests use the position's X and the box's
 * vertical extents.
 */
package app.entity.bone;

import app.effects.LevelObjectData;
import app.game.BitmapFont;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.LevelManager;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class TextSprite extends GameEntity {
	
	public String text;
	public BitmapFont font;
	public float anchorX, anchorY;
	
	public TextSprite(LevelObjectData data) {
		super(data);
		font = data.font;
		// When the "text" attribute is missing, a placeholder string is drawn.
		text = data.attributes.getOrDefault("text", "No Text From Map");
		// The extents must be set before `computeAnchors`, which reads them.
		updateBounds();
		computeAnchors();
	}
	
	/**
	 * Each anchor is the position's distance from the first edge divided by the box size. For
	 * example, left 100, right 300 and posX 150 give anchorX 0.25. X distances under 0.1 snap to
	 * 0. A zero-sized box divides by zero, giving NaN or infinity.
	 */
	public final void computeAnchors() {
		float width = Math.abs(x - this.y);
		float mleft = Math.abs(x - position.posX);
		anchorX = (mleft < 0.1 ? 0.0f : mleft) / width;
		float height = Math.abs(z  - bottomY);
		float mTop = Math.abs(z - position.posY);
		anchorY = mTop / height;
	}
	
	@Override
	public void onLoaded() {
		super.onLoaded();
		if(objectData.attributes.containsKey("belongsTo")) {
			String parent = objectData.attributes.get("belongsTo");
			GameEntity entity = LevelManager.sceneEntities.get(parent);
			
		}
	}
	
	@Override
	public boolean isActiveNear(Bounds other) {
		// GUI entities test their position point against the screen rectangle, offset by
		// gravityVector.
		if(guiEntity) return position.posX - LevelManager.gravityVector.posX < GameManager.screenWidth  && position.posX - LevelManager.gravityVector.posX > 0 && position.posY - LevelManager.gravityVector.posY < GameManager.screenHeight && position.posY - LevelManager.gravityVector.posY > 0;
		// Horizontally, only the position point must lie strictly inside; vertically, the box must
		// overlap.
		return position.posX > other.minX && position.posX <  other.maxX && z < other.maxY && bottomY > other.minY;
	}
	
	@Override
	public boolean intersects(Bounds range) {
		return isActiveNear(range);
	}
	
	@Override
	public void draw(PolygonSpriteBatch batch, Vector3 posOffset) {
		if (dead) return;
		// The text is shifted left by anchorX of its scaled width and up by anchorY of the scaled
		// cap height, and drawn opaque white.
		font.drawTintedXY(text, batch, position.posX - (font.measureWidth(text) * getScale() * anchorX) - posOffset.posX, position.posY - (anchorY * font.getCapHeight() * getScaleY()) - posOffset.posY, 255, 255, 255, 255, getScale(), getScaleY());
	}
	
	@Override
	public void updateBounds() {
		// `objectData.bounds` holds the left, bottom, right and top offsets from the position.
		x = position.posX + objectData.bounds[0];
		z = position.posY + objectData.bounds[1];
		this.y = position.posX + objectData.bounds[2];
		bottomY = position.posY + objectData.bounds[3];
	}
	
	@Override
	public void onEnter() {}

	@Override
	public void update() {}

	@Override
	public void onExit() {}

	@Override
	public void onSignal(int layerIndex) {}
	
}
