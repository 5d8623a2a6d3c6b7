/*
 * Supplies one registered-profile instance for the host: it is built from the class defaults on
 * first request, cached in a static field, and the same instance is passed to the receiver on
 * every enumeration.
 */
package com.talranix.cxws.providers.cim;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;

public class RegisteredProfileProvider implements RegisteredProfileProviderInterface
    {
    private static CxInstance hostProfile = null;
    
    /**
     * The condition is not consulted; the receiver is handed the cached host profile each time.
     */
    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver receiver) throws Exception
        {
        receiver.test(getHostProfile());
        }
    
    public static CxInstance getHostProfile()
        {
        if(hostProfile == null)
            {
            hostProfile = makeHostProfile();
            }
        return hostProfile;
        }
    
    private static CxInstance makeHostProfile()
        {
        // Starts from the class defaults so that properties not set below keep their default
        // values.
        Object vals[] = _class.getDefaultValues();
        instanceID.set(vals, "HPQ:HostProfile");
        registeredOrganization.set(vals, REGISTERED_ORGANIZATION_OTHER);
        otherRegisteredOrganization.set(vals, "Example Company");
        registeredName.set(vals, "CXWS Host");
        registeredVersion.set(vals, "0.0.0");
        return new CxInstance(_class, vals);
        }
    }
