package app.game;

/**
 *
 *   - stores one line of text to be rendered
 *
 *   - contains its offset from the center of the text box
 *
 */
 public class TextLine {
 public String text;
 public int offsetX;
 public int offsetY;

 public static TextLine[] layoutLines(String text, BitmapFont font, int maxWidth, int maxHeight, int alignHorizontal, int alignVertical, int lineSpacing, float scale) {
 // Lines are wrapped at spaces (char 32).
 final String[] parsed = BitmapFont.wrapText( text, maxWidth,  font,(char)32, scale);
 TextLine[] lines = new TextLine[parsed.length];
 for(int i = 0; i < parsed.length; i++) {
 lines[i] = new TextLine();
 lines[i].text = parsed[i];
 // Offsets are measured from the box centre; other align values leave offsetX at 0. For example,
 // align 2 with maxWidth 200 gives -100.
 switch (alignHorizontal) {
 case 0: // right
 lines[i].offsetX = maxWidth / 2 - (int) (font.measureWidth(lines[i].text) * scale);
 break;
 case 1: // center
 lines[i].offsetX = (int) (- font.measureWidth(lines[i].text)/2 * scale);
 break;
 case 2: // left
 lines[i].offsetX = - maxWidth / 2;
 break;
 }
 // Vertical placement is chosen by alignVertical values 3 to 5; other values leave offsetY at
 // 0.
 switch (alignVertical) {
 case 3: // top
 lines[i].offsetY = - maxHeight / 2 + ((int)(font.getCapHeight() * scale) + lineSpacing) * i;
 break;
 case 4: // center
 // For example, 3 lines with a step of 24 give offsets -36, -12 and 12.
 lines[i].offsetY = -parsed.length * ((int)(font.getCapHeight() * scale) + lineSpacing) / 2 + ((int)(font.getCapHeight() * scale) + lineSpacing) * i;
 break;
 case 5: // bottom
 lines[i].offsetY = maxHeight / 2 - (parsed.length-i) * ((int)(font.getCapHeight() * scale) + lineSpacing);
 break;
 }
 }
 return lines;
 }
 }
