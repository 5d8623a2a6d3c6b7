/*
 * Unchecked exception carrying only a message, for a provider not yet started.
 */
package com.talranix.cxws.exceptions;

public class ProviderNotStartedException extends RuntimeException {
    public ProviderNotStartedException(String message) { super(message); }
}
