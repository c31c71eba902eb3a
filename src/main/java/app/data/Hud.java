/*
 * Per-pointer touch state for up to ten pointers, with press and release edges that last from the
 * input event until the next update().
 */
package app.data;

/**
 * On-screen touch controls state: which pointers are down and where (virtual 1280x720
 * coordinates).
 */
public class Hud {
    public static final int MAX_POINTERS = 10;

    public boolean[] down = new boolean[MAX_POINTERS];
    public int[] x = new int[MAX_POINTERS];
    public int[] y = new int[MAX_POINTERS];
    // pressed or released since the last update
    public boolean[] justPressed = new boolean[MAX_POINTERS];
    public boolean[] justReleased = new boolean[MAX_POINTERS];

    public Hud() {
    }

    public void pointerDown(int id) {
        // Pointer ids outside 0..9 are ignored, so the fixed arrays never overflow.
        if (id < 0 || id >= MAX_POINTERS) return;
        down[id] = true;
        justPressed[id] = true;
    }

    public void pointerUp(int id) {
        if (id < 0 || id >= MAX_POINTERS) return;
        down[id] = false;
        justReleased[id] = true;
    }

    public void pointerMoved(int id, int px, int py) {
        if (id < 0 || id >= MAX_POINTERS) return;
        x[id] = px;
        y[id] = py;
    }

    /** Called once per update step: the press/release edges only last one step. */
    public void update() {
        // Only the edges reset; down and the last coordinates stay until the next event for that
        // pointer.
        for (int i = 0; i < MAX_POINTERS; i++) {
            justPressed[i] = false;
            justReleased[i] = false;
        }
    }
}
