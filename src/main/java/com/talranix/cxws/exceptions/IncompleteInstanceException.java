/*
 * Exceptions for refusing an instance that lacks property values, with a message naming the values
 * supplied and, in two forms, the one property still missing. Forms that take a condition first
 * turn it into assignments, one for each key property of the class that the condition restricts.
 * Other restricted properties are left out of the message.
 */
package com.talranix.cxws.exceptions;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxProperty;

import java.util.ArrayList;
import java.util.Iterator;

public class IncompleteInstanceException extends NotAllowedException {
    public IncompleteInstanceException(CxClass cc, CxProperty.Assignment[] propValues) {
        super("Need more property values for a(n) " + cc.getName() + " instance than just " + propertyNames(propValues) + ".");
    }

    public IncompleteInstanceException(CxClass cc, CxCondition cond) {
        this(cc, computeAssignments(cc, cond));
    }

    public IncompleteInstanceException(CxClass cc, CxProperty.Assignment[] propValues, CxProperty missing) {
        super("Need a(n) " + missing.getName() + " value for a(n) " + cc.getName() + " instance, not just " + propertyNames(propValues) + ".");
    }

    public IncompleteInstanceException(CxClass cc, CxCondition cond, CxProperty missing) {
        this(cc, computeAssignments(cc, cond), missing);
    }

    /**
     * Walks the key properties in the order the iterator gives and keeps only those the condition
     * restricts, so an unrestricted condition yields an empty array.
     */
    private static CxProperty.Assignment[] computeAssignments(CxClass cc, CxCondition cond) {
        ArrayList v = new ArrayList();
        for (Iterator keys = cc.getKeyProperties(); keys.hasNext(); ) {
            CxProperty prop = (CxProperty) keys.next();

            if (cond.hasRestriction(prop)) v.add(new CxProperty.Assignment(prop, cond.getRestriction(prop)));
        }
        return ((CxProperty.Assignment[])v.toArray(new CxProperty.Assignment[v.size()]));
    }

    /**
     * Names are joined in English style: one gives "a", two give "a and b", and three give "a, b
     * and c", because only the last gap (i + 1 == length) uses " and ".
     */
    private static String propertyNames(CxProperty.Assignment[] propValues) {
        if (propValues == null || propValues.length == 0) return "(none)";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < propValues.length; i++) {
            if (i > 0)
                sb.append(i + 1 < propValues.length ? ", " : " and ");
            sb.append(propValues[i].getProperty().getName());
        }
        
        return sb.toString();
    }
}
