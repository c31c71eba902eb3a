package app.data;

/**
 * Holds a failure message and the exception that caused it.
 */
public class LoadError {
    public String message;
    public Exception cause;

    public LoadError(String text, Exception e) {
        message = text;
        cause = e;
    }
}
