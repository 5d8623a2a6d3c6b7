/*
 * Decides logins in two steps: the fixed credentials TalranixCimClient exposes are accepted
 * directly, and everything else goes to a single authenticator built lazily from
 * AuthenticationFactory and cached in a static field shared by all instances.
 */
package com.talranix.wbemext.cimom.security;

import com.talranix.cxws.authenticator.AuthenticationFactory;
import com.talranix.cxws.authenticator.AuthenticationFactoryInterface;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.log.TalraNixLogger;
import com.talranix.wbemext.client.TalranixCimClient;

/**
 * Checks the user name and password of a client of the JWS CIMOM (the class named by
 * org.wbemservices.wbem.cimom.pswdprov).
 */
public class SimplePasswordProvider {

    private static TalraNixLogger logger = TalraNixLogger.getLogger(SimplePasswordProvider.class.getName());

    private static GatekeeperImpl.Authenticator authenticator;

    public SimplePasswordProvider() {
    }

    /**
     * True for the default credentials of this JVM's own TalranixCimClient connections, else what
     * the server's authenticator (AuthenticationFactory) says; false when there is none.
     */
    public boolean authenticateUser(String user, String password) {
        // Both arguments must be non-null for the shortcut, so a null user or password always
        // falls through to the authenticator.
        if (user != null && password != null && user.equals(TalranixCimClient.getUsername())
                && password.equals(TalranixCimClient.getPassword())) {
            return true;
        }
        GatekeeperImpl.Authenticator auth = getAuthenticator();
        // With no authenticator, every login other than the built-in one is refused and logged.
        boolean ok = auth != null && auth.authenticate(user, password);
        if (!ok) {
            logger.trace1("Login refused for user " + user);
        }
        return ok;
    }

    /**
     * Synchronized so concurrent first logins do not race to fill the cache; while the factory or
     * makeAuthenticator yields null, nothing is cached and the next call tries again.
     */
    private static synchronized GatekeeperImpl.Authenticator getAuthenticator() {
        if (authenticator == null) {
            AuthenticationFactoryInterface factory = AuthenticationFactory.createFactory();
            if (factory != null) {
                authenticator = factory.makeAuthenticator();
            }
        }
        return authenticator;
    }
}
