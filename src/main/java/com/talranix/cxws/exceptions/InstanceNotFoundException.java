/*
 * Signals that no instance satisfies a condition; the message names the class when one is given
 * and prints the condition.
 */
package com.talranix.cxws.exceptions;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;

public class InstanceNotFoundException extends NotFoundException {
    public InstanceNotFoundException() { super(); }
    public InstanceNotFoundException(CxClass cc, CxCondition cond) {
        super("No " + (cc == null ? "" : cc.getName() + " ") + "instance satisfying " + cond);
    }
}
