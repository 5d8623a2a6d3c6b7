/*
 * Caches five RegisteredProfile property handles, from InstanceID to AdvertiseTypes, for each
 * CxClass object passed in. getProperties searches a static list from head by reference. On a miss
 * the constructor resolves all five names and the new entry becomes the head.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;
import net.cxws.cim.dmtf.RegisteredProfile;

/**
 * Per-class cache of the property handles of a RegisteredProfile class.
 */
public class RegisteredProfileProperties implements RegisteredProfile {
    /**
     * A hit costs one comparison per entry ahead of it; since new entries go in front, the class
     * added last is found first.
     */
    public static RegisteredProfileProperties getProperties(CxClass cc) {
        if (head != null) {
            RegisteredProfileProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new RegisteredProfileProperties(cc);
    }

    private static RegisteredProfileProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private RegisteredProfileProperties next;

    ////////////////////////////////////////////////////////////

    private RegisteredProfileProperties(CxClass cc) {
        this.cc = cc;

        // A null cc throws NullPointerException at this first call, before the entry is linked
        // into the list.
        instanceID = cc.getExpectedProperty("InstanceID");
        registeredOrganization = cc.getExpectedProperty("RegisteredOrganization");
        registeredName = cc.getExpectedProperty("RegisteredName");
        registeredVersion = cc.getExpectedProperty("RegisteredVersion");
        advertiseTypes = cc.getExpectedProperty("AdvertiseTypes");

        next = head;
    }

    private RegisteredProfileProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty instanceID;

    public CxProperty registeredOrganization;

    public CxProperty registeredName;

    public CxProperty registeredVersion;

    public CxProperty advertiseTypes;
}
