/*
 * A SafeMap backed by a LinkedHashMap, so iteration follows insertion order.
 */
package app.data;

import java.util.LinkedHashMap;

public class OrderedMap<K, V> extends SafeMap {

	public OrderedMap() {
		super();
		super.map = new LinkedHashMap<K, V>();
	}
}
