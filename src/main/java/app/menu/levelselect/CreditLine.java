/*
 * Draws one centered line of uppercase credits text, using a static content font and spacing
 * shared by all lines.
 */
package app.menu.levelselect;

import app.game.BitmapFont;
import app.game.GameManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

import java.util.Locale;

public class CreditLine extends CreditItem {
    public String text;
    public static BitmapFont contentFont;
    public static int contentSpacing;

    public CreditLine(String text) {
        this.text = text.toUpperCase(Locale.ENGLISH);
    }

    public static void setFonts(BitmapFont c, int cSpace) {
        contentFont = c;
        contentSpacing = cSpace;
    }

    public boolean clearing3 = false;

    @Override
    public void clear() {
        if (clearing3) return;
        clearing3 = true;
        super.clear();
        clearing3 = false;
    }

    @Override
    public void draw(PolygonSpriteBatch batch) {
        // Horizontal position is half the screen width minus half the measured text width.
        int lx = (int) ((GameManager.screenWidth / 2) - (contentFont.measureWidth(text) / 2));
        contentFont.drawColored(text, batch, (int) lx, (int) getTop(), 255, 255, 255, 255);
    }

    @Override
    public void layout(float startY) {
        top = startY;
        // Each line takes the font's cap height plus contentSpacing; with cap height 12 and
        // spacing 10, a line at top 150 ends at 172, where the next sibling starts.
        float lineHeight = getFont().getCapHeight();
        lineHeight += contentSpacing;
        bottom = top + lineHeight;
    }

    public BitmapFont getFont() {
        return contentFont;
    }
}
