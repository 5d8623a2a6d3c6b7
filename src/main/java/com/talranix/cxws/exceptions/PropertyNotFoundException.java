/*
 * Signals that a CX class has no property of the given name; the message names both, so cc must
 * not be null.
 */
package com.talranix.cxws.exceptions;

import com.talranix.cxws.CxClass;

public class PropertyNotFoundException extends NotFoundException {
    public PropertyNotFoundException() { super(); }
    public PropertyNotFoundException(CxClass cc, String propertyName) {
        super("Class " + cc.getName() + " has no property named " + propertyName);
    }
}
