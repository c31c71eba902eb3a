/*
 * Wraps a HashMap with snapshot arrays of keys and values, a default-returning lookup, a
 * PeekIterator over the keys and a seal flag. put, remove and clear do not check sealed.
 */
package app.data;

import app.editor.Logger;
import app.game.GeometryUtils;

import java.util.HashMap;
import java.util.Iterator;

public class SafeMap<K,V>{
    public HashMap<K, V> map;

    public SafeMap() {
        map = new HashMap<>();
    }

    public SafeMap(int size) {
        map = new HashMap<>(size);
    }

    public void clear() {
        map.clear();
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public V get(K key) {
        return map.get(key);
    }

    /**
     * A key mapped to null returns the default just as a missing key does, unlike
     * HashMap.getOrDefault.
     */
    public V getOrDefault(K key, V defaultValue) {
        V value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;

    }

    /**
     * Copies the keys into a new array sized at call time, in HashMap iteration order; later
     * changes to the map do not affect the array.
     */
    public Object[] keysArray() {
        Iterator<K> keys = map.keySet().iterator();
        Object[] array = new Object[map.size()];

        int i = 0;

        while (keys.hasNext()) {
            array[i++] = keys.next();
        }
        return array;
    }

    public Object[] keys() {
        return keysArray();
    }

    public Object[] values() {
        return valuesArray();
    }

    /** Set by seal() once the map is complete (the editor seals the attribute maps it builds). */
    public boolean sealed;

    public void seal() {
        sealed = true;
    }

    public Object[] valuesArray() {
        Iterator<V> keys = map.values().iterator();
        Object[] array = new Object[map.size()];
        int i = 0;
        while (keys.hasNext()) {
            if (i >= array.length) {
                array = GeometryUtils.growObjectArray(array, 1);
            }
            array[i++] = keys.next();
        }
        return array;
    }


    /**
     * Wraps the live key-set iterator rather than a snapshot.
     */
    public PeekIterator<K> keyIterator(){
        return new PeekIterator<>(map.keySet().iterator());
    }

    /**
     * Logs one "key ==> value" line per entry at level 1.
     */
    public void printAll(){
        Object[] objects = this.keysArray();
        for (int i=0;i<objects.length;i++){
            Logger.logWithLevel(objects[i]+" ==> "+this.get((K) objects[i]),(short) 1);
        }
    }

    public void put(K key, V value) {
        map.put(key,value);
    }

    public V remove(K removeKey) {
        return map.remove(removeKey);
    }


    public int size() {
        return this.map.size();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
