/*
 * Unchecked partial-failure report that can cross to a peer: getConstructorArguments packs the
 * message, affected class and system names, and the Object[] constructor unpacks them in that same
 * order. After construction the systems array is never null, so the count and lookup methods need
 * no null checks. The cause is not part of the packed form.
 */
package com.talranix.cxws.exceptions;

/**
 * Part of a result is missing: the affected class (as "namespace:Class") and the systems that
 * failed to answer are known, the cause may not be.
 */
public class RemotePartialFailureException extends RuntimeException implements Reconstructable {
    private String affectedClassName;
    private String[] systems;

    public RemotePartialFailureException(String message, String[] systems, Throwable cause) {
        super(message, cause);
        // A null systems array becomes empty, so getSystemCount gives 0 instead of failing.
        this.systems = systems == null ? new String[0] : systems;
    }
    public RemotePartialFailureException(String message, String affectedClassName, String[] systems) {
        this(message, systems, null);
        this.affectedClassName = affectedClassName;
    }
    /** Rebuilds from getConstructorArguments: message, affected class name, system names. */
    public RemotePartialFailureException(Object[] args) {
        // args must hold at least three elements of these types; the rebuilt exception has no
        // cause, since none was sent.
        this((String) args[0], (String) args[1], (String[]) args[2]);
    }

    public Object[] getConstructorArguments() {
        // The clone keeps a receiver of these arguments from changing this exception's own systems
        // array.
        return new Object[] { getMessage(), affectedClassName, systems.clone() };
    }
    public String getAffectedClassName() { return affectedClassName; }
    protected void setAffectedClassName(String name) { affectedClassName = name; }
    public int getSystemCount() { return systems.length; }
    /** Null when there is no such system. */
    public String getSystemName(int i) { return i >= 0 && i < systems.length ? systems[i] : null; }
    protected String[] getSystemNames() { return systems; }
}
