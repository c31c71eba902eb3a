/*
 * Draws two lists of text labels with one shared font, each centred horizontally on its origin,
 * first messages and then backlog, so backlog labels are drawn over them. dispose disposes every
 * item in both lists and then drops both lists, so draw must not run after it.
 */
package app.game;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.data.ItemList;
import app.editor.Logger;

public class MessageQueue {

    public boolean disposing = false;
    public BitmapFont font;

    public ItemList<ShapeData> messages = new ItemList<ShapeData>();
    public ItemList<ShapeData> backlog = new ItemList<ShapeData>();
	
	public void dispose() {
        // The disposing flag stops a nested call, for example from an item's own dispose, from
        // running the teardown twice.
        if (disposing) return;
        disposing = true;
		if (messages != null) {
			for (int i = 0; i < messages.size(); i++) if (messages.get(i) != null) messages.get(i).dispose();
			messages.clear();
		}
		messages = null;
		if (backlog != null) {
			for (int i = 0; i < backlog.size(); i++) if (backlog.get(i) != null) backlog.get(i).dispose();
			backlog.clear();
		}
		backlog = null;
        disposing = false;
	}
	
	public void draw(PolygonSpriteBatch batch) {
		Vector3 o;
		ShapeData data;
		float width;
        for (int i = 0; i < messages.size(); i++) {
            data = messages.get(i);
            // A missing font ends the whole draw, backlog included; with both lists empty no
            // warning is logged.
            if (font == null) {
                Logger.log("Warning!!! MessageFont is not set in MessageQueue.cs", (short) 2);
                return;
            }
            // A label 40 wide at scale 1.5 is 60 wide, so with origin x 100 it starts at x 70; the
            // position is truncated to int.
            width = font.measureWidth(data.label) * (float)data.scale;
            o = data.origin;
            font.drawTinted(data.label, batch, (int)((float)o.posX - (width / 2f)), (int)o.posY, data.startIndex, data.endIndex, data.type, 255, (float)data.scale);
        }
		
        for (int i = 0; i < backlog.size(); i++) {
            data = backlog.get(i);
            if (font == null) {
                Logger.log("Warning!!! MessageFont is not set in MessageQueue.cs", (short) 2);
                return;
            }
            width = (float)font.measureWidth(data.label) * (float)data.scale;
            o = data.origin;
            font.drawTinted(data.label, batch, (int)((float)o.posX - (width / 2f)), (int)o.posY, data.startIndex, data.endIndex, data.type, 255, (float)data.scale);
        }
	}
}
