package com.talranix.providers.dmtf;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Per-class cache of the property handles of a System class.
 */
public class SystemProperties implements net.cxws.cim.dmtf.System {
    public static SystemProperties getProperties(CxClass cc) {
        if (head != null) {
            SystemProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new SystemProperties(cc);
    }

    private static SystemProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private SystemProperties next;

    ////////////////////////////////////////////////////////////

    private SystemProperties(CxClass cc) {
        this.cc = cc;

        caption = cc.getExpectedProperty("Caption");
        description = cc.getExpectedProperty("Description");
        elementName = cc.getExpectedProperty("ElementName");
        installDate = cc.getExpectedProperty("InstallDate");
        name = cc.getExpectedProperty("Name");
        operationalStatus = cc.getExpectedProperty("OperationalStatus");
        statusDescriptions = cc.getExpectedProperty("StatusDescriptions");
        status = cc.getExpectedProperty("Status");
        enabledState = cc.getExpectedProperty("EnabledState");
        otherEnabledState = cc.getExpectedProperty("OtherEnabledState");
        requestedState = cc.getExpectedProperty("RequestedState");
        enabledDefault = cc.getExpectedProperty("EnabledDefault");
        timeOfLastStateChange = cc.getExpectedProperty("TimeOfLastStateChange");
        creationClassName = cc.getExpectedProperty("CreationClassName");
        nameFormat = cc.getExpectedProperty("NameFormat");
        primaryOwnerName = cc.getExpectedProperty("PrimaryOwnerName");
        primaryOwnerContact = cc.getExpectedProperty("PrimaryOwnerContact");
        roles = cc.getExpectedProperty("Roles");

        next = head;
    }

    private SystemProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty caption;

    public CxProperty description;

    public CxProperty elementName;

    public CxProperty installDate;

    public CxProperty name;

    public CxProperty operationalStatus;

    public CxProperty statusDescriptions;

    public CxProperty status;

    public CxProperty enabledState;

    public CxProperty otherEnabledState;

    public CxProperty requestedState;

    public CxProperty enabledDefault;

    public CxProperty timeOfLastStateChange;

    public CxProperty creationClassName;

    public CxProperty nameFormat;

    public CxProperty primaryOwnerName;

    public CxProperty primaryOwnerContact;

    public CxProperty roles;
}
