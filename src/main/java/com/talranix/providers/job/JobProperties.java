/*
 * Caches, for each CxClass, handles to the thirty job properties. Callers use them to fill value
 * arrays for job instances. getProperties first searches a static linked list by CxClass identity.
 * If no entry matches, it creates one, resolving every handle in the constructor, and pushes it on
 * the front of the list. For example, asking for class A and then class B leaves the list as B
 * then A. A later request for A walks past B, finds A and returns the existing entry without
 * resolving anything again.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.Job;

public class JobProperties implements Job
{
    public static JobProperties getProperties(CxClass cc)
    {
        // Before the first call head is null and there is nothing to search.
        if (head != null)
        {
            JobProperties props = head.getPropertiesFor(cc);
            if (props != null) return props;
        }
        // The assignment happens after the constructor has captured the old head as next, so
        // earlier entries stay reachable behind the new one.
        return head = new JobProperties(cc);
    }
    
    /**
     * The most recently created entry, shared by every caller of getProperties; it starts as null
     * and only grows.
     */
    private static JobProperties head = null;

    /**
     * Private, so every instance comes through getProperties and is linked into the list exactly
     * once.
     */
    private JobProperties(CxClass cc)
    {
        this.cc = cc;
        caption = cc.getExpectedProperty("Caption");
        description = cc.getExpectedProperty("Description");
        elementName = cc.getExpectedProperty("ElementName");
        installDate = cc.getExpectedProperty("InstallDate");
        name = cc.getExpectedProperty("Name");
        operationalStatus = cc.getExpectedProperty("OperationalStatus");
        statusDescriptions = cc.getExpectedProperty("StatusDescriptions");
        status = cc.getExpectedProperty("Status");
        healthState = cc.getExpectedProperty("HealthState");
        jobStatus = cc.getExpectedProperty("JobStatus");
        timeSubmitted = cc.getExpectedProperty("TimeSubmitted");
        scheduledStartTime = cc.getExpectedProperty("ScheduledStartTime");
        startTime = cc.getExpectedProperty("StartTime");
        elapsedTime = cc.getExpectedProperty("ElapsedTime");
        jobRunTimes = cc.getExpectedProperty("JobRunTimes");
        runMonth = cc.getExpectedProperty("RunMonth");
        runDay = cc.getExpectedProperty("RunDay");
        runDayOfWeek = cc.getExpectedProperty("RunDayOfWeek");
        runStartInterval = cc.getExpectedProperty("RunStartInterval");
        localOrUtcTime = cc.getExpectedProperty("LocalOrUtcTime");
        untilTime = cc.getExpectedProperty("UntilTime");
        notify = cc.getExpectedProperty("Notify");
        owner = cc.getExpectedProperty("Owner");
        priority = cc.getExpectedProperty("Priority");
        percentComplete = cc.getExpectedProperty("PercentComplete");
        deleteOnCompletion = cc.getExpectedProperty("DeleteOnCompletion");
        errorCode = cc.getExpectedProperty("ErrorCode");
        errorDescription = cc.getExpectedProperty("ErrorDescription");
        recoveryAction = cc.getExpectedProperty("RecoveryAction");
        otherRecoveryAction = cc.getExpectedProperty("OtherRecoveryAction");
        // This reads head before getProperties overwrites it, which is what chains the entries
        // together.
        this.next = head;
    }
    
    private JobProperties getPropertiesFor(CxClass cc)
    {
        // Uses == rather than equals, so a match needs the very same CxClass object. The search
        // recurses one frame per entry and returns null past the tail.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
    
    /**
     * The CxClass associated with these properties.
     */
    public CxClass cc;

    /**
     * Singly-linked list of every jobProperties created.
     */
    private JobProperties next;    
    public CxProperty caption;
    public CxProperty description;
    public CxProperty elementName;
    public CxProperty installDate;
    public CxProperty name;
    public CxProperty operationalStatus;
    public CxProperty statusDescriptions;
    public CxProperty status;
    public CxProperty healthState;
    public CxProperty jobStatus;
    public CxProperty timeSubmitted;
    public CxProperty scheduledStartTime;
    public CxProperty startTime;
    public CxProperty elapsedTime;
    public CxProperty jobRunTimes;
    public CxProperty runMonth;
    public CxProperty runDay;
    public CxProperty runDayOfWeek;
    public CxProperty runStartInterval;
    public CxProperty localOrUtcTime;
    public CxProperty untilTime;
    public CxProperty notify;
    public CxProperty owner;
    public CxProperty priority;
    public CxProperty percentComplete;
    public CxProperty deleteOnCompletion;
    public CxProperty errorCode;
    public CxProperty errorDescription;
    public CxProperty recoveryAction;
    public CxProperty otherRecoveryAction;
}
