package app.editor;

import java.io.IOException;

public class ScreenshotTask implements Runnable {
    public c.c.a.s.j pixmap;
    public String path;

    public ScreenshotTask(String path) {
        this.path = path;
    }

    /**
     * Alignment 1 stops row padding: a 1366-px RGB row is 4098 bytes, which isn't a multiple of 4.
     * Rows come out bottom-up. Sizes truncate: 1365 at 0.5 gives 682.
     */
    public void captureScaled(int x, int y, int w, int h, float scale) {
        c.c.a.g.g.glPixelStorei(3333, 1); // GL_PACK_ALIGNMENT
        pixmap = new c.c.a.s.j(w, h, c.c.a.s.j.b_2.RGB888);
        c.c.a.g.g.glReadPixels(x, y, w, h, 6407, 5121, pixmap.l()); // GL_RGB, GL_UNSIGNED_BYTE

        c.c.a.s.j scaledPixmap = new c.c.a.s.j((int) (w * scale), (int) (h * scale), c.c.a.s.j.b_2.RGB888);
        scaledPixmap.c(pixmap, 0, 0, w, h, 0, 0, (int) (w * scale), (int) (h * scale));
        pixmap.a();

        pixmap = scaledPixmap;
    }

    /**
     * The pixmap is released after one save, so each task can be saved only once. IO errors are
     * printed, not thrown.
     */
    public void saveToFile(boolean encodeCompressed) {
        c.c.a.s.k.b_2 writer = new c.c.a.s.k.b_2();
        writer.b(encodeCompressed);
        try {
            writer.c(c.c.a.g.e.e(path), pixmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        pixmap.a();
        pixmap = null;
    }

    @Override
    public void run() {
        saveToFile(false);
    }
}
