/*
 * Yields the elements of the inner iterators that makeInner builds from each outer element, in
 * order, as one flat sequence.
 */
package com.talranix.utils;

import java.util.Iterator;

public abstract class TwoLevelIterator implements Iterator {
  private Iterator outer;
  private Iterator inner;

  public TwoLevelIterator(Iterator outer) {
    this.outer = outer;
  }

  /**
   * Skips empty inners; inner ends up null once outer is exhausted.
   */
  private void prime() {
    while (inner != null ? !inner.hasNext() : outer.hasNext()) {
      inner = outer.hasNext() ? makeInner(outer.next()) : null;
    }
  }

  protected abstract Iterator makeInner(Object obj);

  public boolean hasNext() {
    prime();
    return inner != null;
  }

  public Object next() {
    prime();
    return inner.next();
  }

  public void remove() {
    throw
	new UnsupportedOperationException("Unsupported: TwoLevelIterator.remove");
  }
}
