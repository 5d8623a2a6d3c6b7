/*
 * Adapts the two-argument Authenticator to WindowsAuthenticator by splitting a domain prefix off
 * the username.
 */
package com.talranix.cxws.authenticator.windows;

import com.talranix.cxws.authenticator.AuthenticationFactoryInterface;
import com.talranix.cxws.client.GatekeeperImpl;

/**
 * The WindowsAuthenticatorFactory has a method to create an
 * Authenticator object which can be used to determine whether
 * a username and password are valid.
 */
public class WindowsAuthenticatorFactory implements AuthenticationFactoryInterface {
	public GatekeeperImpl.Authenticator makeAuthenticator() {
		return new GatekeeperImpl.Authenticator() {
			public boolean authenticate(String username, String password) {
				String domain = "";
				String uName = username;
				int index = username.indexOf('\\');
				if (index > 0) {  //dom cannot be empty
					domain = username.substring(0, index);
					uName = username.substring(index + 1);
				}
				return WindowsAuthenticator.authenticate(uName, domain, password);
			}
		};
	}
}
