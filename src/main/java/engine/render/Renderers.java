package engine.render;

import app.data.BatchRenderer;

/**
 * The optional replacement sprite renderer that Texture.drawInternal hands every draw to when set.
 */
public class Renderers {
    /** null (the default) or not ready: Texture draws through the libGDX batch itself. */
    public static BatchRenderer batch;
}
