/*
 * Wraps an iterator and yields only the elements that the subclass's test accepts, looking one
 * element ahead. hasNext and next both call prime, which in the UNLOADED state pulls from the
 * wrapped iterator until an element passes (PRIMED) or the iterator runs out (FINISHED).
 */
package com.talranix.cxws.utils;

import java.util.Iterator;

/** A FilteringIterator wraps another Iterator and only returns those Objects
    that pass a test. The test is performed by overriding the {@link #test}
    method.
*/
public abstract class FilteringIterator implements Iterator {
    private Iterator nested;
    private Object next;
    
    private static final int UNLOADED = 0;
    private static final int PRIMED   = 1;
    private static final int FINISHED = 2;
    
    private int state = UNLOADED;
    
    public FilteringIterator(Iterator nested) {
        this.nested = nested;
        this.state = UNLOADED;
    }
    
    private void prime() {
        if (state == UNLOADED) {
            while (nested.hasNext()) {
                next = nested.next();
                if (test(next)) {
                    state = PRIMED;
                    return;
                }
            }
            state = FINISHED;
        }
    }
    
    public abstract boolean test(Object element);
    public boolean hasNext() {
        prime();
        return state == PRIMED;
    }
    public Object next() {
        prime();
        // Dropping back to UNLOADED hands over the buffered element; without it, repeated next()
        // calls would return the same element.
        state = UNLOADED;
        return next;
    }
    public void remove() {
        throw new UnsupportedOperationException(); // not implemented
    }
}
