/*
 * Wraps a LinkedHashMap behind synchronized methods, so each single call is atomic on this object;
 * walking the map is only offered through the keys() snapshot. A stored null value reads the same
 * as a missing key.
 */
package app.util;

import java.util.LinkedHashMap;

/**
 * Ordered String->Object map for event parameters, request parameters and ad caches; safe to use
 * from several threads.
 */
public class ParamMap {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    /** Stores value under key, replacing an earlier value; keys keep the order of their first put. Returns the earlier value. */
    public synchronized Object put(String key, Object value) {
        // Putting an existing key again keeps its first position: putting a, then b, then a again
        // gives the order a, b.
        return values.put(key, value);
    }

    /** The value stored under key, or null. */
    public synchronized Object get(Object key) {
        return values.get(key);
    }

    /** Removes key and returns its value, or null. */
    public synchronized Object remove(Object key) {
        return values.remove(key);
    }

    /** A copy of the keys in insertion order, so callers may change the map while they walk it. */
    public synchronized Object[] keys() {
        // keys() followed by get is not one atomic step. Another thread may remove a key in
        // between, and get then returns null.
        return values.keySet().toArray();
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }
}
