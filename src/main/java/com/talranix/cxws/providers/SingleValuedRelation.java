/*
 * Subclasses implement value(fr); the two-argument form only delegates to it, so overriding that
 * form is how a subclass puts the association condition to use.
 */
package com.talranix.cxws.providers;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;

/**
 * A relation that maps each instance to at most one instance.
 */
public abstract class SingleValuedRelation extends Relation {
    /**
     * The instance related to fr, or null if there is none.
     */
    public abstract CxInstance value(CxInstance fr);

    /**
     * The same, with the association condition in hand; by default the condition is not used.
     */
    public CxInstance value(CxInstance fr, CxCondition cond) {
        return value(fr);
    }
}
