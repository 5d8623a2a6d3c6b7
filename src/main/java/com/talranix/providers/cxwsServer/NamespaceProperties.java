/*
 * Caches seven Namespace property handles, ClassInfo among them, per CxClass object; they are
 * looked up once, when a class object is first seen. Entries sit on a static list from head;
 * getProperties searches it by reference and prepends a new entry on a miss.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;
import net.cxws.cim.dmtf.Namespace;

/**
 * Per-class cache of the property handles of a Namespace class. ClassType is looked up separately,
 * since not every schema has it.
 */
public class NamespaceProperties implements Namespace {
    /**
     * Returns a shared entry: every caller with the same class object sees the same public,
     * non-final fields, so a write to one of them is seen by all later callers.
     */
    public static NamespaceProperties getProperties(CxClass cc) {
        if (head != null) {
            NamespaceProperties props = head.getPropertiesFor(cc);

            if (props != null) {
                return props;
            }
        }

        return head = new NamespaceProperties(cc);
    }

    private static NamespaceProperties head = null;

    ////////////////////////////////////////////////////////////

    public CxClass cc;

    private NamespaceProperties next;

    ////////////////////////////////////////////////////////////

    private NamespaceProperties(CxClass cc) {
        this.cc = cc;

        systemCreationClassName = cc.getExpectedProperty("SystemCreationClassName");
        systemName = cc.getExpectedProperty("SystemName");
        objectManagerCreationClassName = cc.getExpectedProperty("ObjectManagerCreationClassName");
        objectManagerName = cc.getExpectedProperty("ObjectManagerName");
        creationClassName = cc.getExpectedProperty("CreationClassName");
        name = cc.getExpectedProperty("Name");
        classInfo = cc.getExpectedProperty("ClassInfo");

        // Links the list that existed before this call; getProperties then moves head to this
        // entry.
        next = head;
    }

    private NamespaceProperties getPropertiesFor(CxClass cc) {
        return (this.cc == cc) ? this : ((next == null) ? null : next.getPropertiesFor(cc));
    }

    ////////////////////////////////////////////////////////////

    public CxProperty systemCreationClassName;

    public CxProperty systemName;

    public CxProperty objectManagerCreationClassName;

    public CxProperty objectManagerName;

    public CxProperty creationClassName;

    public CxProperty name;

    public CxProperty classInfo;
}
