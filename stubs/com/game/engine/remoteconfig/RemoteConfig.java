// Stand-in for the maker's SDK class com.game.engine.remoteconfig.RemoteConfig (no registry serves it):
// the remote-config values, held in memory; nothing is fetched from a server.
package com.game.engine.remoteconfig;

import java.util.LinkedHashMap;

public class RemoteConfig {

    /** Key -> value store that hands out its keys as an array, as the callers iterate it. */
    public static class Values {
        private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        public synchronized Object[] keys() {
            return map.keySet().toArray();
        }

        public synchronized Object get(Object key) {
            return map.get(key);
        }

        public synchronized Object put(String key, Object value) {
            return map.put(key, value);
        }
    }

    public static final Values values = new Values();
}
