package app.game;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * Provides texture regions by name. The base class supplies none;
 * subclasses provide the implementation.
 */
public class TextureSource {
    /**
     * Loads a single texture region by its region name.
     * @param regionName The name of the texture region to retrieve
     * @return The loaded texture region
     */
    public TextureAtlas.AtlasRegion loadRegion(String regionName) {
        // throw null raises a NullPointerException, so calling this without a subclass override
        // always fails.
        throw null;
    }

    /**
     * Releases the resources held by this texture provider.
     */
    public void dispose() {
        throw null;
    }
}
