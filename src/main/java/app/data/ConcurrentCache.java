/*
 * Thin wrapper exposing get, put and remove on a public ConcurrentHashMap, which rejects null keys
 * and values by throwing NullPointerException.
 */
package app.data;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentCache<K, V> {
	public ConcurrentHashMap<K, V> map;

	public ConcurrentCache() {
		map = new ConcurrentHashMap<>();
	}

	public V get(K key) {
		return map.get(key);
	}

	public void put(K key, V value) {
		map.put(key, value);
	}

	public V remove(K key) {
		return map.remove(key);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
