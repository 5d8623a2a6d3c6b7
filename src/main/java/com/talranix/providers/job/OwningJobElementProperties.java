/*
 * Caches, for each CxClass, handles to the OwningElement and OwnedElement reference properties.
 * getProperties searches a static list by CxClass identity and, on a miss, builds an entry and
 * makes it the head.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.OwningJobElement;

public class OwningJobElementProperties implements OwningJobElement
{
    public static OwningJobElementProperties getProperties(CxClass cc)
    {
        if (head != null)
        {
            OwningJobElementProperties props = head.getPropertiesFor(cc);
            if (props != null) return props;
        }
        // The constructor captured the old head as next, so this assignment prepends the new
        // entry.
        return head = new OwningJobElementProperties(cc);
    }
    
    private static OwningJobElementProperties head = null;

    private OwningJobElementProperties(CxClass cc)
    {
        this.cc = cc;
        owningElement = cc.getExpectedProperty("OwningElement");
        ownedElement = cc.getExpectedProperty("OwnedElement");
        this.next = head;
    }
    
    private OwningJobElementProperties getPropertiesFor(CxClass cc)
    {
        // Matches only the same CxClass object; the result is null once the search passes the last
        // entry.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
    
    /**
     * The CxClass associated with these properties.
     */
    public CxClass cc;

    /**
     * Singly-linked list of every owningJobElementProperties created.
     */
    private OwningJobElementProperties next;    
    public CxProperty owningElement;
    public CxProperty ownedElement;
}
