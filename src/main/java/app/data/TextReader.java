/*
 * Reads a bundle file line by line as a DownloadTask. The constructor opens a buffered reader
 * unless BundleManager.prepareBundle returns true. readLine returns each line with "\n" added
 * back, or null at the end of input, and IOExceptions are rethrown unchecked.
 */
package app.data;

import app.game.BundleManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextReader extends DownloadTask {
    public BufferedReader reader;

    public TextReader(String path) {
        if (BundleManager.prepareBundle(path)) return;
        reader = new BufferedReader(new InputStreamReader(BundleManager.getBundleFile(path).read()));
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
           throw sneakyRethrow(e);
        }
    }

    @Override
    public String readLine() {
        try {
            String l = reader.readLine();
            // Adds back the newline that readLine strips, so concatenated lines keep their breaks;
            // null still marks the end of input.
            return l != null ?  l + "\n":l;
        } catch (IOException e) {
            throw sneakyRethrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown as is;
        // callers write throw sneakyRethrow(e) only to show the compiler that the method does not
        // return normally.
        throw (T) thrown;
    }
}
