/*
 * Caches, for each CxClass, handles to the Caption, Description and ElementName properties.
 * getProperties searches a static list by CxClass identity and, on a miss, prepends a newly built
 * entry.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.ManagedElement;

public class ManagedElementProperties implements ManagedElement
{
    public static ManagedElementProperties getProperties(CxClass cc)
    {
        if (head != null)
        {
            ManagedElementProperties props = head.getPropertiesFor(cc);
            if (props != null) return props;
        }
        // The constructor already linked the new entry to the old head, so assigning here makes it
        // the new front.
        return head = new ManagedElementProperties(cc);
    }
    
    private static ManagedElementProperties head = null;

    private ManagedElementProperties(CxClass cc)
    {
        this.cc = cc;
        caption = cc.getExpectedProperty("Caption");
        description = cc.getExpectedProperty("Description");
        elementName = cc.getExpectedProperty("ElementName");
        this.next = head;
    }
    
    private ManagedElementProperties getPropertiesFor(CxClass cc)
    {
        // Identity comparison with recursion down the list; the result is null when no entry holds
        // this exact CxClass.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
    
    /**
     * The CxClass associated with these properties.
     */
    public CxClass cc;

    /**
     * Singly-linked list of every managedElementProperties created.
     */
    private ManagedElementProperties next;    
    public CxProperty caption;
    public CxProperty description;
    public CxProperty elementName;
}
