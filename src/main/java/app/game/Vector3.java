/*
 * Mutable point with x, y and z that also serves as an EffectControl, carrying scale, origin, size
 * and visibility. set and setFromVector2 return this so calls can be chained. setFromVector2 and
 * setXY leave posZ unchanged.
 */
package app.game;

import app.effects.EffectControl;
import com.badlogic.gdx.math.Vector2;

public class Vector3 implements EffectControl
{

	public float posZ;
	public float posY;
	public float posX;

	/**
	 * Scales start at 1, and visible starts false, so isReady reports false until visible is set.
	 */
	public float scaleX = 1,        scaleY = 1;
	public float originX, originY, width, height;
	public boolean visible;
	public boolean busy = false;

	/**
	 * Shared, and its fields are public, so calling set on ZERO changes it for every user.
	 */
	public static final Vector3 ZERO = new Vector3(0, 0, 0);

	public Vector3 setFromVector2 (Vector2 vector2)
	{
		this.posX = vector2.x;
		this.posY = vector2.y;
		return this;
	}

	@Override
	public void setPaused (boolean p)
	{

	}

	;

	@Override
	public float getScale ()
	{
		// Returns scaleY times height; getAlpha returns scaleX times width.
		return (scaleY * height);
	}

	;

	@Override
	public void setScale (float s)
	{
	}

	;

	@Override
	public float getLeft ()
	{
		// The int cast truncates toward zero, so 2.7 becomes 2.0 and -2.7 becomes -2.0.
		return ((int) (posX + originX));
	}

	;

	@Override
	public float getTop ()
	{
		return ((int) (posY + originY));
	}

	;

	@Override
	public float getAlpha ()
	{
		return scaleX * width;
	}

	;

	public void touch ()
	{
		if (busy) { return; }
		busy = true;
		busy = false;
	}

	@Override
	public boolean isReady ()
	{
		return visible;
	}

	public Vector3 set (Vector3 vector3)
	{
		this.posX = vector3.posX;
		this.posY = vector3.posY;
		this.posZ = vector3.posZ;
		return this;
	}

	public boolean equalsPosition (Vector3 vector3)
	{
		// Compares x and y exactly and ignores z.
		return this.posX == (vector3.posX) && this.posY == (vector3.posY);
	}

	public void setXY (float x, float y)
	{
		this.posX = x;
		this.posY = y;
	}

	public Vector3 (float x, float y, float z)
	{
		this.posX = x;
		this.posY = y;
		this.posZ = z;
	}

	public void setXYZ (float x, float y, float z)
	{
		this.posX = x;
		this.posY = y;
		this.posZ = z;
	}

	public Vector3 (float x, float y)
	{
		this.posX = x;
		this.posY = y;
		this.posZ = 0;
	}

	public Vector3 (Vector3 vector3)
	{
		this.posX = vector3.posX;
		this.posY = vector3.posY;
		this.posZ = vector3.posZ;
	}

	public Vector3 ()
	{
		this.posX = 0;
		this.posY = 0;
		this.posZ = 0;
	}

	public void copyFrom (Vector3 other)
	{
		posX = other.posX;
		posY = other.posY;
		posZ = other.posZ;
	}

	public void setSize (int width, int height, boolean centered)
	{
		this.width = width;
		this.height = height;
		if (centered)
		{
			// A centered size of 5 by 3 puts the origin at (2.5, 1.5); without centering, the old
			// origin is kept.
			originX = width / 2f;
			originY = height / 2f;
		}
	}

	public void setZero ()
	{
		posX = posY = posZ = 0;
	}

	@Override
	public String toString ()
	{
		return "(" + posX + ", " + posY + ", " + posZ + ")";
	}
}
