/*
 * Pairs a physics body with mesh vertices, indices, a tint, user data and an optional listener
 * entity. Instances sort by their order value. dispose clears every reference, disposing the user
 * data as a Texture and the listener.
 */
package app.game;

import app.data.Texture;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.physics.box2d.Body;

public class PooledBody implements Comparable<PooledBody> {
	
	public Body body;
	public Color tint = new Color(Color.WHITE);
	public float[] vertices;
	public Object userData;
	public short[] indices;
	public GameEntity listener;
	public boolean releasing = false;
    public Integer order;

	@Override
	public int compareTo(PooledBody o) {
		// Both order values must be set; a null one throws NullPointerException.
		return order.compareTo(o.order);
	}
	
	public void dispose() {
		if (releasing) return;
		releasing = true;
		body = null;
		tint = null;
		// userData must be a Texture here, or the cast throws ClassCastException.
		if (userData != null) ((Texture)userData).dispose();
		userData = null;
		indices = null;
		vertices = null;
		releasing = false;
		if (listener != null) listener.dispose();
		listener = null;
	}
}
