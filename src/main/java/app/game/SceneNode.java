/*
 * Stores a named scene node's flags and its pooled children. The constructor reads optional
 * settings from a string map, and dispose disposes the children once.
 */
package app.game;

import app.data.ItemList;
import app.data.SafeMap;
import com.badlogic.gdx.math.Vector2;

public class SceneNode {
	public String name;
	public int layer;
	public boolean persistent;
	public boolean paused;
	public boolean removed;
	public boolean hidden;
	public boolean flipped;
	public boolean disposing = false;
	public int zOrder;
	public boolean active;
	public String group;
	public Vector2 transform;
	public boolean dirty;
	public GameEntity rootNode;
	public boolean locked;
	public boolean looping;
	public ItemList<PooledBody> children = new ItemList<PooledBody>();

	public SceneNode(String name,SafeMap<String,String> data) {
		this.name = name;
		this.transform = new Vector2();
		if (data != null) {
			// The result is discarded, but a drawOrder that is not a number still throws
			// NumberFormatException.
			if (data.containsKey("drawOrder")) {
				Float.parseFloat(data.get("drawOrder"));
			}
			if (data.containsKey("attributes")) {
				// attributes holds "key=value" pairs separated by ";". They are parsed and copied
				// into the caller's data map.
				SafeMap<String, String> parsedPairs = GeometryUtils.parseKeyValueMap(GeometryUtils.splitString(
						data.get("attributes"),";"),"=");
				GeometryUtils.copyMap(parsedPairs,data);
			}
		}
		this.rootNode = RootActor.getInstance();
	}
	
	public void dispose() {
		if(disposing) return;
		disposing  = true;
		if(children != null) {
			for(int i = 0; i < children.size();i++) {
				if(children.get(i) != null) {
					children.get(i).dispose();
				}
			}
			children.clear();
		}
		// Once dispose has run, children is null, so a later dispose skips the loop.
		children = null;
		disposing  = false;
	}
}
