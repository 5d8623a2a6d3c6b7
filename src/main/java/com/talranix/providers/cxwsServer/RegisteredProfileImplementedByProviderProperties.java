/*
 * Keeps the Antecedent and Dependent handles of a RegisteredProfileImplementedByProvider class per
 * CxClass object, so repeated calls with the same class skip the lookups. The entries form a
 * static singly linked list: newest first, matched by object identity, never pruned.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.cim.RegisteredProfileImplementedByProvider;

/**
 * Per-class cache of the Antecedent and Dependent property handles of a RegisteredProfileImplementedByProvider class.
 */
public class RegisteredProfileImplementedByProviderProperties implements RegisteredProfileImplementedByProvider {
    public static RegisteredProfileImplementedByProviderProperties getProperties(CxClass cc) {
        if (head != null) {
            RegisteredProfileImplementedByProviderProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        // The constructor runs first and sets next to the current head; only then does head move
        // to the new entry.
        return head = new RegisteredProfileImplementedByProviderProperties(cc);
    }

    private static RegisteredProfileImplementedByProviderProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private RegisteredProfileImplementedByProviderProperties next;

    ////////////////////////////////////////////////////////////

    private RegisteredProfileImplementedByProviderProperties(CxClass cc) {
        // Stored so getPropertiesFor can match later calls against this exact object.
        this.cc = cc;

        antecedent = cc.getExpectedProperty("Antecedent");
        dependent = cc.getExpectedProperty("Dependent");

        next = head;
    }

    private RegisteredProfileImplementedByProviderProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty antecedent;

    public CxProperty dependent;
}
