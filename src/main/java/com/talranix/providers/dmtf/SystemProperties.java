/*
 * Caches the Name and CreationClassName handles of a System class per CxClass object, in a static
 * list that grows at the front and is searched with ==. getProperties returns an existing entry,
 * or builds, prepends and returns a new one.
 */
package com.talranix.providers.dmtf;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

/**
 * Per-class cache of the property handles of a System class.
 */
public class SystemProperties implements net.cxws.cim.dmtf.System {
    public static SystemProperties getProperties(CxClass cc) {
        if (head != null) {
            SystemProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new SystemProperties(cc);
    }

    private static SystemProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private SystemProperties next;

    ////////////////////////////////////////////////////////////

    private SystemProperties(CxClass cc) {
        this.cc = cc;

        name = cc.getExpectedProperty("Name");
        creationClassName = cc.getExpectedProperty("CreationClassName");

        // Takes the current head as next; getProperties replaces head with this entry right after.
        next = head;
    }

    private SystemProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty name;

    public CxProperty creationClassName;
}
