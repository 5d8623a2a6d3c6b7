/*
 * Contract that AuthenticationFactory instantiates by class name, so implementers need a public
 * no-argument constructor.
 */
package com.talranix.cxws.authenticator;

import com.talranix.cxws.client.GatekeeperImpl;

/**
 * An implementer of AuthenticationFactoryInterface creates Authenticator objects
 * which are capable of determining whether a username and password are valid.
 */
public interface AuthenticationFactoryInterface {
	public GatekeeperImpl.Authenticator makeAuthenticator();
}
