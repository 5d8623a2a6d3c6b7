/*
 * Publishes one fixed software-identity instance that describes the CXWS Server itself. The
 * constructor builds it once, from the class's default values plus version numbers and fixed text.
 * enumerateDirectInstances hands that same instance to the receiver on every call, and getInstance
 * gives package code the same object.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.cim.ServerProviderSoftwareIdentity;
import com.talranix.log.TalraNixLogger;
import com.talranix.version.Version;

public class ServerProviderSoftwareIdentityProvider implements Provider,
                                                                ServerProviderSoftwareIdentity {
    private static final TalraNixLogger logger = TalraNixLogger.getLogger(ServerProviderSoftwareIdentityProvider.class.getName());

    private static final String CXWS_SERVER = "CXWS Server";

    private ServerProviderSoftwareIdentityProperties props;
        
    private CxInstance ci;

    CxInstance getInstance() {
        return ci;
    }

    // Builds the single instance once, from the version information
    public ServerProviderSoftwareIdentityProvider(CxClass cc) {
        props = ServerProviderSoftwareIdentityProperties.getProperties(cc);
        
        // Starting from the class defaults leaves any property not set below at its declared
        // default.
        Object[] values = props.cc.getDefaultValues();
        
        // The instance ID is the class name with a fixed suffix, so a class named X yields X:001;
        // only one instance is ever built, so the suffix never varies.
        props.instanceID.set(values, props.cc.getName() + ":001");
        
        // The build number is passed through as given; if the property is numeric, it must parse
        // as an integer, or Integer.valueOf throws NumberFormatException and construction fails.
        setPropertyStringOrNumber(values, props.buildNumber, Version.getBuildNumber());
        // Numbers are turned into strings first so one helper can store them either as text or
        // parsed back to Integer; for example, major version 3 becomes "3" and then 3.
        setPropertyStringOrNumber(values, props.majorVersion, "" + Version.getVersionMajorNumber());
        setPropertyStringOrNumber(values, props.minorVersion, "" + Version.getVersionMinorNumber());
        setPropertyStringOrNumber(values, props.revisionNumber, "" + Version.getVersionSmallNumber());

        props.caption.set(values, CXWS_SERVER);
        // Classifications and OperationalStatus are array properties, so each single code is
        // wrapped in a one-element array.
        props.classifications.set(values,
                                  new Object[] {CLASSIFICATIONS_INSTRUMENTATION});
        props.description.set(values, "SMI-S Server Profile instrumentation for " + CXWS_SERVER);
        props.elementName.set(values, CXWS_SERVER);
        props.manufacturer.set(values, "Example Vendor, Inc.");
        props.name.set(values, CXWS_SERVER);
        props.operationalStatus.set(values,
                                    new Object[] {OPERATIONAL_STATUS_OK});
        props.versionString.set(values, Version.getVersionStringDotSeparated());

        // All values are set before this line because the instance is created only here, once per
        // provider.
        ci = new CxInstance(props.cc, values);
    }

    // Sets the value as a string if the property is a string, otherwise as an integer
    private void setPropertyStringOrNumber(Object[] values, CxProperty property, String value) {
        // Any type other than STRING takes the integer branch, so a property of some other
        // non-string type still receives an Integer.
        if(property.getType().equals(CxType.STRING))
            property.set(values, value);
        else
            property.set(values, Integer.valueOf(value));
    }
    
    public static ServerProviderSoftwareIdentityProvider forClass(CxClass cc) {
        return (ServerProviderSoftwareIdentityProvider)cc.getProvider();
    }

    /**
     * @see com.talranix.cxws.InstanceSource#enumerateDirectInstances(CxCondition, InstanceReceiver)
     */
    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver receiver)
        throws Exception {
        logger.trace2("Entering ServerProviderSoftwareIdentityProvider.enumerateDirectInstances function");

        // cond is not consulted here; any filtering is left to the receiver, and the same ci
        // object is passed on every call.
        receiver.test(ci);

        logger.trace2("Exiting ServerProviderSoftwareIdentityProvider.enumerateDirectInstances function");
    }
}
