/*
 * Abstract base for key handlers, with a label and a consumes flag.
 */
package app.input.controls;

public abstract class ControllerBase {
	
	public abstract void keyPressed2(final int key);
	public abstract void keyReleased2(final int key);
	public String label;
	public boolean consumes=false;
	
	
}
