/*
 * Unchecked wrapper for failures treated as impossible; the cause form takes its message from the
 * cause.
 */
package com.talranix.cxws.exceptions;

/**
 * A failure that should not happen, usually wrapping a checked exception that cannot occur.
 */
public class Unexpected extends RuntimeException {
    public Unexpected(String message) { super(message); }
    public Unexpected(Throwable cause) { super(cause); }
}
