package app.data;

/**
 * A line reader: readLine returns the next line with its '\n', or null at the end, and close
 * closes the source.
 */
public abstract class DownloadTask
{
    public abstract String readLine();

    public abstract void close();

}
