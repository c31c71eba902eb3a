/*
 * Collects values into a linked list, with an optional staging mode: between beginBuffering and
 * flush, add and insert go to a separate array list, and flush appends them to the main list in
 * arrival order. Reads, iteration and removals see only the main list, so a staged value is not
 * found by contains, get or size until flush runs.
 */
package app.data;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public class BufferedList<T> {

	public LinkedList<T> items;
	
	/**
	 * Exists only between beginBuffering and flush; flush sets it back to null, so flush must be
	 * preceded by beginBuffering.
	 */
	public ArrayList<T> buffer;
	public boolean buffering;
	
	public BufferedList() {
		items = new LinkedList<T>();
		
		buffering = false;
	}
	
	public void add(T value) {
		if (buffering) {
			buffer.add(value);
		} else {
			items.add(value);
		}
	}
	
	public void insert(T value) {
		add(value);
	}
	
	public boolean contains(T item) {
		return items.contains(item);
	}
	
	public T get(int index) {
		return items.get(index);
	}
	
	public ListIterator<T> listIterator() {
		return items.listIterator();
	}
	
	public void clear() {
		items.clear();
	}
	
	public void remove(T proxy) {
		items.remove(proxy);
	}

	/**
	 * The flag is cleared first, so from here on add writes straight to items; staged values keep
	 * their order, e.g. staging a then b yields [..., a, b].
	 */
	public void flush() {
		buffering = false;
		
		items.addAll(buffer);
		buffer = null;
	}
	
	public void beginBuffering() {
		buffering = true;
		buffer = new ArrayList<T>();
	}
	
	public int size() {
		return items.size();
	}
	
	@Override
	public String toString() {
		return items.toString();
	}
}
