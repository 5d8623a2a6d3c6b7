/*
 * Caches the Antecedent and Dependent handles of a CommMechanismForManager class, one entry per
 * CxClass object, on a static list that only grows at its front. A call to getProperties with an
 * object already seen returns that entry. With a new object it fetches both handles, links the
 * entry and returns it.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.CommMechanismForManager;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Per-class cache of the Antecedent and Dependent property handles of a CommMechanismForManager class.
 */
public class CommMechanismForManagerProperties implements CommMechanismForManager {
    public static CommMechanismForManagerProperties getProperties(CxClass cc) {
        if (head != null) {
            CommMechanismForManagerProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        // Assigning the new entry to head only after its constructor has copied the old head keeps
        // every earlier entry reachable.
        return head = new CommMechanismForManagerProperties(cc);
    }

    private static CommMechanismForManagerProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private CommMechanismForManagerProperties next;

    ////////////////////////////////////////////////////////////

    private CommMechanismForManagerProperties(CxClass cc) {
        this.cc = cc;

        antecedent = cc.getExpectedProperty("Antecedent");
        dependent = cc.getExpectedProperty("Dependent");

        next = head;
    }

    private CommMechanismForManagerProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty antecedent;

    public CxProperty dependent;
}
