/*
 * A checked exception for a bad parameter, with either a free message or one built from method and
 * parameter names.
 */
package com.talranix.cxws.exceptions;

public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) { super(message); }
    public InvalidParameterException(String methodName, String parameterName) {
        super(parameterName + " parameter for " + methodName + " is invalid");
    }
}
