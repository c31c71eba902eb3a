/*
 * Lays out and draws a titled block of credit items, with the title centered over its children
 * stacked below it. Groups nest, so one root group can hold a whole credits list. layout must run
 * before draw, because draw reads the top that layout stores. Every group shares the static
 * heading font and spacing set through setFonts.
 */
package app.menu.levelselect;

import app.data.ItemList;
import app.game.BitmapFont;
import app.game.GameManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

import java.util.Locale;

public class CreditGroup extends CreditItem {
    public String title;
    public ItemList<CreditItem> children;
    public static BitmapFont headingFont;
    public static int headingSpacing;

    public CreditGroup(String title) {
        this.children = new ItemList<CreditItem>();
        this.title = title.toUpperCase(Locale.ENGLISH);
    }

    public static void setFonts(BitmapFont h, int hSpace) {
        headingFont = h;
        headingSpacing = hSpace;
    }

    /**
     * Re-entrancy guard: a clear that reaches this group again while it is already clearing
     * returns at once.
     */
    public boolean clearing2 = false;

    @Override
    public void clear() {
        if (clearing2) return;
        clearing2 = true;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i) != null) children.get(i).clear();
            }
            children.clear();
        }
        children = null;
        super.clear();
        clearing2 = false;
    }

    @Override
    public void addChild(CreditItem child) {
        children.add(child);
    }

    @Override
    public void draw(PolygonSpriteBatch batch) {
        // Centers the title, which is drawn at scale 1.1; with screenWidth 800 and a measured
        // width of 200, hX = 400 - 110 = 290.
        int hX = (int) ((int) (GameManager.screenWidth / 2) - (headingFont.measureWidth(title) * 1.1f) / 2);
        headingFont.drawTinted(title, batch, hX, (int) getTop(), 255, 255, 255, 255, 1.1f);
        for (int i = 0; i < children.size(); i++) {
            getChild(i).draw(batch);
        }
    }

    @Override
    public void layout(float startY) {
        this.top = startY;

        // Children start below the heading's cap height plus headingSpacing; with startY 100, cap
        // height 20 and spacing 30, the first child starts at 150.
        float filePos = startY + getHeadingFont().getCapHeight() + headingSpacing;

        for (int i = 0; i < children.size(); i++) {
            CreditItem child = getChild(i);
            child.layout(filePos);
            filePos = child.getBottom();
            // Each child starts where the previous one ended, and one more headingSpacing follows
            // the last child. A group with no children ends at startY + cap height +
            // headingSpacing.
            if (i == children.size() - 1) filePos += headingSpacing;
        }
        this.bottom = filePos;
    }

    public CreditItem getChild(int i) {
        return children.get(i);
    }

    public BitmapFont getHeadingFont() {
        return headingFont;
    }
}
