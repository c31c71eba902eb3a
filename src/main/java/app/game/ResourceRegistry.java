package app.game;

import app.data.ItemList;
import app.data.Texture;
import c.c.a.s.j;
import c.c.a.s.r.g;

public class ResourceRegistry {

    public static ItemList<j> sounds;
    public static ItemList<g> textures;
    public static ItemList<Texture> disposables;
    public static boolean enabled;

    /**
     * Registration is ignored while enabled is false. Each list is created on its first accepted
     * add.
     */
    public static void addTexture(g tex) {
        if (!enabled) {
            return;
        }
        if (textures == null) {
            textures = new ItemList<g>();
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

    /**
     * Each release has its own try, so one failing resource doesn't stop the rest. Lists are
     * cleared afterwards, and atlases are released last.
     */
    public static void disposeAll() {
        if (sounds != null) {
            for (int a = 0; a < sounds.count(); a++) {
                try {
                    sounds.get(a).a();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sounds.clear();
        }
        if (textures != null) {
            for (int a = 0; a < textures.count(); a++) {
                try {
                    textures.get(a).a();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            textures.clear();
        }
        if (disposables != null) {
            for (int a = 0; a < disposables.count(); a++) {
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

    /**
     * Null until addDisposable has run once while enabled.
     */
    public static ItemList<Texture> getDisposables() {
        return disposables;
    }
}
