/*
 * Loads the frames of a sprite sheet. It reads the entry text from path plus ".sprites", counts
 * the "<spr" entries, and loads path plus ".png" once as the page that every frame references.
 * Each frame's region is then cut from that page with Texture.copy, and its trim offsets and
 * original size are recorded. disposeFrames disposes both textures of each frame and clears the
 * fields.
 */
package app.data;

public class SpriteFrame {
    public Texture texture;
    public Texture page;
    public int offsetX, offsetY, originalWidth, originalHeight;

    /**
     * Every element must be a non-null SpriteFrame, because each one is cast and read directly.
     */
    public static void disposeFrames(Object[] frames) {
        for (int num = 0, len = frames.length; num < len; num++) {
            final SpriteFrame frame = (SpriteFrame) frames[num];
            if (frame.texture != null) {
                frame.texture.dispose();
                frame.texture = null;
            }
            if (frame.page != null) {
                frame.page.dispose();
                frame.page = null;
            }
        }
    }

    public static SpriteFrame[] loadSprites(String path) throws java.io.IOException {
        // A trailing slash is dropped, so "ui/icons/" and "ui/icons" load the same files.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String json = ConfigLoader.readAsText(path + ".sprites");
        int i = 0;
        int sprCount = 0;
        // Counts the "<spr" occurrences to size the array before any frame is parsed.
        while ((i = json.indexOf("<spr", i + 1)) != -1) {
            sprCount++;
        }
        final SpriteFrame frames[] = new SpriteFrame[sprCount];
        final Texture page = new Texture(path + ".png");
        int last = 0;
        for (int f = 0; f < sprCount; f++) {
            frames[f] = new SpriteFrame();
            frames[f].page = page;
            i = json.indexOf("<spr", last);
            // Attributes are read in the fixed order name, x, y, w, h, fx, fy, fw, fh, with each
            // search starting after the previous one. Within an entry they must appear in this
            // order; that is also how the x search finds x= rather than a later fx=.
            int ncrpos1 = json.indexOf("name=\"", i) + 6;
            int ncrpos2 = json.indexOf("\"", ncrpos1);
            final String name = json.substring(ncrpos1, ncrpos2);

            ncrpos1 = json.indexOf("x=\"", ncrpos1) + 3;
            ncrpos2 = json.indexOf("\"", ncrpos1);
            final int x = Integer.parseInt(json.substring(ncrpos1, ncrpos2));

            ncrpos1 = json.indexOf("y=\"", ncrpos1) + 3;
            ncrpos2 = json.indexOf("\"", ncrpos1);
            final int y = Integer.parseInt(json.substring(ncrpos1, ncrpos2));

            ncrpos1 = json.indexOf("w=\"", ncrpos1) + 3;
            ncrpos2 = json.indexOf("\"", ncrpos1);
            final int width = Integer.parseInt(json.substring(ncrpos1, ncrpos2));

            ncrpos1 = json.indexOf("h=\"", ncrpos1) + 3;
            ncrpos2 = json.indexOf("\"", ncrpos1);
            final int height = Integer.parseInt(json.substring(ncrpos1, ncrpos2));

            ncrpos1 = json.indexOf("fx=\"", ncrpos1) + 4;
            ncrpos2 = json.indexOf("\"", ncrpos1);
            frames[f].offsetX = Integer.parseInt(json.substring(ncrpos1, ncrpos2));

            ncrpos1 = json.indexOf("fy=\"", ncrpos1) + 4;
            ncrpos2 = json.indexOf("\"", ncrpos1);
            frames[f].offsetY = Integer.parseInt(json.substring(ncrpos1, ncrpos2));

            ncrpos1 = json.indexOf("fw=\"", ncrpos1) + 4;
            ncrpos2 = json.indexOf("\"", ncrpos1);
            frames[f].originalWidth = Integer.parseInt(json.substring(ncrpos1, ncrpos2));

            ncrpos1 = json.indexOf("fh=\"", ncrpos1) + 4;
            ncrpos2 = json.indexOf("\"", ncrpos1);
            frames[f].originalHeight = Integer.parseInt(json.substring(ncrpos1, ncrpos2));

            frames[f].texture = Texture.copy(page, x, y, width, height);
            // Appends "/" and the sprite name to the copy's path, so frames cut from one page
            // carry distinct paths.
            frames[f].texture.path += "/" + name;
            // The next entry is searched for after the last attribute value just read.
            last = json.indexOf("<spr", ncrpos2);
        }
        return frames;
    }
}
