/*
 * Wraps one libGDX Preferences store opened by init(), which must run before getString or
 * putString. putString flushes each write immediately and mirrors the pair into GlobalData.
 */
package app.data;

public class Storage {
    public static com.badlogic.gdx.Preferences store;

    public static void init() {
        String name = MainGame.instance.platform.getPlatformName();
        name = name.replace(" ", "_");
        store = com.badlogic.gdx.Gdx.app.getPreferences("com.taltavik.game");

    }

    public static String getString(String key, String defValue) {
        return store.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        store.putString(key, value);
        store.flush();
        GlobalData.put(key,value);
    }
}
