/*
 * Reports a value that does not fit a property's type; the message shows the value, its runtime
 * class unless null, and the property's name and type.
 */
package com.talranix.cxws.exceptions;

import com.talranix.cxws.CxProperty;

public class WrongTypeException extends Exception {
    public WrongTypeException() { super(); }
    public WrongTypeException(CxProperty p, Object value) {
        super("Value " + value + (value == null ? "" : " (" + value.getClass().getName() + ")")
              + " does not fit property " + p.getName() + " of type " + p.getType().getName());
    }
}
