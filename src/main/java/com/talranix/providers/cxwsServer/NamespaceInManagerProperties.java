/*
 * Holds one entry per CxClass object with the Antecedent and Dependent handles of a
 * NamespaceInManager class, kept in a static linked list. getProperties returns the entry whose cc
 * is the same object, or builds and prepends a new one.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.NamespaceInManager;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Per-class cache of the Antecedent and Dependent property handles of a NamespaceInManager class.
 */
public class NamespaceInManagerProperties implements NamespaceInManager {
    public static NamespaceInManagerProperties getProperties(CxClass cc) {
        if (head != null) {
            NamespaceInManagerProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        // Equal but distinct CxClass objects fail the identity check in getPropertiesFor, so each
        // gets an entry of its own.
        return head = new NamespaceInManagerProperties(cc);
    }

    private static NamespaceInManagerProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private NamespaceInManagerProperties next;

    ////////////////////////////////////////////////////////////

    private NamespaceInManagerProperties(CxClass cc) {
        this.cc = cc;

        // A null cc throws NullPointerException here, so no entry is linked.
        antecedent = cc.getExpectedProperty("Antecedent");
        dependent = cc.getExpectedProperty("Dependent");

        next = head;
    }

    private NamespaceInManagerProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty antecedent;

    public CxProperty dependent;
}
