/*
 * Caches, per CxClass, the Antecedent and Dependent reference-property handles of the
 * sub-profile-requires-profile association. Entries form a static linked list that is searched
 * from head by class identity. A miss creates an entry that links to the old head and becomes the
 * new head.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.SubProfileRequiresProfile;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

public class SubProfileRequiresProfileProperties implements SubProfileRequiresProfile {
    public static SubProfileRequiresProfileProperties getProperties(CxClass cc) {
        if (head != null) {
            SubProfileRequiresProfileProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new SubProfileRequiresProfileProperties(cc);
    }

    private static SubProfileRequiresProfileProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private SubProfileRequiresProfileProperties next;

    ////////////////////////////////////////////////////////////

    private SubProfileRequiresProfileProperties(CxClass cc) {
        this.cc = cc;

        antecedent = cc.getExpectedProperty("Antecedent");
        dependent = cc.getExpectedProperty("Dependent");
        // Reads head before getProperties reassigns it, so the new entry points at the previous
        // start of the list.
        next = head;
    }

    private SubProfileRequiresProfileProperties getPropertiesFor(CxClass cc) {
        // Returns null when the list ends without a matching class, which tells getProperties to
        // create an entry.
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty antecedent;

    public CxProperty dependent;
}
