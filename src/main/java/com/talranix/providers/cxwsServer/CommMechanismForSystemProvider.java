/*
 * Produces associations between systems and their object-manager communication mechanisms by
 * joining the two instance sets on system name. The caller's condition is split per reference, and
 * key restrictions on one side are copied onto the matching key of the other side, so both queries
 * are narrowed before the join. Systems are then indexed by Name in a map, and each mechanism is
 * paired with the system whose Name equals its SystemName. Mechanisms with no matching system
 * produce no association.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.CommMechanismForSystem;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.log.TalraNixLogger;
import com.talranix.providers.dmtf.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;

public class CommMechanismForSystemProvider implements Provider, CommMechanismForSystem {
    private TalraNixLogger logger = TalraNixLogger.getLogger(getClass().getName());

    private CommMechanismForSystemProperties props;
    private SystemProperties antecedentProps;
    private ObjectManagerCommunicationMechanismProperties dependentProps;

    public CommMechanismForSystemProvider(CxClass cc) {
        props = CommMechanismForSystemProperties.getProperties(cc);
        antecedentProps = SystemProperties.getProperties(props.antecedent.getType().getReferenceClass());
        dependentProps = ObjectManagerCommunicationMechanismProperties.getProperties(props.dependent.getType().getReferenceClass());
    }

    public static CommMechanismForSystemProvider forClass(CxClass cc) {
        return (CommMechanismForSystemProvider) cc.getProvider();
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
        logger.trace2("Entering CommMechanismForSystemProvider.enumerateDirectInstances function");
        // Splits the caller's condition into the parts that apply to the system endpoint and the
        // mechanism endpoint.
        CxCondition systemCond = cond.forReference(props.antecedent);
        CxCondition apCond = cond.forReference(props.dependent);

        CxCondition restrictedSystemCond = systemCond;
        // Example: if the query restricts the mechanism's SystemName to "hostA", the system query
        // also gets Name = "hostA", so only that system is fetched.
        if(apCond.hasRestriction(dependentProps.systemName)) {
            restrictedSystemCond = CxCondition.and(restrictedSystemCond, 
              CxCondition.equals(antecedentProps.name, apCond.getRestriction(dependentProps.systemName)));
        }
        // The same carry-over for the creation class key, mapped from SystemCreationClassName to
        // the system's CreationClassName.
        if(apCond.hasRestriction(dependentProps.systemCreationClassName)) {
            restrictedSystemCond = CxCondition.and(restrictedSystemCond, 
              CxCondition.equals(antecedentProps.creationClassName, 
              apCond.getRestriction(dependentProps.systemCreationClassName)));
        }
        
        ArrayList systems = new ArrayList();
        antecedentProps.cc.getAllInstances(restrictedSystemCond, 
          com.talranix.cxws.InstanceReceiver.collector(restrictedSystemCond, systems));

        CxCondition restrictedApCond = apCond;
        // The mirror step: restrictions on the system's Name and CreationClassName narrow the
        // mechanism query through SystemName and SystemCreationClassName.
        if(systemCond.hasRestriction(antecedentProps.name)) {
            restrictedApCond = CxCondition.and(restrictedApCond, 
              CxCondition.equals(dependentProps.systemName, systemCond.getRestriction(antecedentProps.name)));
        }
        if(systemCond.hasRestriction(antecedentProps.creationClassName)) {
            restrictedApCond = CxCondition.and(restrictedApCond, 
              CxCondition.equals(dependentProps.systemCreationClassName, 
              systemCond.getRestriction(antecedentProps.creationClassName)));
        }
            
        ArrayList accessPoints = new ArrayList();
        dependentProps.cc.getAllInstances(restrictedApCond, InstanceReceiver.collector(restrictedApCond, accessPoints));

        // Keyed by Name only; if two fetched systems share a Name, put keeps the later one, and
        // CreationClassName plays no part in the match.
        HashMap map = new HashMap();
        for(int i=0; i < systems.size(); i++) {
            CxInstance system = (CxInstance) systems.get(i);
            String systemName = (String) antecedentProps.name.get(system);
            map.put(systemName, system);
        }

        for(int i=0; i < accessPoints.size(); i++) {
            CxInstance ap = (CxInstance) accessPoints.get(i);
            String systemName = (String) dependentProps.systemName.get(ap);
            CxInstance system = (CxInstance) map.get(systemName);
            // A mechanism whose system was filtered out or does not exist is logged at debug level
            // and skipped, so no association has an empty antecedent.
            if(system == null) {
                logger.getLogger().debug("No system found for access point instance: " + ap);
                continue;
            }
            r.test(makeInstance(system, ap));
        }
        logger.trace2("Exiting CommMechanismForSystemProvider.enumerateDirectInstances function");


    }

    /**
     * Builds one association from class defaults, with the system as antecedent and the mechanism
     * as dependent.
     */
    private CxInstance makeInstance(CxInstance system, CxInstance ap) {
        logger.trace2("Entering CommMechanismForSystemProvider.makeInstance function");
        Object[] values = props.cc.getDefaultValues();
        props.antecedent.set(values, system);
        props.dependent.set(values, ap);

        logger.trace2("Exiting CommMechanismForSystemProvider.makeInstance function");
        return new CxInstance(props.cc, values);
    }

}
