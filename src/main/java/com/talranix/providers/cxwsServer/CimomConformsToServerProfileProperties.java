/*
 * Keeps one entry per CxClass object holding its ConformantStandard and ManagedElement handles.
 * The entries live in a static singly linked list that grows at the front and is searched by
 * reference equality. getProperties finds an entry or creates one, and the private constructor
 * fills the handles and chains the old head behind the new entry.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.CimomConformsToServerProfile;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Per-class cache of the ConformantStandard and ManagedElement property handles of a
 * CimomConformsToServerProfile class.
 */
public class CimomConformsToServerProfileProperties implements CimomConformsToServerProfile {
    public static CimomConformsToServerProfileProperties getProperties(CxClass cc) {
        if (head != null) {
            CimomConformsToServerProfileProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new CimomConformsToServerProfileProperties(cc);
    }

    private static CimomConformsToServerProfileProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private CimomConformsToServerProfileProperties next;

    ////////////////////////////////////////////////////////////

    private CimomConformsToServerProfileProperties(CxClass cc) {
        this.cc = cc;

        conformantStandard = cc.getExpectedProperty("ConformantStandard");
        managedElement = cc.getExpectedProperty("ManagedElement");

        // Reads head before getProperties assigns the new entry to it, so the existing list hangs
        // behind this entry.
        next = head;
    }

    private CimomConformsToServerProfileProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty conformantStandard;

    public CxProperty managedElement;
}
