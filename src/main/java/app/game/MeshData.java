/*
 * Groups a vertex float array, an index short array and a texture, which is stored in the field
 * mesh. The two setters write an x,y pair into vertexData at a caller-given offset. The
 * no-argument constructor leaves every field null until it is assigned.
 */
package app.game;

import app.data.Texture;

public class MeshData
{
	public Texture mesh;
	public short[] indexData;
	public float[] vertexData;

	public MeshData (float[] vertexData, short[] indexData, Texture texture)
	{
		this.vertexData = vertexData;
		this.indexData = indexData;
		this.mesh = texture;
	}

	public MeshData ()
	{
	}

	/**
	 * Writes to index+3 and index+4; setFirstCoord writes to index and index+1.
	 */
	public void setSecondCoord (int index, float px, float py)
	{
		vertexData[index + 3] = px;
		vertexData[index + 4] = py;
	}

	public void setFirstCoord (int index, float px, float py)
	{
		vertexData[index + 0] = px;
		vertexData[index + 1] = py;
	}
}
