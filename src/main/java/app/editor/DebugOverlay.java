/*
 * Adds only a static enabled switch to RecorderBase; the constructor does nothing.
 */
package app.editor;

public class DebugOverlay extends RecorderBase
{
	public DebugOverlay()
	{
		
	}
	
	public static boolean enabled;
}
