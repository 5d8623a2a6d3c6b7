package com.talranix.cxws.providers;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;

/**
 * A relation that maps each instance to any number of instances.
 */
public abstract class MultiValuedRelation extends Relation {
    /**
     * Passes every instance related to fr to r. cond is the association condition.
     */
    public abstract void values(CxInstance fr, CxCondition cond, InstanceReceiver r);
}
