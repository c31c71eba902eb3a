/*
 * Reads the persisted "ads off" switch into a SettingsSync object, stamps the time and copies the
 * switch into AdManager's static flag, logging the result.
 */
package app.extensions.core;

import ad.manager.AdManager;
import app.editor.Logger;
import app.util.KeyValueStore;

/**
 * Brings the ad extension's running switches in step with the values KeyValueStore has persisted.
 */
public class SettingsSync {
    public static SettingsSync instance = new SettingsSync();

    /** The persisted "ads off" switch as last read. */
    public boolean adsDisabled;
    /** When the settings were last read (ms), 0 before the first sync. */
    public long lastSync;

    /** Reads the persisted settings into settings and applies them to AdManager. */
    public static void sync(SettingsSync settings) {
        // A missing key reads as "false", and so does any value other than "true" in any letter
        // case, so ads stay on unless the setting is exactly "true".
        settings.adsDisabled = Boolean.parseBoolean(KeyValueStore.get("DisableAdsRIExtension", "false"));
        settings.lastSync = System.currentTimeMillis();
        // Every sync overwrites the static flag, including any value set elsewhere since the last
        // sync.
        AdManager.adsDisabled = settings.adsDisabled;
        Logger.info("Ad settings synced, interstitial ads " + (settings.adsDisabled ? "disabled" : "enabled"));
    }
}
