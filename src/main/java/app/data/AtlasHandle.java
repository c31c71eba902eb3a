/*
 * Pairs a TextureAtlas with a changeable name, so atlases can be kept and released by key.
 */
package app.data;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * A texture atlas kept under a name (Texture.atlasesByType: the default and HUD atlases).
 */
public class AtlasHandle {
    public String name;
    public TextureAtlas atlas;

    public AtlasHandle(String name, TextureAtlas atlas) {
        this.name = name;
        this.atlas = atlas;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Releases the atlas textures; the handle stays, without an atlas. */
    public void dispose() {
        // The null check and reset make dispose repeatable: a second call does not dispose the
        // atlas twice.
        if (atlas != null) {
            atlas.dispose();
            atlas = null;
        }
    }
}
