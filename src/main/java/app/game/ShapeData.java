/*
 * Holds a shape's origin and target vectors, index range, scale, label and type. dispose touches
 * both vectors and then drops them.
 */
package app.game;

public class ShapeData {
    public Vector3 origin, target;
    public int type, startIndex, endIndex;
    public float scale;
    public String label;
    public boolean disposed;

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        if (origin != null) {
            origin.touch();
        }
        origin = null;
        if (target != null) {
            target.touch();
        }
        target = null;
        // Reset after the call, so the flag only blocks re-entry during dispose itself.
        disposed = false;
    }

}
