/*
 * Publishes one namespace instance for each namespace registered with CxNamespace, and creates new
 * namespaces on request. Every makeInstance overload funnels into the two-argument form, which
 * fills the keys from the namespace name and copies the object-manager keys from the CIMOM
 * instance. createInstance registers the namespace first and then returns its instance. Changing
 * or deleting instances is not supported.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.log.TalraNixLogger;

import java.util.Iterator;

import net.cxws.cim.dmtf.Namespace;

public class NamespaceProvider implements LifecycleProvider, Namespace {
    private static final String CLASS_TYPE = "ClassType";
    /**
     * Written to ClassType only when the class defines that property.
     */
    private static final Integer CLASS_TYPE_CIM = new Integer(2);
    private static TalraNixLogger logger =  TalraNixLogger.getLogger(NamespaceProvider.class.getName()); 
    private NamespaceProperties props;

    public NamespaceProvider(CxClass cc) {
        props = NamespaceProperties.getProperties(cc);
    }

    public static NamespaceProvider forClass(CxClass cc) {
        return (NamespaceProvider) cc.getProvider();
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
        logger.trace2("Entering NamespaceProvider.enumerateDirectInstances function");
        CxInstance cimom = CimomProvider.getCimomInstance();
        // All namespaces share the same CIMOM instance, which is fetched once before the loop.
        for (Iterator it=CxNamespace.getNamespaces(); it.hasNext(); ) {
            CxNamespace namespace = (CxNamespace) it.next();
            r.test(makeInstance(namespace.getName(), cimom));
        }
        logger.trace2("Exiting NamespaceProvider.enumerateDirectInstances function");
    }

    public CxInstance makeInstance(String namespaceName, CxInstance cimomInstance) {
        logger.trace2("Entering NamespaceProvider.makeInstance(namespaceName,cimomInstance) function");
        Object[] values = props.cc.getDefaultValues();
        props.name.set(values, namespaceName);
        props.classInfo.set(values, CLASS_INFO_CIM_2_8);
        // CreationClassName is the name of this provider's own class.
        props.creationClassName.set(values, props.cc.getName());
        props.systemCreationClassName.set(values, ComputerSystemProvider.CXWS_SERVER_COMPUTER_SYSTEM);
        try {
            // A class without ClassType throws here; the error is logged at debug level and the
            // instance is built without that value.
            CxProperty classType = props.cc.getProperty(NamespaceProvider.CLASS_TYPE);
            classType.set(values, NamespaceProvider.CLASS_TYPE_CIM);
        } catch ( PropertyNotFoundException e1) {
            logger.debug("Error while getting classType, This presumably isn't SMI 1.1 with a CIM 2.9 schema");
        }
        try {
            // These copy the CIMOM keys. If one property is missing, the exception skips the rest;
            // for example, a missing "Name" leaves SystemName unset as well.
            props.objectManagerCreationClassName.set(values, cimomInstance.get("CreationClassName"));
            props.objectManagerName.set(values, cimomInstance.get("Name"));
            props.systemName.set(values, cimomInstance.get("SystemName"));
        } catch (PropertyNotFoundException e) {
            logger.warnMessage("Unknown property ",e);
        }
        logger.trace2("Exiting NamespaceProvider.makeInstance(namespaceName,cimomInstance) function");
        return new CxInstance(props.cc, values);
    }

    /**
     * Overload that supplies the current CIMOM instance.
     */
    public CxInstance makeInstance(String namespaceName) {
        return makeInstance(namespaceName, CimomProvider.getCimomInstance());
    }

    /**
     * Overload that takes the name from a CxNamespace.
     */
    public CxInstance makeInstance(CxNamespace ns) {
        return makeInstance(ns.getName());
    }

    /**
     * Create a CXWS namespace and corresponding instance.
     */
    public CxInstance createInstance(CxProperty.Assignment[] propValues) throws AlreadyExistsException {
        logger.trace2("Entering NamespaceProvider.createInstance function");
        // The length check runs only with assertions enabled; apart from "Name", any other
        // assignments are ignored.
        assert propValues.length == 1;
        CxProperty.Assignment tmp_propValue = CxProperty.Assignment.get("Name", propValues);
        // Without a "Name" assignment nothing is created and null is returned.
        if (tmp_propValue != null) {
            String namespaceName = (String) tmp_propValue.getValue();
            // A duplicate name is rejected before getOrCreateNamespace runs.
            if (CxNamespace.getExistingNamespaceOrNull(namespaceName) != null)
                throw new AlreadyExistsException("Another namespace named " + namespaceName + " already exists.");
            CxNamespace.getOrCreateNamespace(namespaceName);
            logger.trace2("Exiting NamespaceProvider.createInstance function");
            return makeInstance(namespaceName, CimomProvider.getCimomInstance());
        }
        else
            return null;
    }

    public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues) {
        // Namespace instances cannot be modified through this provider.
        throw new UnsupportedOperationException();
    }
    
    public void deleteInstance(CxCondition cond) {
        // Namespaces cannot be deleted through this provider.
        throw new UnsupportedOperationException();
    }
}
