/*
 * Caches, per CxClass, the handles of the registered-sub-profile properties, looked up by name.
 * getProperties walks a static singly linked list starting at head and compares classes by
 * reference. On a miss it builds a new entry, which links to the old head and then becomes the
 * head, so lookups check the most recently added class first.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.RegisteredSubProfile;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

public class RegisteredSubProfileProperties implements RegisteredSubProfile {
    public static RegisteredSubProfileProperties getProperties(CxClass cc) {
        // Example: after classes A and then B are registered, the list is B then A, so a second
        // request for A makes two comparisons and returns the existing entry.
        if (head != null) {
            RegisteredSubProfileProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        // The constructor reads head before this assignment replaces it, which is what places the
        // new entry in front of the older ones.
        return head = new RegisteredSubProfileProperties(cc);
    }

    private static RegisteredSubProfileProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private RegisteredSubProfileProperties next;

    ////////////////////////////////////////////////////////////

    private RegisteredSubProfileProperties(CxClass cc) {
        this.cc = cc;

        // Each handle is resolved once here and reused by every caller that shares this entry.
        caption = cc.getExpectedProperty("Caption");
        description = cc.getExpectedProperty("Description");
        elementName = cc.getExpectedProperty("ElementName");
        instanceID = cc.getExpectedProperty("InstanceID");
        registeredOrganization = cc.getExpectedProperty("RegisteredOrganization");
        otherRegisteredOrganization = cc.getExpectedProperty("OtherRegisteredOrganization");
        registeredName = cc.getExpectedProperty("RegisteredName");
        registeredVersion = cc.getExpectedProperty("RegisteredVersion");
        advertiseTypes = cc.getExpectedProperty("AdvertiseTypes");
        advertiseTypeDescriptions = cc.getExpectedProperty("AdvertiseTypeDescriptions");

        next = head;
    }

    private RegisteredSubProfileProperties getPropertiesFor(CxClass cc) {
        // Recursive search whose depth grows with the number of cached classes; null means no
        // entry exists for cc.
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty caption;

    public CxProperty description;

    public CxProperty elementName;

    public CxProperty instanceID;

    public CxProperty registeredOrganization;

    public CxProperty otherRegisteredOrganization;

    public CxProperty registeredName;

    public CxProperty registeredVersion;

    public CxProperty advertiseTypes;

    public CxProperty advertiseTypeDescriptions;
}
