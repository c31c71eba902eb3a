/*
 * Static registry that collects texture atlases and textures so they can be released together.
 * Lists are created when the first item is added, and only while enabled is set. disposeAll
 * releases every list entry, logs each failure without stopping, clears the lists, and then has
 * Texture release its atlases.
 */
package app.game;

import app.data.ItemList;
import app.data.Texture;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

public class ResourceRegistry {

    public static ItemList<Pixmap> sounds;
    public static ItemList<TextureAtlas> textures;
    public static ItemList<Texture> disposables;
    public static boolean enabled;

    public static void addTexture(TextureAtlas tex) {
        // While disabled, the atlas is dropped silently and is not released by disposeAll.
        if (!enabled) {
            return;
        }
        if (textures == null) {
            textures = new ItemList<TextureAtlas>();
        }

        textures.add(tex);
    }

    public static void addDisposable(Texture e) {
        if (!enabled) {
            return;
        }
        if (disposables == null) {
            disposables = new ItemList<Texture>();
        }

        disposables.add(e);
    }

    public static void disposeAll() {
        if (sounds != null) {
            for (int a = 0; a < sounds.size(); a++) {
                // Each item has its own try, so one failing dispose does not leave later items
                // unreleased.
                try {
                    sounds.get(a).dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clearing keeps a second disposeAll from disposing the same objects again; the list
            // object itself is kept.
            sounds.clear();
        }
        if (textures != null) {
            for (int a = 0; a < textures.size(); a++) {
                try {
                    textures.get(a).dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            textures.clear();
        }
        if (disposables != null) {
            for (int a = 0; a < disposables.size(); a++) {
                try {
                    disposables.get(a).dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            disposables.clear();
        }
        Texture.disposeAtlases();
    }

    public static ItemList<Texture> getDisposables() {
        // Returns null until the first addDisposable runs while enabled.
        return disposables;
    }
}
