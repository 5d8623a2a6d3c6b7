/*
 * Stand-in for the Windows sign-in (authenticator.windows.WindowsAuthenticatorFactory, which calls
 * a Windows-only native library). On other hosts it refuses every login; accepted logins come
 * from -credentials user:password. Select it with
 * -Dcxws.authenticationFactory=com.talranix.cxws.authenticator.standin.RefusingAuthenticatorFactory
 */
package com.talranix.cxws.authenticator.standin;

import com.talranix.cxws.authenticator.AuthenticationFactoryInterface;
import com.talranix.cxws.client.GatekeeperImpl;

public class RefusingAuthenticatorFactory implements AuthenticationFactoryInterface {
	public GatekeeperImpl.Authenticator makeAuthenticator() {
		return new GatekeeperImpl.Authenticator() {
			public boolean authenticate(String username, String password) {
				return false;
			}
		};
	}
}
