/*
 * Caches, per CxClass, the Job and JobParameters property handles of the AssociatedJobMethodResult
 * association. getProperties searches a static linked list by class identity and, on a miss,
 * pushes a newly built entry onto the front.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.AssociatedJobMethodResult;

public class AssociatedJobMethodResultProperties
    implements AssociatedJobMethodResult
{
    public static AssociatedJobMethodResultProperties getProperties(CxClass cc) {
        if (head != null) {
            AssociatedJobMethodResultProperties props = head.getPropertiesFor(cc);
            if (props != null)
                return props;
        }
        // The constructor links the new entry to the old head before head is reassigned here.
        return (head = new AssociatedJobMethodResultProperties(cc));
    }

    private static AssociatedJobMethodResultProperties head = null;

    /**
     * Identity key for the cache and the class of the instances built with these handles.
     */
    public CxClass cc;
    private AssociatedJobMethodResultProperties next;

    public CxProperty job;
    public CxProperty jobParameters;

    private AssociatedJobMethodResultProperties(CxClass cc) {
        this.cc = cc;
        job = cc.getExpectedProperty("Job");
        jobParameters = cc.getExpectedProperty("JobParameters");
        next = head;
    }

    private AssociatedJobMethodResultProperties getPropertiesFor(CxClass cc) {
        // Matches only the same CxClass object, walking next recursively until the list ends.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
}
