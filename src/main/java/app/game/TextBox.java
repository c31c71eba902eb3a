/*
 * Lays out text through TextLine into lines placed around the centre of a fixed-width box, then
 * draws them tinted, with a debug outline when debug logging is on.
 */
package app.game;

import app.data.Texture;
import app.editor.Logger;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class TextBox
{
    public BitmapFont renderer;
    public TextLine[] lines;
    public int height;
    public int width;
    public float scale;

    public TextBox(BitmapFont renderer, int maxWidth, String text, int alignHorizontal, int alignVertical, float aTextScale, int lineSpacing) {
        this.renderer = renderer;
        this.width = maxWidth;
        scale = aTextScale;
        // The first pass only counts lines; height is still 0, so top and bottom offsets are set
        // correctly only by the second pass. Example: 3 lines, cap height 10, spacing 2 and scale
        // 1 give height 36.
        lines = TextLine.layoutLines(text, renderer, maxWidth, height,alignHorizontal, alignVertical, lineSpacing, aTextScale);
        height = (int) ((lines.length * (renderer.getCapHeight() + lineSpacing) ) * aTextScale);
        lines = TextLine.layoutLines(text, renderer, maxWidth, height,alignHorizontal, alignVertical, lineSpacing, aTextScale);
    }

     public void draw(PolygonSpriteBatch batch, float x, float y, float mCamScaleY, int red, int green, int blue, int alpha) {
        for (int i = 0, linesLength = lines.length; i < linesLength; i++) {
            // Line offsets are relative to x and y, which mark the box centre.
            renderer.drawTinted(lines[i].text, batch, x + lines[i].offsetX, y + lines[i].offsetY, red, green, blue, alpha, mCamScaleY * scale);
        }
        if(Logger.debug){
            Texture.drawPixelRect(batch, x-width/2, y-height/2, width, height,195,195,195,150);
            Texture.drawMarker(batch, x, y);
            Texture.drawText(batch, "TextBox", x-width/2, y-height/2);
        }
    }
}
