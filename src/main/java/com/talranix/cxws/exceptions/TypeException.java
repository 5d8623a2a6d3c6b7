/*
 * Checked exception for type errors, with or without a message.
 */
package com.talranix.cxws.exceptions;

public class TypeException extends Exception {
    public TypeException() { super(); }
    public TypeException(String message) { super(message); }
}
