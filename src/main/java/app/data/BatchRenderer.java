/*
 * Abstract drawing backend: the mesh methods draw a slice of a vertex array, optionally indexed,
 * and drawSprite takes this package's own Texture with separate B, G, R and alpha ints.
 */
package app.data;

public abstract class BatchRenderer {
	public abstract void drawMesh(com.badlogic.gdx.graphics.g2d.Batch mesh2d, com.badlogic.gdx.graphics.Texture shader, float[] vertices, int start, int length);
	public abstract void drawIndexedMesh(com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch batch, com.badlogic.gdx.graphics.Texture shader, float[] vertices, int start, int length, short indices[], int offset, int count);
	
	public abstract void drawSprite(com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch batch, Texture texture, float x, float y, float width, float height, float angle, int gLColorB, int gLColorG, int gLColorR, int alpha);
	
	public abstract boolean isReady();
}
