/*
 * Caches the Antecedent and Dependent handles of a CommMechanismForSystem class for each CxClass
 * object it is given. Entries form a static singly linked list from head, searched with == and
 * extended at the front when a class object is new.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.CommMechanismForSystem;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Per-class cache of the Antecedent and Dependent property handles of a CommMechanismForSystem class.
 */
public class CommMechanismForSystemProperties implements CommMechanismForSystem {
    public static CommMechanismForSystemProperties getProperties(CxClass cc) {
        if (head != null) {
            CommMechanismForSystemProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new CommMechanismForSystemProperties(cc);
    }

    private static CommMechanismForSystemProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private CommMechanismForSystemProperties next;

    ////////////////////////////////////////////////////////////

    private CommMechanismForSystemProperties(CxClass cc) {
        this.cc = cc;

        antecedent = cc.getExpectedProperty("Antecedent");
        dependent = cc.getExpectedProperty("Dependent");

        next = head;
    }

    private CommMechanismForSystemProperties getPropertiesFor(CxClass cc) {
        // Example: with entries for B then A (B newest), a lookup of A checks B, follows next to A
        // and returns it; a lookup of C reaches A's null next and yields null.
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty antecedent;

    public CxProperty dependent;
}
