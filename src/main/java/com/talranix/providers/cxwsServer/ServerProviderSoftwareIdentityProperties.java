/*
 * Caches, per CxClass, the property handles used to fill in the server's software-identity
 * instance. getProperties searches a static linked list from head, matching classes by reference.
 * On a miss it builds an entry that links to the current head and becomes the new head. The
 * constructor resolves every handle by property name, except healthState and servicePack.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.cim.ServerProviderSoftwareIdentity;

public class ServerProviderSoftwareIdentityProperties
    implements ServerProviderSoftwareIdentity {
    public static ServerProviderSoftwareIdentityProperties getProperties(CxClass cc) {
        // On first use head is null and the search is skipped, so the first class becomes the only
        // entry.
        if (head != null) {
            ServerProviderSoftwareIdentityProperties props =
                head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        // The new entry becomes the head only after its constructor has already linked it to the
        // previous head.
        return head = new ServerProviderSoftwareIdentityProperties(cc);
    }

    private static ServerProviderSoftwareIdentityProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private ServerProviderSoftwareIdentityProperties next;

    ////////////////////////////////////////////////////////////

    private ServerProviderSoftwareIdentityProperties(CxClass cc) {
        this.cc = cc;

        // Each handle is looked up by name once and then shared by every provider that uses this
        // class.
        caption = cc.getExpectedProperty("Caption");
        description = cc.getExpectedProperty("Description");
        elementName = cc.getExpectedProperty("ElementName");
        installDate = cc.getExpectedProperty("InstallDate");
        name = cc.getExpectedProperty("Name");
        operationalStatus = cc.getExpectedProperty("OperationalStatus");
        statusDescriptions = cc.getExpectedProperty("StatusDescriptions");
        status = cc.getExpectedProperty("Status");
        instanceID = cc.getExpectedProperty("InstanceID");
        majorVersion = cc.getExpectedProperty("MajorVersion");
        minorVersion = cc.getExpectedProperty("MinorVersion");
        revisionNumber = cc.getExpectedProperty("RevisionNumber");
        buildNumber = cc.getExpectedProperty("BuildNumber");
        versionString = cc.getExpectedProperty("VersionString");
        targetOperatingSystems = cc.getExpectedProperty("TargetOperatingSystems");
        manufacturer = cc.getExpectedProperty("Manufacturer");
        languages = cc.getExpectedProperty("Languages");
        classifications = cc.getExpectedProperty("Classifications");
        classificationDescriptions = cc.getExpectedProperty("ClassificationDescriptions");
        serialNumber = cc.getExpectedProperty("SerialNumber");
        targetType = cc.getExpectedProperty("TargetType");
        releaseDate = cc.getExpectedProperty("ReleaseDate");
        // Set last, while head still names the previous start of the list, so the new entry sits
        // in front of all existing ones.
        next = head;
    }

    private ServerProviderSoftwareIdentityProperties getPropertiesFor(CxClass cc) {
        // Classes are matched by identity, not by name, so two distinct CxClass objects with the
        // same name get separate entries.
        return (this.cc == cc) ? this
                               : ((next == null) ? null : next.getPropertiesFor(cc));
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

    /**
     * The constructor does not look this handle up, so it and servicePack stay null.
     */
    public CxProperty healthState;

    public CxProperty instanceID;

    public CxProperty majorVersion;

    public CxProperty minorVersion;

    public CxProperty revisionNumber;

    public CxProperty servicePack;

    public CxProperty buildNumber;

    public CxProperty versionString;

    public CxProperty targetOperatingSystems;

    public CxProperty manufacturer;

    public CxProperty languages;

    public CxProperty classifications;

    public CxProperty classificationDescriptions;

    public CxProperty serialNumber;

    public CxProperty targetType;

    public CxProperty releaseDate;
}
