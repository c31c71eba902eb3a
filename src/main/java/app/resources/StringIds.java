package app.resources;

// string resource ids, named after their entry number
public final class StringIds
{
	/**
	 * Each name repeats the low four hex digits of its value; for example, string0117 holds
	 * 0x7f0f0117.
	 */
	public static final int string0004 = 0x7f0f0004;
	public static final int string0117 = 0x7f0f0117;
	public static final int string0158 = 0x7f0f0158;
}
