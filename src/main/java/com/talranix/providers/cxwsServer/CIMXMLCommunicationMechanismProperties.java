package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;
import net.cxws.cim.dmtf.CIMXMLCommunicationMechanism;

/**
 * Per-class cache of the property handles of a CIMXMLCommunicationMechanism class.
 */
public class CIMXMLCommunicationMechanismProperties implements CIMXMLCommunicationMechanism {
    public static CIMXMLCommunicationMechanismProperties getProperties(CxClass cc) {
        if (head != null) {
            CIMXMLCommunicationMechanismProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new CIMXMLCommunicationMechanismProperties(cc);
    }

    private static CIMXMLCommunicationMechanismProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private CIMXMLCommunicationMechanismProperties next;

    ////////////////////////////////////////////////////////////

    private CIMXMLCommunicationMechanismProperties(CxClass cc) {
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
        systemCreationClassName = cc.getExpectedProperty("SystemCreationClassName");
        systemName = cc.getExpectedProperty("SystemName");
        creationClassName = cc.getExpectedProperty("CreationClassName");
        communicationMechanism = cc.getExpectedProperty("CommunicationMechanism");
        otherCommunicationMechanismDescription = cc.getExpectedProperty("OtherCommunicationMechanismDescription");
        functionalProfilesSupported = cc.getExpectedProperty("FunctionalProfilesSupported");
        functionalProfileDescriptions = cc.getExpectedProperty("FunctionalProfileDescriptions");
        multipleOperationsSupported = cc.getExpectedProperty("MultipleOperationsSupported");
        authenticationMechanismsSupported = cc.getExpectedProperty("AuthenticationMechanismsSupported");
        authenticationMechanismDescriptions = cc.getExpectedProperty("AuthenticationMechanismDescriptions");
        version = cc.getExpectedProperty("Version");
        cimxmlProtocolVersion = cc.getExpectedProperty("CIMXMLProtocolVersion");
        cimValidated = cc.getExpectedProperty("CIMValidated");

        next = head;
    }

    private CIMXMLCommunicationMechanismProperties getPropertiesFor(CxClass cc) {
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

    public CxProperty systemCreationClassName;

    public CxProperty systemName;

    public CxProperty creationClassName;

    public CxProperty communicationMechanism;

    public CxProperty otherCommunicationMechanismDescription;

    public CxProperty functionalProfilesSupported;

    public CxProperty functionalProfileDescriptions;

    public CxProperty multipleOperationsSupported;

    public CxProperty authenticationMechanismsSupported;

    public CxProperty authenticationMechanismDescriptions;

    public CxProperty version;

    public CxProperty cimxmlProtocolVersion;

    public CxProperty cimValidated;
}
