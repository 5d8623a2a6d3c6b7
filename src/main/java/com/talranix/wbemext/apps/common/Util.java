/*
 * Static helpers with no shared state: sortEnumeration drains an enumeration into a Vector and
 * returns it sorted by CIMObjectPath object name, sortVector orders strings in place, and the
 * cursor pair switches a component between the wait cursor and the default one.
 */
package com.talranix.wbemext.apps.common;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMObjectPath;

/**
 * Small helpers shared by the GUI panes: sorting of listings and the busy cursor.
 */
public class Util {

    /**
     * Returns the object paths of an enumeration sorted by object name, ignoring case.
     */
    public static Enumeration sortEnumeration(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements())
            v.addElement(e.nextElement());
        // Every element must be a CIMObjectPath, or the cast throws ClassCastException; paths
        // whose names differ only in case keep their input order because Collections.sort is
        // stable.
        Collections.sort(v, new Comparator() {
            public int compare(Object a, Object b) {
                return ((CIMObjectPath)a).getObjectName().compareToIgnoreCase(
                        ((CIMObjectPath)b).getObjectName());
            }
        });
        return v.elements();
    }

    /**
     * Sorts a vector of strings in place, ignoring case.
     */
    public static void sortVector(Vector v) {
        Collections.sort(v, String.CASE_INSENSITIVE_ORDER);
    }

    public static void setWaitCursor(Component c) {
        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void setDefaultCursor(Component c) {
        c.setCursor(Cursor.getDefaultCursor());
    }
}
