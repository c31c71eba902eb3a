/*
 * Callbacks that HomeKeyMonitor fires for home and recent-apps presses.
 */
package app.input.android;

public interface HomeKeyListener {
    void onHomeKey();

    void onRecentAppsKey();
}
