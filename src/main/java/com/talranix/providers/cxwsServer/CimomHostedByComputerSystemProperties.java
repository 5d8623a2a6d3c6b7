/*
 * Holds the Antecedent and Dependent handles of a CimomHostedByComputerSystem class, cached per
 * CxClass object in a static list headed by head. A lookup walks from head comparing cc with ==.
 * On a miss a new entry is built, prepended and returned, so later calls with the same object
 * reuse its handles.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.CimomHostedByComputerSystem;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Per-class cache of the Antecedent and Dependent property handles of a CimomHostedByComputerSystem class.
 */
public class CimomHostedByComputerSystemProperties implements CimomHostedByComputerSystem {
    public static CimomHostedByComputerSystemProperties getProperties(CxClass cc) {
        if (head != null) {
            CimomHostedByComputerSystemProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new CimomHostedByComputerSystemProperties(cc);
    }

    private static CimomHostedByComputerSystemProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private CimomHostedByComputerSystemProperties next;

    ////////////////////////////////////////////////////////////

    private CimomHostedByComputerSystemProperties(CxClass cc) {
        this.cc = cc;

        antecedent = cc.getExpectedProperty("Antecedent");
        dependent = cc.getExpectedProperty("Dependent");

        next = head;
    }

    private CimomHostedByComputerSystemProperties getPropertiesFor(CxClass cc) {
        // Recursive walk with one stack frame per entry visited; it returns null only after the
        // last entry, whose next is null.
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty antecedent;

    public CxProperty dependent;
}
