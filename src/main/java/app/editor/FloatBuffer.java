/*
 * Keeps its own copy of the given float array in values. The texture argument is not used.
 */
package app.editor;

public class FloatBuffer {
	public float[] values;
	
	public FloatBuffer(com.badlogic.gdx.graphics.Texture textureLoader, float[] id) {
		super();
		values = new float[id.length];
		System.arraycopy(id, 0, values, 0, id.length);
	}
}
