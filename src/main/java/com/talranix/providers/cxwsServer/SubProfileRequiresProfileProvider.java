/*
 * Generates association instances that link the Server registered profile to every registered
 * sub-profile. The constructor resolves the association's property handles, and also the handles
 * of the classes its two reference properties point to. Each enumeration collects all sub-profile
 * instances and obtains the Server profile from RegisteredProfileProvider.getServerProfile. It
 * then emits one association per sub-profile, with the Server profile as antecedent.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.SubProfileRequiresProfile;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;

public class SubProfileRequiresProfileProvider implements Provider,
                                                          SubProfileRequiresProfile {
    private SubProfileRequiresProfileProperties props;
    private RegisteredProfileProperties antecedentProps;
    private RegisteredSubProfileProperties dependentProps;
    private static TalraNixLogger logger = TalraNixLogger.getLogger(SubProfileRequiresProfileProvider.class.getName());

    public SubProfileRequiresProfileProvider(CxClass subProfileClass) {
        props = SubProfileRequiresProfileProperties.getProperties(subProfileClass);
        // The referenced classes come from the reference properties' types, so these caches are
        // keyed by whatever classes the association schema points to.
        antecedentProps = RegisteredProfileProperties.getProperties(props.antecedent.getType()
                                                                          .getReferenceClass());
        dependentProps = RegisteredSubProfileProperties.getProperties(props.dependent.getType()
                                                                            .getReferenceClass());
    }

    public static SubProfileRequiresProfileProvider forClass(CxClass subProfileProviderClass) {
        return (SubProfileRequiresProfileProvider)subProfileProviderClass.getProvider();
    }

    /**
     * @see com.talranix.cxws.InstanceSource#enumerateDirectInstances(CxCondition, InstanceReceiver)
     */
    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver receiver)
        throws Exception {
        logger.trace2("Entered into SubProfileRequiresProfileProvider.enumerateDirectInstances function.");

        //Get the instances.
        ArrayList regSubProfileInsts = new ArrayList();
        // The incoming cond is not applied: every sub-profile is collected, and every resulting
        // association is offered to the receiver.
        CxCondition condition = CxCondition.ALWAYS;	
        dependentProps.cc.getAllInstances(condition,
                                              InstanceReceiver.collector(condition, regSubProfileInsts));

	// With no sub-profiles the loop below emits nothing, but the Server profile is still fetched
	// first, and created if absent.
	int noOfregSubProfileInsts = regSubProfileInsts.size();
        if (regSubProfileInsts == null) {
            logger.errorMessage("No instances found for RegisteredSubProfileProvider");
            logger.trace2("Exiting SubProfileRequiresProfileProvider.enumerateDirectInstances function.");
            return;
        }

        // Get the instances.
        CxInstance regProfileInst = RegisteredProfileProvider.getServerProfile();

        // A null result means the Server profile lookup or creation failed, and no associations
        // are emitted.
        if (regProfileInst == null) {
            logger.errorMessage("No instances found for RegisteredProfileProvider");
            logger.trace2("Exiting SubProfileRequiresProfileProvider.enumerateDirectInstances function.");
            return;
        }

	CxInstance cInst;
        Object[] values;
	for(int i=0; i<noOfregSubProfileInsts; i++) {
		// Each pass starts from a fresh default array, so every association is built from its own
		// array rather than one reused across iterations.
		values = props.cc.getDefaultValues();
        	
		// Example: three sub-profiles yield three associations that all share this antecedent,
		// each with a different dependent.
		props.antecedent.set(values, regProfileInst);
        	props.dependent.set(values, (CxInstance)regSubProfileInsts.get(i));
	
	        cInst = new CxInstance(props.cc, values);

        	receiver.test(cInst);
	}

        logger.trace2("Exiting SubProfileRequiresProfileProvider.enumerateDirectInstances function.");
    }
}
