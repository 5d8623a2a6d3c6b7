/*
 * Supplies one computer-system instance that describes the local host. It is built lazily on first
 * request and cached in a static field, so every provider object and getServerSystem return the
 * same instance. getServerSystem finds the provider through the interop namespace class named by
 * CXWS_SERVER_COMPUTER_SYSTEM. getHostName keeps its own separate static cache of the host name.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.ComputerSystem;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.log.TalraNixLogger;
import com.talranix.providers.ComputerSystemProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ComputerSystemProvider implements Provider, ComputerSystem {
    private static final TalraNixLogger logger = TalraNixLogger.getLogger(ComputerSystemProvider.class.getName());
    private ComputerSystemProperties props;
    /**
     * Static, so the cache is shared by all provider objects; it is assigned once, on the first
     * call to getSingletonInstance.
     */
    private static CxInstance computerSystem = null;
    public static final String CXWS_SERVER_COMPUTER_SYSTEM = "CXWS_ServerComputerSystem";
    /**
     * Cache used only by getHostName.
     */
    private static String hostName = null;

    public ComputerSystemProvider(CxClass cc) {
        props = ComputerSystemProperties.getProperties(cc);
    }

    public static ComputerSystemProvider forClass(CxClass cc) {
        return (ComputerSystemProvider) cc.getProvider();
    }

    /**
     * Enumerate ComputerSystem instances
     */
    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
        logger.trace2("Entering ComputerSystemProvider.enumerateDirectInstances function");
        // Exactly one instance is emitted whatever the condition holds.
        r.test(getSingletonInstance());
        logger.trace2("Exiting ComputerSystemProvider.enumerateDirectInstances function");
    }

    /**
     * Return a ComputerSystem instance, creating it if necessary
     */
    private CxInstance getSingletonInstance() {
        logger.trace2("Entering ComputerSystemProvider.getSingletonInstance function");
        if (computerSystem == null) {
            CxClass cc = props.cc;
            Object [] values = cc.getDefaultValues();
            String hostAddr = null;
	    String hostName = null;
            try {
                // getLocalHost can throw an exception
                InetAddress host = InetAddress.getLocalHost();
                hostAddr = host.getHostAddress();
                hostName = host.getHostName();
            } catch (UnknownHostException e) {
                logger.debug("Error while getting hostName and hostAddress");
             }

            // Name holds the IP address, and NameFormat "IP" declares that format.
            props.name.set(values, hostAddr);
            props.nameFormat.set(values, "IP");
            // The same constant is written as SystemCreationClassName by NamespaceProvider, so
            // namespace instances point at this system's class.
            props.creationClassName.set(values, CXWS_SERVER_COMPUTER_SYSTEM);
            props.elementName.set(values, (hostName + ":" + hostAddr));
            props.caption.set(values, hostName);
            props.resetCapability.set(values, ComputerSystem.RESET_CAPABILITY_UNKNOWN);
            // Array-valued properties get single-element arrays.
            props.operationalStatus.set(values, new Object[] { ComputerSystem.OPERATIONAL_STATUS_OK });
            props.dedicated.set(values, new Object[] { ComputerSystem.DEDICATED_NOT_DEDICATED } );

            computerSystem = new CxInstance(cc, values);
        }
        logger.trace2("Exiting ComputerSystemProvider.getSingletonInstance function");
        return computerSystem;
    }
    public static CxInstance getServerSystem() {
        logger.trace2("Entering ComputerSystemProvider.getServerSystem function");
        // The class is looked up by the constant name in the interop namespace, and forClass casts
        // its registered provider.
        CxClass cc = 
          CxNamespace.getInteropNamespace().getExpectedClass(CXWS_SERVER_COMPUTER_SYSTEM);
        ComputerSystemProvider provider = forClass(cc);
        logger.trace2("Exiting ComputerSystemProvider.getServerSystem function");
        return provider.getSingletonInstance();
    }

    /**
     * The local host name, looked up once; "localhost" when the lookup fails.
     */
    public static synchronized String getHostName() {
        // Synchronized, so concurrent first calls perform a single lookup; the "localhost"
        // fallback is cached too, so a failed lookup is never retried.
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                logger.debug("Error while getting hostName");
                hostName = "localhost";
            }
        }
        return hostName;
    }
}
