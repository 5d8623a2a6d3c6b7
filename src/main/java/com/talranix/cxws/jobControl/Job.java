/*
 * Tracks one job from creation through execution to removal, recording its CIM JobState and
 * timestamps. A controller calls setSubmitted, then executeJob on a worker thread, and may call
 * setRemoved at any time. State, times and failure are guarded by the job's own monitor, so
 * getters on other threads see consistent values. Ids come from a class-wide counter.
 */
package com.talranix.cxws.jobControl;

import com.talranix.cxws.CxInstance;

import net.cxws.cim.dmtf.ConcreteJob;

/**
 * A piece of work that CxJobControl runs on its own thread, on behalf of a CIM method call (the
 * originator) on an instance (the parent). Subclasses supply the work in run(). State and times
 * are those reported through CIM_ConcreteJob.
 */
public abstract class Job
{
    private static final int NEW = ConcreteJob.JOB_STATE_NEW.intValue();
    private static final int RUNNING = ConcreteJob.JOB_STATE_RUNNING.intValue();
    private static final int COMPLETED = ConcreteJob.JOB_STATE_COMPLETED.intValue();
    private static final int KILLED = ConcreteJob.JOB_STATE_KILLED.intValue();
    private static final int EXCEPTION = ConcreteJob.JOB_STATE_EXCEPTION.intValue();

    /**
     * getStatus indexes this array by the state value, so every state a job can take must be a
     * valid index here.
     */
    private static final String[] STATUS = {
        "", "", "New", "Starting", "Running", "Suspended", "Shutting Down",
        "Completed", "Terminated", "Killed", "Exception"
    };

    /**
     * Shared by all jobs and guarded by the Job.class lock; the first job gets id 1.
     */
    private static int lastId = 0;

    /**
     * Unique per job within this class loader, since the counter only grows.
     */
    private final int id;
    private final CxInstance parent;
    private final String originator;
    private final Object[] parameters;

    /**
     * Starts New and changes only in executeJob and setRemoved, under this job's lock.
     */
    private int state = NEW;
    /**
     * Milliseconds since the epoch; each stays zero until its event happens.
     */
    private long timeSubmitted;
    private long startTime;
    private long timeCompleted;
    private long timeRemoved;
    /**
     * Set only when run() throws while the job is still Running.
     */
    private Throwable failure;

    /**
     * @param parent the instance (or the class's representative) the method was invoked on
     * @param originator the name of the CIM method that started the job
     * @param parameters the method's arguments, one per CxMethod.getParameters() entry; out and
     *        in/out arguments are CxOutParameter objects
     */
    protected Job(CxInstance parent, String originator, Object[] parameters) {
        // The class lock keeps ids unique when jobs are built on several threads at once.
        synchronized (Job.class) {
            id = ++lastId;
        }
        this.parent = parent;
        this.originator = originator;
        this.parameters = parameters;
    }

    /**
     * The work itself. An exception ends the job in the Exception state and is kept as its
     * failure.
     */
    protected abstract void run() throws Exception;

    public synchronized void setSubmitted() {
        timeSubmitted = System.currentTimeMillis();
    }

    /**
     * Runs the job on the calling thread. A job removed before it starts does not run; one removed
     * while running stays Killed whatever run() does.
     */
    public void executeJob() {
        synchronized (this) {
            // Any state other than New skips run() and only stamps the end time: a job Killed by
            // an earlier setRemoved, or a second call.
            if (state != NEW) {
                timeCompleted = System.currentTimeMillis();
                return;
            }
            startTime = System.currentTimeMillis();
            // Running is set inside the lock, before run(), so a concurrent setRemoved sees an
            // unfinished job and can mark it Killed.
            state = RUNNING;
        }
        try {
            // run() is called outside the lock, so getters and setRemoved are not blocked while
            // the work runs.
            run();
            synchronized (this) {
                // Only a still-Running job becomes Completed; a job killed meanwhile stays Killed.
                if (state == RUNNING) {
                    state = COMPLETED;
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                // The exception is kept only if the job was not killed meanwhile.
                if (state == RUNNING) {
                    failure = e;
                    state = EXCEPTION;
                }
            }
        } finally {
            synchronized (this) {
                // The end time is stamped whatever the outcome.
                timeCompleted = System.currentTimeMillis();
            }
        }
    }

    /**
     * Marks the job as killed, unless it has already finished.
     */
    public synchronized void setRemoved() {
        timeRemoved = System.currentTimeMillis();
        // A finished job keeps its final state; only the removal time is recorded.
        if (!isJobFinished()) {
            state = KILLED;
        }
    }

    public int getId() {
        return id;
    }

    /**
     * The CIM JobState value (CIM_ConcreteJob.JobState).
     */
    public synchronized int getState() {
        return state;
    }

    public synchronized String getStatus() {
        return STATUS[state];
    }

    public synchronized boolean isJobFinished() {
        // Every state numerically at or above Completed counts as finished.
        return state >= COMPLETED;
    }

    public synchronized long getTimeSubmitted() {
        return timeSubmitted;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized long getTimeCompleted() {
        return timeCompleted;
    }

    public synchronized long getTimeRemoved() {
        return timeRemoved;
    }

    public synchronized Throwable getFailure() {
        return failure;
    }

    public CxInstance getParent() {
        return parent;
    }

    public String getOriginator() {
        return originator;
    }

    /**
     * Returns the stored array itself, not a copy, so changes through it are shared with the job.
     */
    public Object[] getParameters() {
        return parameters;
    }

    public String toString() {
        return "Job " + id + " (" + originator + ")";
    }
}
