/*
 * Unchecked refusal of an operation, carrying a message and optionally the underlying cause.
 */
package com.talranix.cxws.exceptions;

public class NotAllowedException extends RuntimeException {
    public NotAllowedException(String message) { super(message); }
    public NotAllowedException(String message, Throwable cause) { super(message, cause); }
}
