package com.talranix.cxws.exceptions;

/**
 * Carries a provider's own exception through model calls that declare none; getCause gives it.
 */
public class ProviderSpecificException extends RuntimeException {
    public ProviderSpecificException(String message) { super(message); }
    public ProviderSpecificException(Throwable cause) { super(cause); }
    public ProviderSpecificException(String message, Throwable cause) { super(message, cause); }
}
