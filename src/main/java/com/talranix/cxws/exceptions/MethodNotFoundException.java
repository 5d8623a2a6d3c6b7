/*
 * Signals that a CX class has no method of the given name; the message names both, so cc must not
 * be null.
 */
package com.talranix.cxws.exceptions;

import com.talranix.cxws.CxClass;

public class MethodNotFoundException extends NotFoundException {
    public MethodNotFoundException() { super(); }
    public MethodNotFoundException(CxClass cc, String methodName) {
        super("Class " + cc.getName() + " has no method named " + methodName);
    }
}
