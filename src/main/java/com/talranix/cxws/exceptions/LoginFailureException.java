/*
 * Reports a failed login as a CIM access-denied error, with or without a message, so it travels
 * like any other CIMException.
 */
package com.talranix.cxws.exceptions;

import javax.wbem.cim.CIMException;

/**
 * A CIMException, so that clients connecting through ClientForCxwsAgent see it among their CIM errors.
 */
public class LoginFailureException extends CIMException {
    public LoginFailureException() { super(CIM_ERR_ACCESS_DENIED); }
    public LoginFailureException(String message) { super(CIM_ERR_ACCESS_DENIED, message); }
}
