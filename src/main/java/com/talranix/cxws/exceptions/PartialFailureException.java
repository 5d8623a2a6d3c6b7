/*
 * Adds one operation to the partial-failure report: initAffectedClassName fills in the affected
 * class only while it is still null. A later call therefore never overwrites a name set by the
 * constructor or an earlier call; the Object[] constructor keeps peer rebuilding working.
 */
package com.talranix.cxws.exceptions;

public class PartialFailureException extends RemotePartialFailureException {
    public PartialFailureException(String message, String[] systems, Throwable cause) {
        super(message, systems, cause);
    }
    public PartialFailureException(String message, String affectedClassName, String[] systems) {
        super(message, affectedClassName, systems);
    }
    public PartialFailureException(Object[] args) { super(args); }

    /** Sets the affected class once; later calls keep the first name. */
    public void initAffectedClassName(String name) {
        if (getAffectedClassName() == null) setAffectedClassName(name);
    }
}
