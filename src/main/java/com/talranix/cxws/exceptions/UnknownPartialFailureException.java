/*
 * Turns any provider failure into a partial failure with no systems and the cause's text as its
 * message. sanitize then gives a plain PartialFailureException with the same message, class,
 * systems and stack trace but no cause.
 */
package com.talranix.cxws.exceptions;

/**
 * Wraps an arbitrary provider failure as a partial failure.
 */
public class UnknownPartialFailureException extends PartialFailureException {
    public UnknownPartialFailureException(Throwable cause) {
        // String.valueOf gives "null" for a null cause.
        super(String.valueOf(cause), new String[0], cause);
    }
    public UnknownPartialFailureException(Object[] args) { super(args); }

    /** A copy without the cause, which may not be serialisable. */
    public PartialFailureException sanitize() {
        PartialFailureException e = new PartialFailureException(getMessage(), getAffectedClassName(), getSystemNames());
        e.setStackTrace(getStackTrace());
        return e;
    }
}
