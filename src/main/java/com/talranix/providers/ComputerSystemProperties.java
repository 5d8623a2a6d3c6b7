/*
 * Caches, for each CxClass, the CxProperty handles of a computer-system class, fetched once by
 * property name in the constructor. getProperties walks a static singly linked list from head and
 * compares classes by reference. On a miss it builds a new entry that links to the old head and
 * then becomes the head, so the newest class is found first. Entries are never removed.
 */
package com.talranix.providers;

import com.talranix.cim.ComputerSystem;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Quick cache of ComputerSystem properties, attached and keyed by CxClass.
 */
public class ComputerSystemProperties implements ComputerSystem {
    /**
     * Retrieves (or creates) the ComputerSystemProperties for a specified class.
     * Created entries are kept in a linked list starting at head, and the
     * newest entry becomes the new head.
     */
    public static ComputerSystemProperties getProperties(CxClass cc) {
        // A null head means the list is empty, so the first call skips the search and creates the
        // first entry.
        if (head != null) {
            ComputerSystemProperties p = head.getPropertiesFor(cc);
            if (p != null) {
                return p;
            }
        }
        // The constructor runs before head is reassigned, so it still sees the old head and chains
        // the new entry in front of the existing list.
        return head = new ComputerSystemProperties(cc);
    }
    private static ComputerSystemProperties head = null;

    public CxClass cc;
    /**
     * The following entry in the list, or null for the oldest one.
     */
    private ComputerSystemProperties next;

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
    public CxProperty otherIdentifyingInfo;
    public CxProperty identifyingDescriptions;
    public CxProperty dedicated;
    public CxProperty otherDedicatedDescriptions;
    public CxProperty resetCapability;
    public CxProperty powerManagementCapabilities;

    public CxProperty hostAddress;

   
    /**
     * Each field holds the property that the class returns for the matching CIM property name.
     */
    private ComputerSystemProperties(CxClass cc) {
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
        otherIdentifyingInfo = cc.getExpectedProperty("OtherIdentifyingInfo");
        identifyingDescriptions = cc.getExpectedProperty("IdentifyingDescriptions");
        dedicated = cc.getExpectedProperty("Dedicated");
        otherDedicatedDescriptions = cc.getExpectedProperty("OtherDedicatedDescriptions");
	    resetCapability = cc.getExpectedProperty("ResetCapability");
        powerManagementCapabilities = cc.getExpectedProperty("PowerManagementCapabilities");
        hostAddress = cc.getExpectedProperty("HostAddress");

        // This must read head before getProperties overwrites it, otherwise the entry would point
        // to itself.
        next = head;
    }

    private ComputerSystemProperties getPropertiesFor(CxClass cc) {
        // Matches by reference (==), not equals, and recurses once per entry. For example, in a
        // list C, B, A a lookup for A checks C, then B, then A; a class that is not listed runs
        // off A's null next and returns null.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }

}
