/*
 * Loads a bitmap font from a sprite sheet image and a text file of sprite entries, cuts each entry
 * out of the sheet as a glyph keyed by its one-character name, and draws strings with it. Every
 * draw path first turns the string into glyph entries with toGlyphs, then walks them with a pen
 * position. Known glyphs are drawn and advance by their own advance value, unknown characters and
 * newlines advance by the width of the '1' glyph, and tabs move the pen to a multiple of 50. The
 * 'B' glyph, read once in the constructor, sets the baseline used for vertical placement, and
 * measureWidth and wrapText size text with the same advances.
 */
package app.game;

import app.data.ConfigLoader;
import app.data.ItemList;
import app.data.PeekIterator;
import app.data.SafeMap;
import app.data.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import java.io.IOException;

public class BitmapFont {
    /**
     * Keyed by single-character strings; each entry reuses GameState with sprite as the cut-out
     * region, index as the horizontal advance (fx) and count as the vertical offset (fy).
     */
    public SafeMap<String, GameState> glyphs = new SafeMap<String, GameState>();
    public Texture texture;
    /**
     * Width of the '1' sprite, used as the advance for any character that has no glyph.
     */
    public int digitWidth;
    public int capHeight;
    /**
     * The 'B' glyph's vertical offset, subtracted from every glyph's offset so that 'B' sits
     * exactly at the requested y.
     */
    public int baseOffset;

    public BitmapFont(String basePath) throws IOException {
        String fmt = ConfigLoader.readAsText(basePath + ".sprites");
        int type = 0;
        int id = 0;
        // count the sprite entries first
        while ((id = fmt.indexOf("<spr", id + 1)) != -1) {
            type++;
        }
        this.texture = new Texture(basePath + ".png");
        int n = 0;
        for(int i = 0; i < type; ++i) {
            // 11 is the length of <spr name=" so id lands on the name's first character; n carries
            // the search position from entry to entry, so even a skipped entry moves past its
            // name.
            id = fmt.indexOf("<spr name=\"", n) + 11;
            // The name ends at the last quote before the entry's x= attribute, so <spr name="A"
            // x="0" ... yields "A".
            n = fmt.lastIndexOf('\"', fmt.indexOf("x=", id));
            String label = fmt.substring(id, n);
            // an empty name stands for the quote character itself
            if (label.equals("")) {
               label = "\"";
            } else if(label.trim().equals("")){
               continue;
            }
            // Each attribute is searched from the previous one's position, so within an entry they
            // must appear in the order x, y, w, h, fx, fy.
            int xPos = fmt.indexOf("x=\"", id) + 3;
            int x = Integer.parseInt(fmt.substring(xPos, fmt.indexOf('\"', xPos)));
            int yPos = fmt.indexOf("y=\"", xPos) + 3;
            int y = Integer.parseInt(fmt.substring(yPos, fmt.indexOf('\"', yPos)));
            int wPos = fmt.indexOf("w=\"", yPos) + 3;
            int w = Integer.parseInt(fmt.substring(wPos, fmt.indexOf('\"', wPos)));
            int hPos = fmt.indexOf("h=\"", wPos) + 3;
            int h = Integer.parseInt(fmt.substring(hPos, fmt.indexOf('\"', hPos)));
            int xAdvancePos = fmt.indexOf("fx=\"", hPos) + 4;
            int xAdvance = Integer.parseInt(fmt.substring(xAdvancePos, fmt.indexOf('\"', xAdvancePos)));
            int yOffsetPos = fmt.indexOf("fy=\"", xAdvancePos) + 4;
            // n ends on fy's closing quote, which is where the next entry search resumes.
            n = fmt.indexOf('\"', yOffsetPos);
            int yOffset = Integer.parseInt(fmt.substring(yOffsetPos, n));

            // Zero-sized entries get no glyph, so their character later draws as unknown and
            // advances by digitWidth.
            if (w == 0 || h == 0)continue;
            GameState ei = new GameState();
            ei.sprite = Texture.copy(this.texture, x, y, w, h);
            ei.sprite.path = ei.sprite.path + " > " + label;
            ei.index = xAdvance;
            ei.count = yOffset;
            this.glyphs.put(label, ei);
        }
        // The sheet must define '1' and 'B', because these lines read their sprites directly.
        this.digitWidth = glyphs.get("1").sprite.getWidth();
        this.capHeight = this.glyphs.get("B").sprite.getHeight();
        this.baseOffset = this.glyphs.get("B").count;
    }
    /**
     * Both scaled wrappers draw in opaque white; drawScaled uses one factor for both axes.
     */
    public void drawScaled(PolygonSpriteBatch g, String data, float a, float b, float scale) {
        drawTinted(data, g, a, b, 255, 255, 255, 255, scale);
    }
    public void drawScaledXY(PolygonSpriteBatch g, String data, float a, float b, float x, float y) {
        drawTintedXY(data, g, a, b, 255, 255, 255, 255, x, y);
    }
    /**
     * Truncates the position to int and draws unscaled in opaque white through drawColored;
     * drawAlpha does the same with a caller-chosen alpha.
     */
    public void drawAt(String str, PolygonSpriteBatch g, float f, float f2) {
        drawColored(str, g, (int) f, (int) f2, 255, 255, 255, 255);
    }
    public void drawAlpha(String str, PolygonSpriteBatch g, float f, float f2, int i) {
        drawColored(str, g, (int) f, (int) f2, 255, 255, 255, i);
    }
    public void drawTinted(String str, PolygonSpriteBatch g, float f, float f2, int r, int g2, int b, int a, float scale) {
        drawTintedXY(str, g, f, f2, r, g2, b, a, scale, scale);
    }
    public void drawTintedXY(String str, PolygonSpriteBatch g, float f, float f2, int r, int g2, int b, int a, float x, float y) {
        float xPos = 0.0f;
        GameState[] arr = toGlyphs(str);
        int j = 0;
        for (int i = 0; i < arr.length; i++) {
            // the newline marker has no sprite: it advances like an unknown character
            if (arr[i] == null || arr[i] == GameState.INSTANCE_B) {
                // The gap is scaled by the horizontal factor; a newline never moves the pen down
                // to a new row here.
                xPos += digitWidth * x;
            } else if(arr[i] == GameState.INSTANCE_A) {
                // tab: jump to the next 50 px column
                j++;
                // The pen is set from the number of tabs seen so far, unscaled, and ignores the
                // current pen, so in "ab\tc" the c starts at 50 whatever width "ab" had.
                xPos = j * 50;
            }else {
                // The glyph's offset minus the 'B' offset, both scaled by y, places the glyph
                // vertically relative to f2.
                Texture.drawInternal(g, arr[i].sprite, f + xPos, f2 + arr[i].count * y - baseOffset * y, -1, -1, -1, -1, r, g2, b, a, 0, 0, 0, x, y);
                xPos += arr[i].index * x;
            }
        }
    }
    public void drawRotatedPivot(String str, PolygonSpriteBatch g, float f, float f2, int r, int g2, int b, int a, float scale, float rotX, float rotY, float rot) {
        drawRotated(str, g, f, f2, r, g2, b, a, scale, scale, rotX, rotY, rot);
    }
    public void drawRotated(String str, PolygonSpriteBatch g, float f, float f2, int r, int g2, int b, int a, float scaleX, float scaleY, float pivotX, float pivotY, float rot) {
        float xPos = 0.0F;
        GameState[] tab = toGlyphs(str);
        // Positions are rotated by -rot around the pivot, while each sprite is turned by rot about
        // its own centre (the -negRot argument).
        float negRot = -rot;
        float xOrig = pivotX + f;
        float yOrig = pivotY + f2;
        int j = 0;
        for (GameState glyph : tab) {
            if (glyph == null || glyph == GameState.INSTANCE_B) {
                xPos += digitWidth * scaleX;
            } else if (glyph == GameState.INSTANCE_A) {
                j ++;
                xPos = j * 50;
            } else {
                // rotate the glyph position around the pivot
                float x1 = f + xPos - xOrig;
                float y1 = f2 + glyph.count * scaleY - baseOffset * scaleY - yOrig;
                // With rot = 90, cos(-90) = 0 and sin(-90) = -1, so an offset of (10, 0) from the
                // pivot becomes (0, -10).
                float x2 = GeometryUtils.cosDegrees(negRot) * x1 - GeometryUtils.sinDegrees(negRot) * y1;
                float y2 = x1 * GeometryUtils.sinDegrees(negRot) + y1 * GeometryUtils.cosDegrees(negRot);
                Texture.drawInternal(g, glyph.sprite, x2 + xOrig, y2 + yOrig, -1, -1, -1, -1, r, g2, b, a, glyph.sprite.getWidth() / 2, glyph.sprite.getHeight() / 2, -negRot, scaleX, scaleY);
                xPos += glyph.index * scaleX;
            }
        }
    }

    public void drawColored(String str, PolygonSpriteBatch g, int f, int f2, int r, int g2, int b, int a) {
        GameState[] arr = toGlyphs(str);
        int j = 0;
        for (int i = 0; i < arr.length; i++) {
            GameState glyph = arr[i];
            if (arr[i] == null || arr[i] == GameState.INSTANCE_B) {
                j += digitWidth;
            } else if(arr[i] == GameState.INSTANCE_A) {
                // Rounds the integer pen up to the next multiple of 50 strictly beyond it: 73
                // becomes 100, 100 becomes 150 and 0 becomes 50.
                j = (j / 50) + 1;
                j *= 50;
            }else {
                // This is the unscaled form of the same baseline rule: the glyph's offset minus
                // the 'B' offset.
                Texture.drawInts(g, glyph.sprite, f + j, f2 + glyph.count - baseOffset, r, g2, b, a);
                j += arr[i].index;
            }
        }
    }
    public GameState[] toGlyphs(String str) {
        // Holds one entry per UTF-16 char; characters missing from the sheet stay null, and the
        // draw loops treat null as a digitWidth gap.
        GameState[] arr = new GameState[str.length()];
        for (int i = 0; i < str.length(); i++) {
            arr[i] = glyphs.get(String.valueOf(str.charAt(i)));
            // Tab and newline are replaced by the shared sentinel entries even when the sheet
            // defines a glyph for them.
            if (str.charAt(i) == '\t') {
                arr[i] = GameState.INSTANCE_A;
            }
            if(str.charAt(i) == '\n') {
                arr[i] = GameState.INSTANCE_B;
            }
        }
        return arr;
    }
    public int getCapHeight() {
        return this.capHeight;
    }
    /**
     * Sums unscaled advances with the same digitWidth fallback, but tabs and newlines are looked
     * up like ordinary characters rather than getting the 50-pixel rule.
     */
    public int measureWidth(String str) {
        int j = 0;
        for (int i = 0; i < str.length(); i++) {
            GameState glyph = glyphs.get(String.valueOf(str.charAt(i)));
            j += (glyph == null) ? digitWidth : glyph.index;
        }
        return j;
    }
    /**
     * Greedy word wrap: each paragraph from splitting on newlines is extended one separator at a
     * time while its scaled width stays within width. For example, "aa bb cc", where only "aa bb"
     * fits, yields "aa bb" and "cc". An empty paragraph yields an empty line, trailing newlines
     * add nothing because String.split drops trailing empty strings, and null text returns null.
     */
    public static String[] wrapText(String text, int width, BitmapFont f, char separator, float scale) {
        if (text == null) return null;
        ItemList<String> arr = GeometryUtils.getSharedStringList();
        String[] paragraphs = text.split("\n");
        for (String line : paragraphs) {
            int count = 1;
            int startIdx = 0;
            int endIdx = -1;
            int nextLen = 0;
            while (count != 0) {
                // extend the line word by word until it would exceed the width
                while (true) {
                    if (endIdx == line.length() - 1) {
                        count = 0;
                        break;
                    }
                    nextLen = line.indexOf(separator, endIdx + 1);
                    if (nextLen == -1) {
                        nextLen = line.length() - 1;
                    }
                    // The candidate stops just before nextLen, which is the separator itself or,
                    // at the paragraph's end, its last character.
                    if ((int) (f.measureWidth(line.substring(startIdx, nextLen)) * scale) > width) {
                        break;
                    }
                    endIdx = nextLen;
                }
                // The pre-increment makes the cut include position endIdx, and trim removes a
                // separator left at either edge.
                arr.add(line.substring(startIdx, ++endIdx).trim());
                startIdx = endIdx;
                // The rejected stretch up to nextLen becomes the starting extent of the next line.
                endIdx = nextLen;
            }
        }
        return (String[]) arr.toArray();
    }
    /**
     * Releases each glyph sub-texture before the sheet texture, then empties the map.
     */
    public void dispose() {
        PeekIterator<String> it = glyphs.keyIterator();
        while (it.moveNext()) {
            glyphs.get(it.getCurrent()).sprite.dispose();
            glyphs.get(it.getCurrent()).sprite = null;
        }
        this.texture.dispose();
        glyphs.clear();
    }
}
