/*
 * Caches the fourteen property handles of a Cimom class per CxClass object, so each name is
 * resolved once for that class. getProperties searches a static linked list from head by object
 * identity. On a miss it constructs an entry that fetches every handle and is placed at the front.
 * Entries are never removed.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.Cimom;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Per-class cache of the property handles of a Cimom class (CIM_ObjectManager plus Version).
 */
public class CimomProperties implements Cimom {
    /**
     * While head is null the search is skipped; otherwise a hit returns the existing entry, which
     * all callers share.
     */
    public static CimomProperties getProperties(CxClass cc) {
        if (head != null) {
            CimomProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new CimomProperties(cc);
    }

    private static CimomProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private CimomProperties next;

    ////////////////////////////////////////////////////////////

    private CimomProperties(CxClass cc) {
        // getPropertiesFor matches on this field, so reassigning the public cc would make later
        // lookups find these handles under a different class object.
        this.cc = cc;

        description = cc.getExpectedProperty("Description");
        elementName = cc.getExpectedProperty("ElementName");
        name = cc.getExpectedProperty("Name");
        operationalStatus = cc.getExpectedProperty("OperationalStatus");
        enabledState = cc.getExpectedProperty("EnabledState");
        requestedState = cc.getExpectedProperty("RequestedState");
        enabledDefault = cc.getExpectedProperty("EnabledDefault");
        systemCreationClassName = cc.getExpectedProperty("SystemCreationClassName");
        systemName = cc.getExpectedProperty("SystemName");
        creationClassName = cc.getExpectedProperty("CreationClassName");
        startMode = cc.getExpectedProperty("StartMode");
        started = cc.getExpectedProperty("Started");
        gatherStatisticalData = cc.getExpectedProperty("GatherStatisticalData");
        version = cc.getExpectedProperty("Version");

        // Chains the previous head behind this entry; getProperties then makes this entry the
        // head.
        next = head;
    }

    private CimomProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty description;

    public CxProperty elementName;

    public CxProperty name;

    public CxProperty operationalStatus;

    public CxProperty enabledState;

    public CxProperty requestedState;

    public CxProperty enabledDefault;

    public CxProperty systemCreationClassName;

    public CxProperty systemName;

    public CxProperty creationClassName;

    public CxProperty startMode;

    public CxProperty started;

    public CxProperty gatherStatisticalData;

    public CxProperty version;
}
