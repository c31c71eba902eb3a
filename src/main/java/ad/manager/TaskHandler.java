/*
 * Abstract handler that matches node pairs, resets, reports readiness and processes package names.
 */
package ad.manager;

public abstract class TaskHandler {
    public abstract boolean matches(String currentNode, String previousNode);
    public abstract void reset();
    public abstract boolean isReady();
    public abstract void process(String packageName);
}
