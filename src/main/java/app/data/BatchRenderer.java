package app.data;

/**
 * start/length select a slice of vertices, and offset/count a slice of indices.
 */
public abstract class BatchRenderer {
	public abstract void drawMesh(c.c.a.s.r.a_2 mesh2d, c.c.a.s.l shader, float[] vertices, int start, int length);
	public abstract void drawIndexedMesh(c.c.a.s.r.d_2 batch, c.c.a.s.l shader, float[] vertices, int start, int length, short indices[], int offset, int count);
	
	public abstract void drawSprite(c.c.a.s.r.d_2 batch, Texture texture, float x, float y, float width, float height, float angle, int gLColorB, int gLColorG, int gLColorR, int alpha);
	
	public abstract boolean isReady();
}
