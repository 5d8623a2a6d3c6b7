/*
 * Flattens an outer iterator into one sequence by turning each outer element into an inner
 * iterator via makeInner() and skipping inners that are empty.
 */
package com.talranix.cxws.utils;

import java.util.Iterator;

public abstract class TwoLevelIterator implements Iterator {
    private Iterator outer;
    private Iterator inner;
    
    public TwoLevelIterator(Iterator outer) {
	this.outer = outer;
    }
    
    private void prime() {
	// Loops while the current inner is exhausted, or there is none yet and outer has more; inner
	// ends null only once outer is exhausted.
	while (inner != null ? !inner.hasNext() : outer.hasNext()) {
	    inner = outer.hasNext() ? makeInner(outer.next()) : null;
	}
    }

    protected abstract Iterator makeInner(Object next);

    public boolean hasNext() {
	prime();
	return inner != null;
    }

    public Object next() {
	prime();
	return inner.next();
    }

    public void remove() {
	throw new UnsupportedOperationException("Unsupported: TwoLevelIterator.remove");
    }
}
