/*
 * When constructed, reads the current time, half the screen width, the screen height, half the
 * label's measured text width and the font line height.
 */
package app.editor;

import app.data.PlatformService;
import app.data.Texture;
import app.game.GameManager;

public class DisplayInitializer {
    public DisplayInitializer(String label, int duration) {
        long start = PlatformService.currentTimeMillis();
        int centerX = GameManager.screenWidth / 2;
        int height = GameManager.screenHeight;
        int labelWidth = Texture.measureText(label) / 2;
        Texture.getFontLineHeight();
    }
}
