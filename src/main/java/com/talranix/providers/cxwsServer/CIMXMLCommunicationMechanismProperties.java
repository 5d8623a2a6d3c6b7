/*
 * Caches the property handles of a CIMXMLCommunicationMechanism class, one entry per CxClass
 * object, so each of the fourteen names is looked up once per class. getProperties walks a static
 * singly linked list that starts at head. On a miss, the constructor fetches every handle and the
 * new entry is linked in front. Entries are matched by object identity and are never removed.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;
import net.cxws.cim.dmtf.CIMXMLCommunicationMechanism;

/**
 * Per-class cache of the property handles of a CIMXMLCommunicationMechanism class.
 */
public class CIMXMLCommunicationMechanismProperties implements CIMXMLCommunicationMechanism {
    /**
     * Returns the cached entry for cc or builds a new one; while the list is empty (head is null)
     * it goes straight to construction. Two distinct CxClass objects describing the same class get
     * two separate entries.
     */
    public static CIMXMLCommunicationMechanismProperties getProperties(CxClass cc) {
        if (head != null) {
            CIMXMLCommunicationMechanismProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        // The right side runs first, so the constructor still sees the old head and links it as
        // next before head moves to the new entry.
        return head = new CIMXMLCommunicationMechanismProperties(cc);
    }

    private static CIMXMLCommunicationMechanismProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private CIMXMLCommunicationMechanismProperties next;

    ////////////////////////////////////////////////////////////

    private CIMXMLCommunicationMechanismProperties(CxClass cc) {
        this.cc = cc;

        // A null cc throws NullPointerException here, before the entry is linked, so the list is
        // left unchanged.
        elementName = cc.getExpectedProperty("ElementName");
        name = cc.getExpectedProperty("Name");
        operationalStatus = cc.getExpectedProperty("OperationalStatus");
        statusDescriptions = cc.getExpectedProperty("StatusDescriptions");
        systemCreationClassName = cc.getExpectedProperty("SystemCreationClassName");
        systemName = cc.getExpectedProperty("SystemName");
        creationClassName = cc.getExpectedProperty("CreationClassName");
        communicationMechanism = cc.getExpectedProperty("CommunicationMechanism");
        functionalProfilesSupported = cc.getExpectedProperty("FunctionalProfilesSupported");
        multipleOperationsSupported = cc.getExpectedProperty("MultipleOperationsSupported");
        authenticationMechanismsSupported = cc.getExpectedProperty("AuthenticationMechanismsSupported");
        version = cc.getExpectedProperty("Version");
        cimxmlProtocolVersion = cc.getExpectedProperty("CIMXMLProtocolVersion");
        cimValidated = cc.getExpectedProperty("CIMValidated");

        next = head;
    }

    private CIMXMLCommunicationMechanismProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty elementName;

    public CxProperty name;

    public CxProperty operationalStatus;

    public CxProperty statusDescriptions;

    public CxProperty systemCreationClassName;

    public CxProperty systemName;

    public CxProperty creationClassName;

    public CxProperty communicationMechanism;

    public CxProperty functionalProfilesSupported;

    public CxProperty multipleOperationsSupported;

    public CxProperty authenticationMechanismsSupported;

    public CxProperty version;

    public CxProperty cimxmlProtocolVersion;

    public CxProperty cimValidated;
}
