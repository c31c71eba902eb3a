/*
 * Reads a rectangle of the current framebuffer into an RGB pixmap, rescales it and writes it as
 * PNG. captureScaled must run where the GL context is current. saveToFile, called directly or
 * through run on a worker thread, then disposes the pixmap, so each task saves once.
 */
package app.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import java.io.IOException;

public class ScreenshotTask implements Runnable {
    public Pixmap pixmap;
    public String path;

    public ScreenshotTask(String path) {
        this.path = path;
    }

    public void captureScaled(int x, int y, int w, int h, float scale) {
        // An alignment of 1 keeps rows tightly packed at 3 bytes per pixel, matching the RGB888
        // buffer for any width.
        Gdx.gl.glPixelStorei(3333, 1); // GL_PACK_ALIGNMENT
        pixmap = new Pixmap(w, h, Pixmap.Format.RGB888);
        Gdx.gl.glReadPixels(x, y, w, h, 6407, 5121, pixmap.getPixels()); // GL_RGB, GL_UNSIGNED_BYTE

        // Sizes are truncated by the int cast: a width of 1279 at scale 0.5 gives 639.
        Pixmap scaledPixmap = new Pixmap((int) (w * scale), (int) (h * scale), Pixmap.Format.RGB888);
        scaledPixmap.drawPixmap(pixmap, 0, 0, w, h, 0, 0, (int) (w * scale), (int) (h * scale));
        pixmap.dispose();

        pixmap = scaledPixmap;
    }

    public void saveToFile(boolean encodeCompressed) {
        PixmapIO.PNG writer = new PixmapIO.PNG();
        // True reverses GL's bottom-up row order; run passes false.
        writer.setFlipY(encodeCompressed);
        try {
            writer.write(Gdx.files.absolute(path), pixmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        pixmap.dispose();
        pixmap = null;
    }

    @Override
    public void run() {
        saveToFile(false);
    }
}
