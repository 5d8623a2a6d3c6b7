/*
 * Builds association instances that link the single CIMOM instance to every object-manager
 * communication mechanism instance, one association per mechanism. The constructor resolves the
 * property sets of the association class and of the classes its two references point to.
 * Enumeration collects all mechanism instances with an always-true condition, so the caller's
 * condition does not narrow the result. Each association is built from class defaults with only
 * its two references filled in.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.CommMechanismForManager;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;

public class CommMechanismForManagerProvider implements Provider, CommMechanismForManager {
    private static final TalraNixLogger logger = TalraNixLogger.getLogger(CommMechanismForManagerProvider.class.getName());

    private CommMechanismForManagerProperties props;
    private CimomProperties antecedentProps;
    private ObjectManagerCommunicationMechanismProperties dependentProps;
    
    public CommMechanismForManagerProvider(CxClass cc) {
        // The endpoint classes are not named directly; each comes from the reference type of the
        // association's antecedent or dependent property.
        props = CommMechanismForManagerProperties.getProperties(cc);
        antecedentProps = CimomProperties.getProperties(props.antecedent.getType().getReferenceClass());
        dependentProps = 
          ObjectManagerCommunicationMechanismProperties.getProperties(props.dependent.getType().getReferenceClass());
    }

    public static CommMechanismForManagerProvider forClass(CxClass cc) {
        // Returns the provider registered on the class; the cast throws ClassCastException if a
        // different provider type is registered there.
        return (CommMechanismForManagerProvider) cc.getProvider();
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
        logger.trace2("Entering CommMechanismForManagerProvider.enumerateDirectInstances function");

        // Fetched once and reused as the antecedent of every association produced below.
        CxInstance cimomInstance = CimomProvider.getCimomInstance();

        CxClass objectManagerCommClass = dependentProps.cc;

        ArrayList managerCommInstances = new ArrayList();
        CxCondition condition = CxCondition.ALWAYS; 
        objectManagerCommClass.getAllInstances(condition, InstanceReceiver.collector(condition, managerCommInstances));

        int communicationMechanisms = managerCommInstances.size();
        // Checked only when assertions are enabled; otherwise an empty list makes the loop run
        // zero times and nothing is emitted.
        assert (communicationMechanisms > 0);

        for(int ii=0; ii < communicationMechanisms; ++ii) {
            // Each association starts from the class defaults, so any property other than the two
            // references keeps its default value.
            Object[] values = props.cc.getDefaultValues();
            props.antecedent.set(values, cimomInstance);
            props.dependent.set(values, (CxInstance)managerCommInstances.get(ii));
            r.test(new CxInstance(props.cc, values));
        }
        logger.trace2("Exiting CommMechanismForManagerProvider.enumerateDirectInstances function");
    }

}
