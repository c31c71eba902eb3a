package app.data;

public class Storage {
    public static c.c.a.m store;

    public static void init() {
        String name = MainGame.instance.platform.getName();
        name = name.replace(" ", "_");
        store = c.c.a.g.a.h("com.taltavik.game");

    }

    public static String getString(String key, String defValue) {
        return store.b(key, defValue);
    }

    /**
     * Writes and flushes at once, then mirrors into GlobalData, which drops it if unset.
     */
    public static void putString(String key, String value) {
        store.a(key, value);
        store.flush();
        GlobalData.put(key,value);
    }
}
