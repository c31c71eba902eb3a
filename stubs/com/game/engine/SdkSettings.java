// Stand-in for the maker's SDK class com.game.engine.SdkSettings (no registry serves it): the SDK's
// switches, holding the defaults they are given.
package com.game.engine;

public class SdkSettings {
    private static SdkSettings instance;

    /** Sends analytics even when the user has not allowed it (AppContext.analyticsAllowed). */
    public boolean forceAnalytics = false;
    /** Whether the SDK's analytics are on at all. */
    private boolean analyticsEnabled = true;

    public static synchronized SdkSettings getInstance() {
        if (instance == null) {
            instance = new SdkSettings();
        }
        return instance;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }
}
