/*
 * Associates the single software-identity instance with each registered profile instance.
 * Enumeration collects all profiles without filtering, then looks up the unique software-identity
 * instance, then emits one association per profile with that identity as antecedent. If no
 * identity instance is found, an error is logged and nothing is emitted.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.cim.RegisteredProfileImplementedByProvider;
import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;

public class RegisteredProfileImplementedByProviderProvider implements Provider, RegisteredProfileImplementedByProvider {
    private RegisteredProfileImplementedByProviderProperties props;
    private ServerProviderSoftwareIdentityProperties antecedentProps;
    private RegisteredProfileProperties dependentProps;
    private static TalraNixLogger logger = TalraNixLogger.getLogger(RegisteredProfileImplementedByProviderProvider.class.getName());

    public RegisteredProfileImplementedByProviderProvider(CxClass cc){
        props = RegisteredProfileImplementedByProviderProperties.getProperties(cc);
        // Both endpoint property sets are resolved from the reference types of the association's
        // antecedent and dependent properties.
        antecedentProps = ServerProviderSoftwareIdentityProperties.getProperties(props.antecedent.getType().getReferenceClass());
        dependentProps = RegisteredProfileProperties.getProperties(props.dependent.getType().getReferenceClass());
    }

    public static RegisteredProfileImplementedByProviderProvider forClass(CxClass cc) {
        return (RegisteredProfileImplementedByProviderProvider) cc.getProvider();
    }
    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
        logger.trace2("Entered into RegisteredProfileImplementedByProviderProvider.enumerateDirectInstances function.");
        ArrayList regProfileInsts = new ArrayList();
        CxCondition condition = CxCondition.ALWAYS;
        // The always-true condition gathers every profile instance, whatever the caller's
        // condition holds.
        dependentProps.cc.getAllInstances(condition,InstanceReceiver.collector(condition, regProfileInsts));
        if ( regProfileInsts == null){
            logger.errorMessage("No instances found for RegisteredProfileProvider" );
            logger.trace2("Exiting RegisteredProfileImplementedByProviderProvider.enumerateDirectInstances function.");
            return;
        }
        int noOfregProfileInsts = regProfileInsts.size();
       //There should be only one instance for softwareIdentityProvider
        CxInstance softwareIdentityInst = 
          props.antecedent.getType().getReferenceClass().getUniqueInstance(condition);
        // Returning here logs the error and emits no associations, even when profiles exist.
        if (softwareIdentityInst == null){
            logger.errorMessage("No instances found for softwareIdentityProvider");
            logger.trace2("Exiting RegisteredProfileImplementedByProviderProvider.enumerateDirectInstances function.");
            return;
        }
        // With zero profiles the loop does not run and nothing is emitted.
        for (int ii=0; ii < noOfregProfileInsts; ++ii) {
            // Each association starts from class defaults; the same identity instance is the
            // antecedent of every one of them.
            Object[] values = props.cc.getDefaultValues();
            props.antecedent.set(values, softwareIdentityInst);
            props.dependent.set(values, (CxInstance)regProfileInsts.get(ii));
            r.test(new CxInstance(props.cc, values));
        }
         logger.trace2("Exiting RegisteredProfileImplementedByProviderProvider.enumerateDirectInstances function.");
    }

}
