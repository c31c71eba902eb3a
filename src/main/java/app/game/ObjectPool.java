/*
 * Keeps lists of spare instances keyed by their Class. fill and reserve build instances through
 * the no-argument constructor, obtain takes one out, and release puts one back. A class gets a
 * list only the first time fill or reserve creates an instance of it.
 */
package app.game;

import app.data.ItemList;
import app.data.SafeMap;

public class ObjectPool {

    public SafeMap<Object, ItemList<Object>> Pools;
	
	public ObjectPool() {
		Pools = new SafeMap<Object, ItemList<Object>>();
	}
	
	public void reserve(@SuppressWarnings("rawtypes") Class type, int n) {
		fill(type, n);
	}
	
	public final void addInstance(@SuppressWarnings("rawtypes") Class type) {
		try {
            // Any failure of reflective construction is rethrown unchanged through sneakyThrow, so
            // checked exceptions escape without a throws clause.
            Object ins = type.newInstance();
            if (!Pools.containsKey(type)) Pools.put(type, new ItemList<Object>());
            Pools.get(type).add(ins);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
	}
	
	public final void fill(@SuppressWarnings("rawtypes") Class type, int n) {
		for (int i = 0; i < n; i++) {
			addInstance(type);
		}
	}

    public int freeCount(Class objectClass) {
		if (Pools.containsKey(objectClass)) return Pools.get(objectClass).size();
		return 0;
	}

	public Object obtain(Class type) {
		if (Pools.containsKey(type)) {
            ItemList<Object> pool = Pools.get(type);
            // null means either an unknown class or an empty pool; the caller must then build the
            // object itself.
            if (pool.size() == 0) {
                return null;
            } else {
                Object o = pool.get(0);
                pool.removeAt(0);
                return o;
            }
        }
		return null;
	}

	public void release(Object o) {
        Class type = o.getClass();
        // Objects are matched by exact runtime class; one whose class has no pool is not kept.
        if (Pools.containsKey(type)) Pools.get(type).add(o);
	}

	// Rethrows the original throwable unchanged, checked or not.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
