/*
 * Serves registered-profile instances from an in-memory store and makes sure a Server profile
 * exists in the interop namespace. Each provider instance wraps its own StaticProvider store.
 * Before listing that store, enumeration calls the static getServerProfile. That method finds the
 * interop class's provider, looks for a profile whose registered name is Server, and creates one
 * from five fixed assignments when none is found. Profiles can be created and enumerated, but
 * updates and deletes are refused.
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
import com.talranix.cxws.exceptions.IncompleteInstanceException;
import com.talranix.cxws.exceptions.InstanceNotCreatableException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.cxws.providers.StaticProvider;
import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;

import javax.wbem.cim.UnsignedInt16;

import net.cxws.cim.dmtf.RegisteredProfile;

public class RegisteredProfileProvider implements LifecycleProvider,
                                                  RegisteredProfile {
    private static TalraNixLogger logger = TalraNixLogger.getLogger(RegisteredProfileProvider.class.getName());

    private RegisteredProfileProperties props;
    /**
     * Each provider holds its own store; getServerProfile uses the store of the interop
     * provider.
     */
    private LifecycleProvider repository = null;

    /**
     * Read once, when the class is initialised, from the system property
     * cxws.serverProfileRegisteredVersion, with a built-in fallback; changing the property later
     * does not affect profiles created afterwards.
     */
    private static final String SERVER_PROFILE_REGISTERED_VERSION_DEFAULT = System.getProperty(
            "cxws.serverProfileRegisteredVersion", "1.1.0");

    public RegisteredProfileProvider(CxClass cc) {
        // Property handles come from a per-class cache, so providers built for the same CxClass
        // share one RegisteredProfileProperties object.
        props = RegisteredProfileProperties.getProperties(cc);
        repository = new StaticProvider(cc);
    }

    public static RegisteredProfileProvider forClass(CxClass cc) {
        // Throws ClassCastException if the class is bound to a provider of another type.
        return (RegisteredProfileProvider)cc.getProvider();
    }

    /**
     * @see com.talranix.cxws.InstanceSource#enumerateDirectInstances(CxCondition, InstanceReceiver)
     */
    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver receiver)
        throws Exception {
        logger.trace2("Entering RegisteredProfileProvider.enumerateDirectInstances function");

        // Called for its side effect: the Server profile is looked up in the interop store, and
        // created if missing, before this provider's own store is listed; the returned instance is
        // discarded.
        RegisteredProfileProvider.getServerProfile();
        repository.enumerateDirectInstances(cond, receiver);

        logger.trace2("Exiting RegisteredProfileProvider.enumerateDirectInstances function");
    }


    /**
     * Returns the Server registered profile, registering it first if it does not exist yet.
     * @return CxInstance of the Server profile, or null if it could not be obtained
     */
    public static CxInstance getServerProfile() {
        logger.trace2("Entering RegisteredProfileProvider.getServerProfile function");

        CxInstance serverProfile = null;

        try {
            CxClass cc = CxNamespace.getInteropNamespace().getExpectedClass("CIM_RegisteredProfile");
            // The provider, and therefore the store, are those registered for the interop class,
            // no matter which provider called this method.
            RegisteredProfileProvider provider = forClass(cc);
            //Get the instances.
            ArrayList instances = new ArrayList();
            // Matching is on registered name alone, so any existing Server profile is reused
            // whatever its version or organization.
            CxCondition condition = CxCondition.equals(provider.props.registeredName, "Server");
            provider.repository.enumerateDirectInstances(condition,
                        InstanceReceiver.collector(condition, instances));

            if (!instances.isEmpty()) {
                // If more than one profile matches, the first one returned by the store is used.
                serverProfile = (CxInstance)instances.get(0);
            } else {
                String serverProfileRegisteredVersion = RegisteredProfileProvider.SERVER_PROFILE_REGISTERED_VERSION_DEFAULT;
                //If the server profile registration doesn't exist register it.
                ArrayList properties = new ArrayList();
                properties.add(new CxProperty.Assignment(provider.props.instanceID, "CXWS:ServerProfile"));
                // AdvertiseTypes is an array property, so the single SLP code is wrapped in a
                // one-element UnsignedInt16 array.
                properties.add(new CxProperty.Assignment(provider.props.advertiseTypes, new UnsignedInt16[] {ADVERTISE_TYPES_SLP}));
                properties.add(new CxProperty.Assignment(provider.props.registeredName, "Server"));
                properties.add(new CxProperty.Assignment(provider.props.registeredOrganization, REGISTERED_ORGANIZATION_SNIA));
                properties.add(new CxProperty.Assignment(provider.props.registeredVersion, serverProfileRegisteredVersion));
                // The creation call takes a typed array, so the raw list is copied into one of
                // exactly matching size.
                CxProperty.Assignment[] propAssign = (CxProperty.Assignment[])properties.toArray(new CxProperty.Assignment[properties.size()]);
                // Goes through createInstance, which may throw AlreadyExistsException or
                // IncompleteInstanceException; the catch below turns either into a null result.
                serverProfile = provider.createInstance(propAssign);

            }
        } catch (Exception e) {
            // Any failure, including a missing interop class, is logged at trace level only and
            // leaves serverProfile null, so callers must check for null.
            logger.trace1("Exception while enumerating registered profiles " + e);
        }

        logger.trace2("Exiting RegisteredProfileProvider.getServerProfile function");

        return serverProfile;
    }

    public CxInstance createInstance(CxProperty.Assignment[] propValues)
        throws AlreadyExistsException, IncompleteInstanceException,
               InstanceNotCreatableException, Exception {
        // Delegates straight to the static store, with no checks of its own.
        return repository.createInstance(propValues);
    }

    public void setProperties(CxInstance inst,
                              CxProperty.Assignment[] propValues)
        throws WrongTypeException, Exception {
        // Existing profiles are read-only through this provider; every modify request fails with
        // this runtime exception.
        throw new UnsupportedOperationException("Not allowed!!");
    }

    public void deleteInstance(CxCondition condition)
        throws InstanceNotFoundException, Exception {
        // Deletion is refused the same way, so a profile created here cannot be removed through
        // this provider.
        throw new UnsupportedOperationException("Not allowed!!");
    }

}
