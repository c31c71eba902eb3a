/*
 * Reads, writes and removes string settings in Android SharedPreferences when AppContext.context
 * is set, and otherwise in libGDX Preferences of the same name. All three methods are synchronized
 * on the class, so calls from different threads run one at a time.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import app.AppContext;

/**
 * Persistent string settings of the service code: the Android shared preferences
 * "com.taltavik.extension", or libGDX preferences of the same name where no Android context is
 * set.
 */
public class KeyValueStore {
    public static final String NAME = "com.taltavik.extension";

    static SharedPreferences androidPrefs() {
        if (AppContext.context != null)
            return ((Context) AppContext.context).getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return null;
    }

    /** The value stored under key, or def when there is none. */
    public static synchronized String get(String key, String def) {
        SharedPreferences sp = androidPrefs();
        if (sp != null)
            return sp.getString(key, def);
        // Off Android this needs Gdx.app to exist. Reading needs no flush.
        return Gdx.app.getPreferences(NAME).getString(key, def);
    }

    /** Stores value under key; it is written to storage at once. */
    public static synchronized void put(String key, String value) {
        SharedPreferences sp = androidPrefs();
        if (sp != null) {
            // apply changes the in-memory values at once and writes the disk file in the
            // background, so a following get already sees the value.
            sp.edit().putString(key, value).apply();
            return;
        }
        Preferences prefs = Gdx.app.getPreferences(NAME);
        prefs.putString(key, value);
        // libGDX preferences stay in memory until flush writes them out.
        prefs.flush();
    }

    public static synchronized void remove(String key) {
        SharedPreferences sp = androidPrefs();
        if (sp != null) {
            // Removing a key that is not there changes nothing.
            sp.edit().remove(key).apply();
            return;
        }
        Preferences prefs = Gdx.app.getPreferences(NAME);
        prefs.remove(key);
        prefs.flush();
    }
}
