/*
 * Chooses runEnabled or runDisabled on each dispatch by reading the shared static
 * AppContext.enabled flag.
 */
package app.dispatch;

import app.AppContext;

public class ModeDispatcher {

    public static void dispatch() {
        if (AppContext.enabled) {
            runEnabled();
        } else {
            runDisabled();
        }
    }

    public static void runEnabled() {
    }

    public static void runDisabled() {
    }
}
