/*
 * Builds and starts an embedded Jetty HttpServer that sends every request under the root path to
 * WbemHttpServlet, over a plain socket, TLS, or both. Ports and keystore settings come from system
 * properties. The start method creates the listeners and one root context, then installs a realm
 * before it adds the security handler and the servlet handler, so authentication runs ahead of the
 * servlet. The realm comes from the supplied authenticator, or else from a single user/password
 * pair in system properties; with neither, no constraint is added and requests go through
 * unauthenticated. Nested classes supply the keystore-based TLS socket factory and the
 * authenticator-backed realm with its principal types.
 */
package com.talranix.cxws.wbem.http;

import com.talranix.cxws.client.GatekeeperImpl;

import org.mortbay.http.HashUserRealm;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.http.JsseListener;
import org.mortbay.http.UserPrincipal;
import org.mortbay.http.UserRealm;
import org.mortbay.http.handler.SecurityHandler;
import org.mortbay.jetty.servlet.ServletHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class StartJetty
{
    /**
     * Default plain port, used when cxws.http.port is absent or not a valid integer.
     */
    static public final int HTTPPORT = 5988;

    /**
     * Default TLS port, used when cxws.https.port is absent or not a valid integer.
     */
    static public final int HTTPSPORT = 5989;

    static public final String HTTPPORTPROP = "cxws.http.port";

    static public final String HTTPSPORTPROP = "cxws.https.port";

    /**
     * Property naming the keystore file; when it is unset, the listener keeps its default under
     * user.home.
     */
    static public final String HTTPS_KEY_STORE_LOCATION = "cxws.https.keystore.location";

    static public final String HTTPS_KEY_STORE_PASSWORD = "cxws.https.keystore.password";

    /**
     * Property for the private key password; when it is unset, the keystore password is used
     * instead.
     */
    static public final String HTTPS_KEY_PASSWORD = "cxws.https.key.password";

    static public void start(boolean enableHttp, boolean enableHttps)
            throws
                Exception
    {
        // Passes a null authenticator, so only the authentication.username/password properties can
        // turn on authentication.
        start(enableHttp, enableHttps, null);
    }

    static public void start(boolean enableHttp, boolean enableHttps,
            GatekeeperImpl.Authenticator authenticator)
            throws
                Exception
    {
        HttpServer server = new HttpServer();

        if (enableHttp)
        {
            SocketListener listener = new SocketListener();
            // Integer.getInteger returns the default on a missing or unparsable value:
            // -Dcxws.http.port=8080 gives 8080, no property gives 5988.
            listener.setPort(Integer.getInteger(HTTPPORTPROP, HTTPPORT)
                    .intValue());
            server.addListener(listener);
        }

        if (enableHttps)
        {
            KeystoreJsseListener jsse = new KeystoreJsseListener();
            jsse.setPort(Integer.getInteger(HTTPSPORTPROP, HTTPSPORT)
                    .intValue());
            // Unset properties pass null through; setKeystore ignores null, while a null password
            // reaches KeyStore.load and the key manager unchanged.
            jsse.setPassword(System.getProperty(HTTPS_KEY_STORE_PASSWORD, null));
            jsse.setKeyPassword(System.getProperty(HTTPS_KEY_PASSWORD, null));
            jsse.setKeystore(System.getProperty(HTTPS_KEY_STORE_LOCATION, null));
            server.addListener(jsse);
        }

        HttpContext context = new HttpContext();
        context.setContextPath("/");
        server.addContext(context);

        // The realm and its constraint must be on the context before the SecurityHandler is added
        // next, so that the handler has something to enforce.
        establishAuthenticatorRealm(server, context, authenticator);

        SecurityHandler security = new SecurityHandler();
        context.addHandler(security);

        ServletHandler servlets = new ServletHandler();
        context.addHandler(servlets);
        // The "/" mapping sends every path in the context to WbemHttpServlet; the handler order
        // means security checks run first.
        servlets.addServlet("CXWS", "/", WbemHttpServlet.class.getName());
        // Any failure while starting propagates to the caller as the declared Exception.
        server.start();
    }

    /**
     * Installs a one-account realm only when both properties are set; if either is missing, no
     * realm or constraint is installed at all.
     */
    static private void establishSimpleRealm(HttpServer server,
            HttpContext context)
    {
        //
        // Authentication.
        // If authentication.username and authentication.password set
        // then enforce simple authentication
        //
        String username = System.getProperty("authentication.username", null);
        String password = System.getProperty("authentication.password", null);

        if (username != null && password != null)
        {
            HashUserRealm realm = new HashUserRealm();
            realm.put(username, password);
            establishRealm(server, context, realm);
        }
    }

    /**
     * Registers the realm on both the server and the context and requires authentication for the
     * whole context; the "*" role admits any authenticated user.
     */
    static private void establishRealm(HttpServer server, HttpContext context,
            UserRealm realm)
    {
        server.addRealm(realm);
        context.setRealm(realm);
        SecurityConstraint sc = new SecurityConstraint();
        sc.setAuthenticate(true);
        sc.addRole("*");

        context.addSecurityConstraint("/", sc);
    }

    /**
     * A non-null authenticator takes precedence; the property-based realm is consulted only when
     * it is null.
     */
    static private void establishAuthenticatorRealm(HttpServer server,
            HttpContext context, GatekeeperImpl.Authenticator authenticator)
    {
        if (authenticator != null)
        {
            establishRealm(server, context, new AuthenticatorRealm(authenticator));
        }
        else
        {
            establishSimpleRealm(server, context);
        }
    }

    /**
     * HTTPS listener on javax.net.ssl (Jetty's SunJsseListener needs com.sun.net.ssl, which Java 9
     * removed): a keystore file (JKS or PKCS12) with its password and the key password (default: the
     * keystore's).
     */
    private static class KeystoreJsseListener extends JsseListener
    {
        /**
         * Default keystore path, kept whenever setKeystore receives null.
         */
        private String keystore = System.getProperty("user.home") + "/.keystore";

        private String password;

        private String keyPassword;

        public void setKeystore(String keystore)
        {
            if (keystore != null)
                this.keystore = keystore;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public void setKeyPassword(String keyPassword)
        {
            this.keyPassword = keyPassword;
        }

        /**
         * Loads the keystore file with the JVM's default keystore type and feeds it to a key
         * manager of the default algorithm. The key password falls back to the keystore password:
         * with only the keystore password "p" set, both steps use "p". The TLS context gets null
         * trust managers and a null random source, so the JSSE defaults are used for both.
         */
        protected SSLServerSocketFactory createFactory() throws Exception
        {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(keystore);
            try
            {
                ks.load(in, password == null ? null : password.toCharArray());
            }
            finally
            {
                // Closing in finally releases the file even when load throws, for example on a
                // wrong password or an unreadable format.
                in.close();
            }
            String kp = keyPassword != null ? keyPassword : password;
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, kp == null ? null : kp.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getServerSocketFactory();
        }
    }

    /**
     * UserRealm that hands credential checks to the authenticator and grants no roles of its own;
     * roles exist only while pushRole's wrapper is in place.
     */
    private static class AuthenticatorRealm
            implements
                UserRealm
    {

        private GatekeeperImpl.Authenticator authenticator;

        public AuthenticatorRealm(GatekeeperImpl.Authenticator authenticator)
        {
            this.authenticator = authenticator;
        }

        public String getName()
        {
            return null;
        }

        public UserPrincipal authenticate(String username, Object credential,
                HttpRequest httpRequest)
        {
            // The instanceof test short-circuits, so the authenticator is never called for
            // non-String credentials; they are rejected with null, just like a failed check.
            if (credential instanceof String
                    && authenticator.authenticate(username,
                            (String)credential))
            {
                return new User(username);
            }
            return null;
        }

        public void disassociate(UserPrincipal userPrincipal)
        {
        }

        public UserPrincipal pushRole(UserPrincipal userPrincipal, String role)
        {
            // Each push wraps the current principal, so nested pushes form a stack that popRole
            // unwinds one layer at a time.
            return new WrappedUser(userPrincipal, role);
        }

        public UserPrincipal popRole(UserPrincipal userPrincipal)
        {
            // Expects a principal produced by pushRole; any other principal type throws
            // ClassCastException here.
            return ((WrappedUser)userPrincipal).getInner();
        }

        public void logout(UserPrincipal user)
        {
        }

        /**
         * Principal for a user the authenticator accepted: always authenticated, and in no role on
         * its own.
         */
        private static class User
                implements
                    UserPrincipal
        {
            private String name;

            public User(String name)
            {
                this.name = name;
            }

            public String getName()
            {
                return name;
            }

            public boolean isAuthenticated()
            {
                return true;
            }

            public boolean isUserInRole(String roleName)
            {
                return false;
            }

        }

        /**
         * Adds one role on top of an inner principal; name and authentication state come from the
         * inner one.
         */
        private static class WrappedUser
                implements
                    UserPrincipal
        {
            private UserPrincipal inner;

            private String role;

            public WrappedUser(UserPrincipal inner, String role)
            {
                this.inner = inner;
                this.role = role;
            }

            public String getName()
            {
                return inner.getName();
            }

            public UserPrincipal getInner()
            {
                return inner;
            }

            public boolean isAuthenticated()
            {
                return inner.isAuthenticated();
            }

            public boolean isUserInRole(String roleName)
            {
                // Checks the whole chain, so after pushing "a" and then "b", both
                // isUserInRole("a") and isUserInRole("b") return true.
                return role.equals(roleName) || inner.isUserInRole(roleName);
            }
        }
    }

}
