/*
 * Caches the SystemCreationClassName and SystemName handles of an
 * ObjectManagerCommunicationMechanism class, one entry per CxClass object. getProperties searches
 * a static list from head with ==. On a miss the constructor fetches both handles and puts the new
 * entry before the old head.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;
import net.cxws.cim.dmtf.ObjectManagerCommunicationMechanism;

/**
 * Per-class cache of the property handles of an ObjectManagerCommunicationMechanism class.
 */
public class ObjectManagerCommunicationMechanismProperties implements ObjectManagerCommunicationMechanism {
    /**
     * On the first call head is null, so an entry is built and becomes the whole list; a second
     * call with that object finds it at head.
     */
    public static ObjectManagerCommunicationMechanismProperties getProperties(CxClass cc) {
        if (head != null) {
            ObjectManagerCommunicationMechanismProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new ObjectManagerCommunicationMechanismProperties(cc);
    }

    private static ObjectManagerCommunicationMechanismProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private ObjectManagerCommunicationMechanismProperties next;

    ////////////////////////////////////////////////////////////

    private ObjectManagerCommunicationMechanismProperties(CxClass cc) {
        this.cc = cc;

        systemCreationClassName = cc.getExpectedProperty("SystemCreationClassName");
        systemName = cc.getExpectedProperty("SystemName");

        next = head;
    }

    private ObjectManagerCommunicationMechanismProperties getPropertiesFor(CxClass cc) {
        // Returns null only after every entry has been checked; getProperties treats that null as
        // a miss.
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty systemCreationClassName;

    public CxProperty systemName;
}
