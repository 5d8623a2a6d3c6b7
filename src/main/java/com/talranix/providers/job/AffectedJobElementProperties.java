/*
 * Caches, per CxClass, the property handles of the AffectedJobElement association so that each
 * class's properties are looked up only once. getProperties walks a static singly linked list from
 * head, comparing classes by reference. On a miss it builds a new entry and pushes it on the front
 * of the list.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.AffectedJobElement;

public class AffectedJobElementProperties
    implements AffectedJobElement
{
    public static AffectedJobElementProperties getProperties(CxClass cc) {
        if (head != null) {
            AffectedJobElementProperties props = head.getPropertiesFor(cc);
            if (props != null)
                return props;
        }
        // The constructor reads head before this assignment replaces it, so the new entry links to
        // the previous list.
        return (head = new AffectedJobElementProperties(cc));
    }

    private static AffectedJobElementProperties head = null;

    /**
     * Identity key for the cache and the class whose instances are built with these handles.
     */
    public CxClass cc;
    private AffectedJobElementProperties next;

    public CxProperty affectedElement;
    public CxProperty affectingElement;
    public CxProperty elementEffects;
    public CxProperty otherElementEffectsDescriptions;

    private AffectedJobElementProperties(CxClass cc) {
        this.cc = cc;
        affectedElement = cc.getExpectedProperty("AffectedElement");
        affectingElement = cc.getExpectedProperty("AffectingElement");
        elementEffects = cc.getExpectedProperty("ElementEffects");
        otherElementEffectsDescriptions = cc.getExpectedProperty("OtherElementEffectsDescriptions");
        next = head;
    }

    private AffectedJobElementProperties getPropertiesFor(CxClass cc) {
        // Recursive walk down next; a class is found only if it is the same object, not an equal
        // one.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
}
