/*
 * Presents CxJobControl jobs as ConcreteJob CIM instances and implements KillJob,
 * RequestStateChange and GetError on them. Each instance is built from one Job while holding that
 * job's monitor. Its InstanceID, Name and Caption are all "CXWS_Cimom:JobId-" followed by the job
 * id, and getJob parses that string back to find the job when a method is invoked. Kill and
 * terminate requests both go to CxJobControl.removePendingJob.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxDatetime;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxOutParameter;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.exceptions.InvalidParameterException;
import com.talranix.cxws.exceptions.Unexpected;
import com.talranix.cxws.jobControl.CxJobControl;

import java.util.Random;

import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;

import net.cxws.cim.dmtf.ConcreteJob;
import net.cxws.cim.dmtf.Job;

public class ConcreteJobProvider
    implements Provider,
               ConcreteJob,
               ConcreteJob.MethodRequestStateChange,
               ConcreteJob.MethodGetError,
               Job.MethodKillJob
{
    private ConcreteJobProperties props;

    public ConcreteJobProvider(CxClass cc) {
        props = ConcreteJobProperties.getProperties(cc);
    }

    public static ConcreteJobProvider forClass(CxClass cc) {
        return (ConcreteJobProvider) cc.getProvider();
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r)
        throws Exception
    {
        com.talranix.cxws.jobControl.Job [] jobs = CxJobControl.getAllJobs();

        for (int ii = 0; ii < jobs.length; ii++) {
            // One instance per job; the condition is not consulted.
            r.test(getInstance(jobs[ii]));
        }
    }

    public CxInstance getInstance(com.talranix.cxws.jobControl.Job job) {
        // One consistent view of the job: its state may change between the reads below.
        synchronized (job) {
            return makeInstance(job);
        }
    }

    private CxInstance makeInstance(com.talranix.cxws.jobControl.Job job) {
        Object [] values = props.cc.getDefaultValues();

        // Example: job id 42 gives "CXWS_Cimom:JobId-42" for all three identifying properties.
        String name = "CXWS_Cimom:JobId-"+job.getId();
        props.instanceID.set(values,name);
        props.name.set(values,name);
        props.caption.set(values,name);

        props.jobState.set(values, new UnsignedInt16(job.getState()));
        
        props.jobStatus.set(values, job.getStatus());
        // OperationalStatus is a one-element array mapped from the job state by
        // getOperationalStatus.
        props.operationalStatus.set(values, new UnsignedInt16[] {getOperationalStatus(job.getState())});
        // Always TRUE, whatever the job.
        props.deleteOnCompletion.set(values, Boolean.TRUE);

        props.timeSubmitted.set(values, CxDatetime.valueOf(job.getTimeSubmitted()));
        
        int jobState = job.getState();
        
        // For a running job, StartTime is set and ElapsedTime is the time from start until now,
        // written as a CIM interval.
        if(jobState == JOB_STATE_RUNNING.intValue()) {
            Random random = new Random();
            
            // ToDo -Return percentComplete as calculated by the provider.
            int progress = 0;

            long startTime = job.getStartTime();
            long curTime = System.currentTimeMillis();
            props.startTime.set(values, CxDatetime.valueOf(startTime));

            props.elapsedTime.set(values, interval(curTime - startTime));
            
            progress += random.nextInt(10);
            props.percentComplete.set(values, new UnsignedInt16(progress));
        }
        
        // A completed job reports 100 percent and error code 0.
        if(jobState == JOB_STATE_COMPLETED.intValue()) {
            props.startTime.set(values, CxDatetime.valueOf(job.getStartTime()));
            props.percentComplete.set(values, new UnsignedInt16(100));
            props.errorCode.set(values, new UnsignedInt16(0));
        }

        // Terminated and killed jobs report their removal time as the last state change.
        if(jobState == JOB_STATE_TERMINATED.intValue() ||
           jobState == JOB_STATE_KILLED.intValue()) {
            props.timeOfLastStateChange.set(values, CxDatetime.valueOf(job.getTimeRemoved()));
        }
        
        if (job.getFailure() != null) {
            // The failure's toString() becomes ErrorDescription, for any state.
            props.errorDescription.set(values, job.getFailure().toString());
        }
        
        return new CxInstance(props.cc, values);
    }

    // A CIM datetime interval, ddddddddhhmmss.mmmmmm:000
    private static String interval(long ms) {
        // Example: 90,061,001 ms gives s = 90061, which is 1 day, 1 hour, 1 minute and 1 second,
        // plus 1 ms written as 001000 microseconds, so "00000001010101.001000:000".
        long s = ms / 1000;
        return String.format("%08d%02d%02d%02d.%06d:000", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60, ms % 1000 * 1000);
    }

    // Gets the CxJobControl job object corresponding to the input CIM Instance
    // for the ConcreteJob object.
    private com.talranix.cxws.jobControl.Job getJob(CxInstance jobInstance) throws Exception {
        String instanceID = (String)props.instanceID.get(jobInstance);
        String instanceIDPrefix = "CXWS_Cimom:JobId-";
        
        // Example: "CXWS_Cimom:JobId-42" yields 42; a non-numeric suffix makes new Integer throw
        // NumberFormatException, and any other prefix gives InvalidParameterException.
        if(instanceID.startsWith(instanceIDPrefix)) {
            int jobId = new Integer(instanceID.substring(instanceIDPrefix.length()));

            // Returns null if the job has expired from CxJobControl or was never known.
            return CxJobControl.getJob(jobId);
        }
        
        throw new InvalidParameterException("Invalid job instance "+jobInstance);
    }

    public UnsignedInt16 getOperationalStatus(int status) {
        UnsignedInt16 jobStatus = new UnsignedInt16(status);

        // Compares by value with equals, so any UnsignedInt16 holding the same number matches;
        // states not listed here map to UNKNOWN.
        if(jobStatus.equals(ConcreteJob.JOB_STATE_NEW)) {
            return ConcreteJob.OPERATIONAL_STATUS_DORMANT;
        } else if(jobStatus.equals(ConcreteJob.JOB_STATE_STARTING) ||
                  jobStatus.equals(ConcreteJob.JOB_STATE_RUNNING)  ||
                  jobStatus.equals(ConcreteJob.JOB_STATE_SUSPENDED)) {
            return ConcreteJob.OPERATIONAL_STATUS_OK;
        } else if(jobStatus.equals(ConcreteJob.JOB_STATE_SHUTTING_DOWN)) {
            return ConcreteJob.OPERATIONAL_STATUS_STOPPING;
        } else if(jobStatus.equals(ConcreteJob.JOB_STATE_COMPLETED)) {
            return ConcreteJob.OPERATIONAL_STATUS_COMPLETED;
        } else if(jobStatus.equals(ConcreteJob.JOB_STATE_TERMINATED)) {
            return ConcreteJob.OPERATIONAL_STATUS_STOPPED;
        } else if(jobStatus.equals(ConcreteJob.JOB_STATE_KILLED)  ||
                  jobStatus.equals(ConcreteJob.JOB_STATE_EXCEPTION)) {
            return ConcreteJob.OPERATIONAL_STATUS_ERROR;
        }

        return ConcreteJob.OPERATIONAL_STATUS_UNKNOWN;
    }


    public UnsignedInt32 KillJob(CxInstance self, Boolean deleteOnKill)
        throws Exception
    {
        com.talranix.cxws.jobControl.Job job = getJob(self);
        // Delegates to CxJobControl, which interrupts a running job or drops a pending one.
        CxJobControl.removePendingJob(job);

        return Job.MethodKillJob.KILL_JOB_SUCCESS;
    }

    public UnsignedInt32 RequestStateChange(CxInstance self, UnsignedInt16 requestedState, String timeoutPeriod)
        throws Exception
    {
        com.talranix.cxws.jobControl.Job job = getJob(self);
        
        // Only kill and terminate are acted on, and both take the same removal path.
        if(ConcreteJob.MethodRequestStateChange.REQUESTED_STATE_KILL.equals(requestedState) ||
           ConcreteJob.MethodRequestStateChange.REQUESTED_STATE_TERMINATE.equals(requestedState)) {
            CxJobControl.removePendingJob(job);
        } else {
            // Any other requested state leaves the job unchanged and answers BUSY.
            return ConcreteJob.MethodRequestStateChange.REQUEST_STATE_CHANGE_BUSY;
        }

        return ConcreteJob.MethodRequestStateChange.REQUEST_STATE_CHANGE_COMPLETED_WITH_NO_ERROR;
    }

    public UnsignedInt32 GetError(CxInstance self,
                                  CxOutParameter error)
        throws Exception
    {
        com.talranix.cxws.jobControl.Job job = getJob(self);

        Throwable failure = job.getFailure();

        if (failure != null) {
            // The error text is the failure's toString().
            error.setValue(failure.toString());
            return ConcreteJob.MethodGetError.GET_ERROR_SUCCESS;
        }

        // A job without a failure makes the call throw rather than return a status code.
        throw new Unexpected("No error for job "+job);
    }
}
