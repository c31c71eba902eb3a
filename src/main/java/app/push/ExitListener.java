/*
 * Callback that PushMessageManager runs for an exit action instead of finishing the activity.
 */
package app.push;

public interface ExitListener {
    public abstract void onExit();
}
