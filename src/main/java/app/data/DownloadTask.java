package app.data;

/**
 * Subclasses supply a text description and the work that execute performs.
 */
public abstract class DownloadTask
{
    public abstract String describe();

    public abstract void execute();

}
