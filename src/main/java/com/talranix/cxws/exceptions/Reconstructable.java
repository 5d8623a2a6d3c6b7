/*
 * Implementations return from getConstructorArguments exactly the array their Object[] constructor
 * consumes, in the same order.
 */
package com.talranix.cxws.exceptions;

/**
 * An exception that can be sent to a peer as its class name and constructor arguments. The
 * implementing class has a public constructor taking that Object[].
 */
public interface Reconstructable {
    public Object[] getConstructorArguments();
}
