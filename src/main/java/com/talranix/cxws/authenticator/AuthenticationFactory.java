/*
 * Chooses how logins are checked from system properties. When cxws.noAuthentication is true it
 * returns a factory whose authenticators accept any username and password. Otherwise it loads the
 * class named by cxws.authenticationFactory by reflection, defaulting to the Windows factory.
 */
package com.talranix.cxws.authenticator;

import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.log.TalraNixLogger;

public class AuthenticationFactory {
	
	
	

	protected static TalraNixLogger logger = TalraNixLogger.getLogger(AuthenticationFactory.class.getName());

	/**
	 *   Returns the authentication factory named by cxws.authenticationFactory,
	 *   or one that accepts every user when cxws.noAuthentication is set.
	 *   Returns null if the factory cannot be created.
	 */
	public static AuthenticationFactoryInterface createFactory() {
		boolean doNotAuthenticate = Boolean.getBoolean("cxws.noAuthentication");
		if (doNotAuthenticate) {
			logger.trace2("No Authentication set. Allow all users.");
			return new AuthenticationFactoryInterface() {
				public GatekeeperImpl.Authenticator makeAuthenticator() {
					return new GatekeeperImpl.Authenticator() {
						public boolean authenticate(String username, String password) {
							return true;
						}	
					};
				}
			};
		}
		String defaultFactory = "com.talranix.cxws.authenticator.windows.WindowsAuthenticatorFactory";
		String factoryName = System.getProperty("cxws.authenticationFactory", defaultFactory);
		try {
			Class factoryClass = Class.forName(factoryName);
			// The class needs a public no-argument constructor and must implement
			// AuthenticationFactoryInterface. A missing class, a failed construction or a wrong
			// type all land in the catch, which logs a warning and returns null, so callers must
			// check for null.
			AuthenticationFactoryInterface factory = (AuthenticationFactoryInterface) factoryClass.newInstance();
			return factory;
		} catch (Exception e) {
			logger.warnMessage("Failed to create authentication factory: " + factoryName, e);
			return null;
		}
	}



	
}
