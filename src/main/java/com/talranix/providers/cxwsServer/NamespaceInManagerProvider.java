/*
 * Links the CIMOM instance to every namespace instance, one association per namespace. All
 * namespace instances are gathered with an always-true condition, then each association is built
 * from class defaults with the CIMOM as antecedent.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.NamespaceInManager;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;

public class NamespaceInManagerProvider implements Provider, NamespaceInManager {
    private static final TalraNixLogger logger = TalraNixLogger.getLogger(NamespaceInManagerProvider.class.getName());

    private NamespaceInManagerProperties props;
    private NamespaceProperties dependentProps; 

    public NamespaceInManagerProvider(CxClass cc) {
        props = NamespaceInManagerProperties.getProperties(cc);
        // Only the dependent's property set is needed, because the antecedent instance comes from
        // CimomProvider.
        dependentProps = NamespaceProperties.getProperties(props.dependent.getType().getReferenceClass());
    }

    public static NamespaceInManagerProvider forClass(CxClass cc) {
        return (NamespaceInManagerProvider) cc.getProvider();
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
        logger.trace2("Entering NamespaceInManagerProvider.enumerateDirectInstances function");
        ArrayList namespaceInstances = new ArrayList();

        CxCondition condition = CxCondition.ALWAYS;
        // The caller's condition is not applied, so every namespace is collected.
        dependentProps.cc.getAllInstances(condition, InstanceReceiver.collector(condition, namespaceInstances));

    	int namespaces = namespaceInstances.size();
        // Enforced only when assertions are enabled; with none found, the loop emits nothing.
        assert (namespaces > 0);
        CxInstance cimom = CimomProvider.getCimomInstance();

        for(int ii=0; ii < namespaces; ++ii) {
            // Fresh defaults for each association; only the two references are set.
            Object[] values = props.cc.getDefaultValues();
            props.antecedent.set(values, cimom);
            props.dependent.set(values, (CxInstance)namespaceInstances.get(ii));
            r.test(new CxInstance(props.cc, values));
        }
	logger.trace2("Exiting NamespaceInManagerProvider.enumerateDirectInstances function");
    }
}
