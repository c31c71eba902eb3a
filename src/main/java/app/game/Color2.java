/*
 * Holds an RGBA color as four short channels, plus a set of shared named constants; toString
 * prints the channels in red, green, blue, alpha order.
 */
package app.game;

public class Color2
{
	/**
	 * The fields are declared in a different order from the constructor's red, green, blue, alpha
	 * parameters, so always pass arguments in the constructor's order.
	 */
	public short green;
	public short blue;
	public short alpha;
	public short red;
	
	/**
	 * The constants are final references, but their channel fields are public and mutable, so
	 * writing to WHITE.red changes it for every user.
	 */
	public final static Color2 WHITE = new Color2(255,255,255, 255);
	public final static Color2 RED = new Color2(255,0,0, 255);
	static
	{
		new Color2(0,0,255, 255);
	}
	public final static Color2 YELLOW = new Color2(255,255,0, 255);
	public final static Color2 LIGHT_GRAY = new Color2(211,211,211, 255);
	public final static Color2 MAROON = new Color2(128,0,0, 255);
	public final static Color2 GREEN = new Color2(0,255,0, 255);
	public final static Color2 BLACK = new Color2(0,0,0, 255);
	// Entity editor: labels and selected bounds, the help overlay, and bounds under the pointer.
	public final static Color2 TEXT = new Color2(255,255,255, 255);
	public final static Color2 HELP_TEXT = new Color2(211,211,211, 255);
	public final static Color2 HOVER = new Color2(255,255,0, 255);
	static
	{
		new Color2(0,0,0, 0);
	}


	

	/**
	 * Each int is narrowed by a cast and is not clamped, so 40000 is stored as -25536.
	 */
	public Color2(int red, int green, int blue, int alpha)
	{
		this.red = (short)red;
		this.green =  (short)green; 
		this.blue = (short) blue;
		this.alpha =  (short) alpha;
	}

	@Override
	public String toString(){
		return "Color ("+red + "," + green + "," + blue + "," + alpha+")";
	}



}
