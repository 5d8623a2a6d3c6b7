/*
 * A plain checked exception that carries an optional message and nothing else.
 */
package com.talranix.cxws.exceptions;

public class AlreadyExistsException extends Exception {
    public AlreadyExistsException() { super(); }
    public AlreadyExistsException(String message) { super(message); }
}
