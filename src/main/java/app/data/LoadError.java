/*
 * Pairs a load failure message with its exception; equals and hashCode compare the message and the
 * exception's string form, so repeats of one failure collapse in hash-based collections.
 */
package app.data;

public class LoadError {
    public String message;
    public Exception cause;

    public LoadError(String text, Exception e) {
        message = text;
        cause = e;
    }

    /** Same message and the same failure (exception class and text): reported once. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LoadError)) return false;
        LoadError other = (LoadError) o;
        // String.valueOf gives "null" when there is no cause, and otherwise the throwable's
        // toString, i.e. its class name and message. Two IOExceptions with the same text therefore
        // count as equal.
        return java.util.Objects.equals(message, other.message)
                && java.util.Objects.equals(String.valueOf(cause), String.valueOf(other.cause));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(message, String.valueOf(cause));
    }
}
