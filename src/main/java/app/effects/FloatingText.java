/*
 * Scrolls a horizontally wrapping storm texture. update fades alpha toward 255 while bold and
 * toward 0 otherwise, and moves yPos left by speed. draw renders the texture scaled by the inverse
 * camera zoom, plus one neighbouring copy, and uses the width cached by updateMetrics to place
 * that copy, so setFontStyle must refresh the width after each texture change.
 */
package app.effects;

import app.data.Texture;
import app.game.GameManager;
import app.game.GeometryUtils;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class FloatingText {

	public Texture font;
	public int yPos;
	public int textWidth;
	public int fadeTimer;
	public boolean bold;
	public float alpha;

	public float speed;
	public boolean disposed = false;

	public FloatingText() {
		AssetCache.loadStormImages();
		font = AssetCache.lightStormTexture;
		updateMetrics();
		yPos = 0;
		alpha = 0;
	}

	public void dispose() {
		if (disposed) return;
		disposed = true;

		font = null;
		disposed = false;
	}

	public final void updateMetrics() {
		textWidth = font.getWidth();
		font.getHeight();
	}

	public void draw(PolygonSpriteBatch batch) {
		// Once alpha is below 0.2 and bold is false, neither draw nor update does anything until
		// setBold(true). Alpha starts at 0, so nothing fades in or moves before that call.
		if (!bold && alpha < 0.2f)
			return;

		float scale = 1 / GameManager.resources.zoom;

		// Subtracting half the width added by scaling keeps the scaled texture centred on the
		// unscaled span. Zoom 0.5 gives scale 2, so a width of 100 shifts x left by (200 - 100) /
		// 2 = 50.
		Texture.drawAlpha(batch, font, yPos - (int) ((textWidth * scale - textWidth)) / 2, fadeTimer, 0, font.getHeight() / 2, 0, scale, scale, alpha);
		//draw a second copy beside the first one so the texture wraps around the screen
		if (yPos + textWidth < GameManager.screenWidth) {
			Texture.drawAlpha(batch, font, yPos - (int) ((textWidth * scale - textWidth)) / 2 + (int) (textWidth * scale), fadeTimer, 0, font.getHeight() / 2, 0, scale, scale, alpha);
			if (yPos + textWidth * scale <= 0)
				yPos = 0;
		} else if (yPos > 0) {
			Texture.drawAlpha(batch, font, yPos - (int) ((textWidth * scale - textWidth)) / 2 - (int) (textWidth * scale), fadeTimer, 0, font.getHeight() / 2, 0, scale, scale, alpha);
			if (yPos >= textWidth * scale)
				yPos = 0;
		}
	}

	public void setBold(boolean bb) {
		bold = bb;

	}

	public void setFontStyle(String style) {
		switch (style) {
			case "light":
				font = AssetCache.lightStormTexture;
				break;
			case "heavy":
				font = AssetCache.heavyStormTexture;
				break;
			default:
				break;
		}
		updateMetrics();
	}

	public void setSpeed(float t) {
		speed = t;
	}

	public void update() {
		if (!bold && alpha < 0.2f)
			return;

		if (bold) {
			alpha = GeometryUtils.lerp(alpha, 255, 0.01f);
		} else {
			alpha = GeometryUtils.lerp(alpha, 0, 0.01f);
		}
		// Compound assignment to an int truncates toward zero, so yPos 0 with speed 1.5 becomes
		// -1.
		yPos -= speed;
		fadeTimer = 0;
	}

}
