/*
 * Thin generic wrapper over a public ArrayList, with count-style aliases and iteration through
 * PeekIterator. contains, indexOf and remove by object compare elements with equals.
 */
package app.data;

import java.util.ArrayList;

public class ItemList<T> {
    public ArrayList<T> items;
    
    public ItemList(int capacity) {
    	items = new ArrayList<T>(capacity);
    }

    public ItemList() {
    	items = new ArrayList<T>();
    }

    public void add(T obj){
    	items.add(obj);
    }
    
    public boolean contains(T obj) {
    	return items.contains(obj);
    }
  
    public T get(int i){
    	return items.get(i);
    }
  
    public int indexOf(T obj) {
    	return items.indexOf(obj);
    }
    
    public PeekIterator<T> iterator(){
    	return new PeekIterator<T>(items.iterator());
    }
    
    public void clear(){
        items.clear();
    }
  
    /**
     * Removes only the first equal element; does nothing when none matches.
     */
    public void remove(T obj){
    	items.remove(obj);
    }
  
    /**
     * Removes by position and shifts later items down; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public void removeAt(int i){
        items.remove(i);
    }
  
    public void insert(int i,T obj){
        items.add(i,obj);
    }
  
    public int size(){
        return items.size();
    }

    public int getCount() {
        return size();
    }

    /** Keeps the first count items; setCount(0) empties the list. */
    public void setCount(int count) {
        // Only ever shrinks: a count at or above the current size leaves the list unchanged, and a
        // negative count empties it like zero.
        while (items.size() > count) {
            items.remove(items.size() - 1);
        }
    }

    public void record(T obj) {
        add(obj);
    }

    public PeekIterator<T> peekIterator() {
        return iterator();
    }
    
    @SuppressWarnings("unchecked")
	public <T> T[] toArray() {
    	Object[] objects = items.toArray();
    	String[] vs = new String[objects.length];

    	System.arraycopy(objects, 0, vs, 0, objects.length);
    	return (T[]) vs;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
