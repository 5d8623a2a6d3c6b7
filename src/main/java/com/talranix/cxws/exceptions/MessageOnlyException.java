/*
 * Stands in for a remote unchecked exception by its message alone; getConstructorArguments and the
 * Object[] constructor round-trip that message.
 */
package com.talranix.cxws.exceptions;

/**
 * Stands for a remote unchecked exception of which only the message travelled.
 */
public class MessageOnlyException extends RuntimeException implements Reconstructable {
    public MessageOnlyException(String message) { super(message); }
    public MessageOnlyException(Object[] args) {
        // An empty array or a null first element gives a null message.
        super(args.length > 0 && args[0] != null ? args[0].toString() : null);
    }
    public Object[] getConstructorArguments() {
        return new Object[] { getMessage() };
    }
}
