/*
 * Checked exception for provider initialisation failures, with an optional message and an optional
 * cause.
 */
package com.talranix.cxws.exceptions;

public class ProviderInitializationException extends Exception {
    public ProviderInitializationException() { super(); }
    public ProviderInitializationException(String message) { super(message); }
    public ProviderInitializationException(String message, Throwable cause) { super(message, cause); }
}
