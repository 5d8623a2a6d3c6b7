/*
 * Caches, per CxClass, handles to every ConcreteJob property that the job provider reads or
 * writes. All handles are fetched once in the constructor with getExpectedProperty, and the
 * resulting entry is kept in a static singly linked list keyed by class identity. getProperties
 * returns an existing entry or builds a new one and pushes it on the front. Callers then set
 * values through these handles into arrays taken from the class defaults, so this entry must
 * belong to the same class whose defaults are used.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.ConcreteJob;

public class ConcreteJobProperties
    implements ConcreteJob
{
    public static ConcreteJobProperties getProperties(CxClass cc) {
        if (head != null) {
            ConcreteJobProperties props = head.getPropertiesFor(cc);
            if (props != null)
                return props;
        }
        // The new entry's constructor has already linked to the old head, so the assignment
        // prepends it without losing earlier entries.
        return (head = new ConcreteJobProperties(cc));
    }

    private static ConcreteJobProperties head = null;

    /**
     * Identity key for the cache; ConcreteJobProvider builds instances of this class.
     */
    public CxClass cc;
    /**
     * Next older entry; null marks the end of the list.
     */
    private ConcreteJobProperties next;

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
    /**
     * ConcreteJobProvider writes "CXWS_Cimom:JobId-" plus the job id here and parses it back to
     * find the job for method calls.
     */
    public CxProperty instanceID;
    /**
     * Holds the numeric job state, from which the provider also derives OperationalStatus.
     */
    public CxProperty jobState;
    public CxProperty timeOfLastStateChange;
    /**
     * Among the properties the shown provider never sets, so instances keep the class default
     * here.
     */
    public CxProperty timeBeforeRemoval;

    private ConcreteJobProperties(CxClass cc) {
        // Each property must exist in the class; the names match the ConcreteJob schema properties
        // one to one.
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
        instanceID = cc.getExpectedProperty("InstanceID");
        jobState = cc.getExpectedProperty("JobState");
        timeOfLastStateChange = cc.getExpectedProperty("TimeOfLastStateChange");
        timeBeforeRemoval = cc.getExpectedProperty("TimeBeforeRemoval");

        // Links to the current head; getProperties then makes this entry the new head.
        next = head;
    }

    private ConcreteJobProperties getPropertiesFor(CxClass cc) {
        // Recursive search by reference equality, ending with null after the last entry.
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
}
