/*
 * Wraps an iterator as a cursor: moveNext advances and caches the element in current, getCurrent
 * rereads it, and removeCurrent removes it through the wrapped iterator.
 */
package app.data;

import java.util.Iterator;

public class PeekIterator<E> {
    public Iterator<E> iterator;
    public E current;

    public PeekIterator(Iterator<E> iterator) {
        this.iterator = iterator;
    }

    public E getCurrent() {
        return this.current;
    }

    /**
     * When the iterator is exhausted, current keeps the last element returned.
     */
    public boolean moveNext() {
        if (this.iterator.hasNext() ) {
            this.current = this.iterator.next();
            return true;
        } else {
            return false;
        }
    }

    public void removeCurrent() {
        this.iterator.remove();
    }
}
