/*
 * Caches, for each CxClass, handles to the fourteen indication properties that callers fill in.
 * getProperties is the only way to get an instance. It searches a static singly linked list,
 * comparing CxClass objects by identity. On a miss it builds a new entry, which becomes the head.
 * Callers then use the public CxProperty fields to set slots in an array from
 * cc.getDefaultValues().
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.InstMethodCall;

public class InstMethodCallProperties implements InstMethodCall
{
    public static InstMethodCallProperties getProperties(CxClass cc)
    {
        // An empty list means nothing has been cached yet, so the search is skipped.
        if (head != null)
        {
            InstMethodCallProperties props = head.getPropertiesFor(cc);
            if (props != null) return props;
        }
        // The constructor reads head before this assignment happens, so the new entry links to the
        // old head and is prepended; an existing entry is never replaced.
        return head = new InstMethodCallProperties(cc);
    }
    
    private static InstMethodCallProperties head = null;

    /**
     * Resolves every property handle once here, so later calls reuse them instead of looking each
     * name up per instance.
     */
    private InstMethodCallProperties(CxClass cc)
    {
        this.cc = cc;
        indicationIdentifier = cc.getExpectedProperty("IndicationIdentifier");
        correlatedIndications = cc.getExpectedProperty("CorrelatedIndications");
        indicationTime = cc.getExpectedProperty("IndicationTime");
        perceivedSeverity = cc.getExpectedProperty("PerceivedSeverity");
        otherSeverity = cc.getExpectedProperty("OtherSeverity");
        sourceInstance = cc.getExpectedProperty("SourceInstance");
        sourceInstanceModelPath = cc.getExpectedProperty("SourceInstanceModelPath");
        sourceInstanceHost = cc.getExpectedProperty("SourceInstanceHost");
        methodName = cc.getExpectedProperty("MethodName");
        methodParameters = cc.getExpectedProperty("MethodParameters");
        returnValue = cc.getExpectedProperty("ReturnValue");
        returnValueType = cc.getExpectedProperty("ReturnValueType");
        error = cc.getExpectedProperty("Error");
        preCall = cc.getExpectedProperty("PreCall");
        // This must run while head still holds the previous first entry, because getProperties
        // assigns head only after construction returns.
        this.next = head;
    }
    
    private InstMethodCallProperties getPropertiesFor(CxClass cc)
    {
        // Recursive identity search that returns null once it passes the tail. A different CxClass
        // object describing the same class gets its own entry.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
    
    /**
     * The CxClass associated with these properties.
     */
    public CxClass cc;

    /**
     * Singly-linked list of every instMethodCallProperties created.
     */
    private InstMethodCallProperties next;    
    public CxProperty indicationIdentifier;
    public CxProperty correlatedIndications;
    public CxProperty indicationTime;
    public CxProperty perceivedSeverity;
    public CxProperty otherSeverity;
    public CxProperty sourceInstance;
    public CxProperty sourceInstanceModelPath;
    public CxProperty sourceInstanceHost;
    public CxProperty methodName;
    public CxProperty methodParameters;
    public CxProperty returnValue;
    public CxProperty returnValueType;
    public CxProperty error;
    public CxProperty preCall;
}
