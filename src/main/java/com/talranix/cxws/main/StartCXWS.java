/*
 * Starts the CXWS endpoints: an RMI registry with the gatekeeper published in it, and an HTTP
 * service that is loaded by reflection. All state is static and shared between calls. sslFlag
 * decides whether the socket factories return SSL factories or null, which means the RMI defaults.
 * A preset nicAddress fixes the address that startService uses and is also handed to the server
 * socket factory. startService stores gatekeeperName, and quit later unbinds it, so quit only
 * works after startService has published the gatekeeper.
 */
package com.talranix.cxws.main;

import com.talranix.cxws.client.CxwsClientSocketFactory;
import com.talranix.cxws.client.CxwsServerSocketFactory;
import com.talranix.cxws.client.Gatekeeper;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.log.TalraNixLogger;
import com.talranix.version.Version;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Date;
import java.util.Enumeration;

public class StartCXWS
{

    protected static TalraNixLogger logger = TalraNixLogger.getLogger(StartCXWS.class.getName());

    /**
     * Defaults to true, so both factories use SSL unless setUseSSL(false) runs before they are
     * made.
     */
    private static boolean sslFlag = true;
    /**
     * Only startHttpService writes this, so it reports the HTTP start result and says nothing
     * about RMI.
     */
    private static boolean isCxwsStarted = false;

    /**
     * When non-null, this skips the local host lookup and the loopback search in startService.
     */
    protected static InetAddress nicAddress = null; 
    protected static final String GATEKEEPER_1 = "CXWS_Gatekeeper_1";
    protected static String gatekeeperName = null;

    protected static void   setUseSSL( boolean v ) { sslFlag = v; }

    public static boolean isCxwsServiceStarted() {
        return isCxwsStarted;
    }
    
    /**
     * The client and server factories both read sslFlag. Changing the flag between the two calls
     * would pair an SSL factory with a default one.
     */
    public static RMIClientSocketFactory makeClientSocketFactory()
    {
        if ( sslFlag )
        {
            return new CxwsClientSocketFactory();
        }

        // If not using SSL, use default factory.
        //
        return null;
    }


    public static RMIServerSocketFactory makeServerSocketFactory()
    {
        if ( sslFlag )
        {
            return new CxwsServerSocketFactory(nicAddress);
        }

        // If not using SSL, use default factory.
        //
        return null;
    }


    // Default port for RMI services.
    //
    public static int getDefaultPort()
    {
        return 1099;
    }

    public static InetAddress startService(Gatekeeper gatekeeper, int port)
    {
        try
        {
            InetAddress localhost = null;
            
            if (nicAddress != null) {
                localhost = nicAddress;
            } else {
                // A lookup failure here is caught by the Throwable handler below, so the method
                // returns null before any registry is created.
                localhost = InetAddress.getLocalHost();
                
                // The search happens only when no NIC was preset and the property
                // com.talranix.cxws.avoidLoopbackInterface is "true". Otherwise a loopback default is
                // kept.
                if (avoidLoopbackInterfaces() && localhost != null && localhost.isLoopbackAddress() ) {
                    logger.infoMessage("Default network interface " + localhost.getHostAddress() + " is a loopback interface. Hunting for an external interface...");
                    InetAddress externalIf = huntForNonLoopbackInterface();
                    if ( externalIf == null) {
                        logger.infoMessage("Only loopback interfaces found. Using interface " + localhost.getHostAddress() );
                    } else {
                        logger.infoMessage("Using interface " + externalIf.getHostAddress());
                        localhost = externalIf;
                    }
                }   
            }
            
            // Boolean.getBoolean is true only when the property equals "true", ignoring case. This
            // check runs after address resolution, so a failed lookup still logs a warning even
            // when RMI is disabled.
            boolean disableRmiAccess = Boolean.getBoolean("cxws.disableRmiAccess");

            if (disableRmiAccess) {
                return null;
            }

            // The registry must exist on this port before Naming.rebind, which binds into the
            // registry at that host and port.
            createRegistry( port );

            //
            // Get name of the current host.
            //
            String localHostName =
                (localhost == null) ? "127.0.0.1" : localhost.getHostName();

            // An explicit property replaces the resolved name. For example, "hostA" with port 1099
            // gives "//hostA:1099/CXWS_Gatekeeper_1".
            localHostName =
                System.getProperty( "com.talranix.cxws.localhost",
                        localHostName );

            
            //      
            // Publish the gatekeeper.
            //
            gatekeeperName =  "//" + localHostName + ":" + port +
                                "/" + GATEKEEPER_1;
            
            // rebind replaces any existing binding under the same name instead of failing.
            Naming.rebind(gatekeeperName, gatekeeper);

            return localhost;
        }
        catch (Throwable e)
        {
            // Callers get null both here and when RMI is disabled, so a null result does not show
            // which case happened.
            logger.warnMessage("Can't start RMI interface for CIM Extension", e);
        }

        return null;


    }

        /**
     * Prints a herald using the given network address.
     * @param localhost the address to include in the herald.
     **/

    public static void printHerald(InetAddress localhost)
    {
    	// String concatenation turns a null address into "null". A non-null address prints in
    	// InetAddress's "hostname/address" form.
    	printHerald("" + localhost);
    }
    
    public static void printHerald(String localhost)
    {
        String herald =
            "CXWS " + Version.getVersionStringDotSeparated() +
            " on " +  localhost + " now accepting connections";

        logger.infoMessage("### " + herald);

        System.out.println();
        System.out.println(new Date().toString());
        System.out.println(herald);
        System.out.println();
    }

    /**
     * Returns the first non-loopback address in enumeration order, which may be an IPv6 address.
     * Returns null when every address is loopback.
     */
    private static InetAddress huntForNonLoopbackInterface() throws SocketException {
        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface netface = (NetworkInterface) interfaces.nextElement();
            Enumeration addresses = netface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress iNetAddress = (InetAddress) addresses.nextElement();
                if ( !iNetAddress.isLoopbackAddress() )   {
                    return iNetAddress;
                }
            }
        }
        return null;
    }

    private static boolean avoidLoopbackInterfaces() {
        return Boolean.getBoolean("com.talranix.cxws.avoidLoopbackInterface");
    }
    
    public static void startHttpService(boolean http, boolean https, GatekeeperImpl.Authenticator authenticator) 
    {
        try
        {
            // Because StartJetty is looked up by name, a missing class becomes a caught
            // ClassNotFoundException and isCxwsStarted is set to false. The null target in invoke
            // requires start to be static.
            Class startJettyClass = Class.forName("com.talranix.cxws.wbem.http.StartJetty");
            Method startMethod = 
            	startJettyClass.getMethod("start", 
            			new Class[] { Boolean.TYPE, Boolean.TYPE, GatekeeperImpl.Authenticator.class });
            startMethod.invoke(null, new Object[] {Boolean.valueOf(http), Boolean.valueOf(https), authenticator});
            logger.infoMessage("HTTP service started");
            isCxwsStarted = true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            logger.warnMessage("Can't start HTTP service", t);
            isCxwsStarted = false;
        }
    }


    /**
     * Creates an RMI registry only if is not already running.
     * @param port the port on which to create the registry. */

    private static void createRegistry( int port )
        throws RemoteException
    {


        try
        {
            // ExportException signals that the port could not be exported, usually because it is
            // already taken. Other RemoteExceptions propagate to the catch in startService.
            LocateRegistry.createRegistry(port);
        }
        catch (ExportException e)
        {
            //
            // We assume that it's already running and so succeed.
            // There doesn't seem to be any standard way to find out
            // for sure if the RMI registry is already running, so
            // we will just assume that it is by now.
            //
            logger.warnMessage("createRegistry failed: relying on another RMI" +
                               " registry on port " + port);
        }
    }


    public static URL getURL(String filename)
    {
        // Searches the classpath of this class's loader and returns null when the resource is not
        // found.
        return StartCXWS.class.getClassLoader().getResource(filename);
    }

    public static void quit() 
    	throws RemoteException, NotBoundException, MalformedURLException
    {
    	// Unbinds only the gatekeeper. A registry created by createRegistry keeps running, and a
    	// second call fails with NotBoundException.
    	Naming.unbind(gatekeeperName);
    }
    
}
