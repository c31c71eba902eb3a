/*
 * Holds one static reset method whose body does nothing.
 */
package app.gameplay.scene;

public class SceneHelper {

	public static void reset() {
	}

}
