/*
 * Holds a shared font and texture; disposeAll releases whichever is set and clears both fields.
 */
package app.game;

import app.data.Texture;

public class SharedResources {
    public static Texture font;
    public static Vector3 texture;

    public static void disposeAll() {
        if (font != null)
            font.dispose();

        font = null;

        if (texture != null)
            texture.touch();

        texture = null;
    }
}
