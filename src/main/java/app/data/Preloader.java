package app.data;

import app.game.BundleManager;

/**
 * Start-up step of Initializer.initializeAll: sets up the asset-bundle preloading state.
 */
public class Preloader {
    /**
     * Rebuilds BundleManager's bundle maps and restores the bundles already preloaded on this
     * device (pref "preloaded_assets_bundles"), so lookups made during start-up see them.
     */
    public static void run() {
        BundleManager.initBundleMaps();
    }
}
