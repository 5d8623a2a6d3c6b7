/*
 * Caches, for each CxClass, handles to the six method-result properties. MethodResultProvider uses
 * them to build result instances. getProperties searches a static list by CxClass identity and, on
 * a miss, prepends a new entry whose handles are resolved once in the constructor.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.MethodResult;

public class MethodResultProperties implements MethodResult
{
    public static MethodResultProperties getProperties(CxClass cc)
    {
        if (head != null)
        {
            MethodResultProperties props = head.getPropertiesFor(cc);
            if (props != null) return props;
        }
        // The new entry's next was set to the old head during construction, so no existing entry
        // is lost.
        return head = new MethodResultProperties(cc);
    }
    
    private static MethodResultProperties head = null;

    private MethodResultProperties(CxClass cc)
    {
        this.cc = cc;
        caption = cc.getExpectedProperty("Caption");
        description = cc.getExpectedProperty("Description");
        elementName = cc.getExpectedProperty("ElementName");
        instanceID = cc.getExpectedProperty("InstanceID");
        preCallIndication = cc.getExpectedProperty("PreCallIndication");
        postCallIndication = cc.getExpectedProperty("PostCallIndication");
        // This must read head before getProperties replaces it, which chains the new entry in
        // front of the old ones.
        next = head;
    }
    
    private MethodResultProperties getPropertiesFor(CxClass cc)
    {
        // Returns null only after every entry has been compared by identity and none matched.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
    
    /**
     * The CxClass associated with these properties.
     */
    public CxClass cc;

    /**
     * Singly-linked list of every methodResultProperties created.
     */
    private MethodResultProperties next;    
    public CxProperty caption;
    public CxProperty description;
    public CxProperty elementName;
    public CxProperty instanceID;
    public CxProperty preCallIndication;
    public CxProperty postCallIndication;
}
