/*
 * Runs BundleManager's bundle-map setup at most once per start. A non-null preloadedBundles is
 * taken as the sign that it has already run.
 */
package app.data;

import app.game.BundleManager;

/**
 * Start-up step of Initializer.initializeAll: sets up the asset-bundle preloading state.
 */
public class Preloader {
    /**
     * Builds BundleManager's bundle maps, restoring the bundles already preloaded on this device
     * (pref "preloaded_assets_bundles"), and starts the initial preloads, unless a lookup made
     * earlier in this start (Texture.init) already has: a second build would start them again.
     */
    public static void run() {
        if (BundleManager.preloadedBundles == null) {
            BundleManager.initBundleMaps();
        }
    }
}
