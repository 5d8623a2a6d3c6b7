/*
 * Unchecked wrapper whose message comes from the wrapped cause, through the Throwable(Throwable)
 * constructor.
 */
package com.talranix.cxws.exceptions;

/**
 * Carries a provider's own exception through model calls that declare none; getCause gives it.
 */
public class ProviderSpecificException extends RuntimeException {
    public ProviderSpecificException(Throwable cause) { super(cause); }
}
