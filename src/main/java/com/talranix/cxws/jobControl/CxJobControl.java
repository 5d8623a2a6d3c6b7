/*
 * Keeps a static registry of submitted jobs, runs each one on its own worker thread, and drops
 * finished jobs after a keep-alive period. addJob marks a job submitted, lists it as pending and
 * starts a WorkerThread for it. When that thread's run ends, normally or by any Throwable,
 * jobFinishedRunning moves the job from the pending list to the completed list and drops the
 * thread. A daemon MonitorThread, started when the class loads, wakes every keepAliveInterval and
 * removes completed jobs older than that interval. The three lists are shared across threads, and
 * each is changed only while holding that list's own monitor.
 */
package com.talranix.cxws.jobControl;

import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.util.ArrayList;
import java.util.Date;

public class CxJobControl
{
    private static TalraNixLogger logger = TalraNixLogger.getLogger(CxJobControl.class.getName());
    /**
     * Threads currently running a job: a thread is added in addJob and removed when its job
     * finishes or when the job is removed while running.
     */
    private static ArrayList workerThreads = new ArrayList();
    private static MonitorThread monitor = null;
    /**
     * Milliseconds, used both as the monitor's sleep period and as how long a completed job stays
     * listed.
     */
    private static long keepAliveInterval;
    /**
     * Jobs that are pending or running, in submission order.
     */
    private static ArrayList jobs;
    /**
     * Jobs whose worker thread has ended; they are kept until the monitor expires them or
     * removeCompletedJob drops them.
     */
    private static ArrayList completedJobs;
    /**
     * Used only to number worker thread names; the WorkerThread constructor increments it.
     */
    private static int workerThreadId;

    static {
        // Long.getLong falls back to 5 * 60 * 1000 = 300000 ms (five minutes) when the system
        // property is unset or does not parse as a long.
        keepAliveInterval = Long.getLong("cxws.jobControl.keepAliveInterval", 
                                         5 * 60 * 1000).longValue();

        jobs = new ArrayList();
        completedJobs = new ArrayList();

        if (monitor == null) {
            // The monitor is a daemon so it never keeps the JVM running once other threads end.
            monitor = new MonitorThread();
            monitor.setDaemon(true);
            monitor.start();
        }
        
        workerThreadId = 0;
    }


    /**
     * Has the server execute a particular job.
     */
    public static void addJob(Job job) {
        job.setSubmitted();
        
        synchronized (jobs) {
            jobs.add(job);
            jobs.notifyAll();
        }

        // Each job gets a new thread rather than a pooled one; the thread is listed before start()
        // so that jobFinishedRunning can find and remove it.
        synchronized (workerThreads) {
            WorkerThread worker = new WorkerThread(job);
            workerThreads.add(worker);
            worker.start();
        }
    }

    private static Job getNextJob() {
        synchronized (jobs) {
            Job job = (Job) jobs.remove(0);
            return job;
        }
    }

    /**
     * Called from each worker's finally block; it is synchronized on the class, the same lock as
     * getAllJobs, so a snapshot never sees a job missing from both lists or present in both while
     * it moves.
     */
    private static synchronized void jobFinishedRunning(WorkerThread thread) {
        // Reads the job before the worker's finally block clears it with setCurrentJob(null);
        // reversing that order would record a null job as completed.
        Job job = thread.getCurrentJob();
        
        synchronized (jobs) {
            jobs.remove(job);
        }
        synchronized (completedJobs) {
            completedJobs.add(job);
        }
        
        synchronized (workerThreads) {
            workerThreads.remove(thread);
        }
    }

    /**
     * Removes a pending or running job
     */
    public static void removePendingJob(Job job) {
        // Holding both locks keeps new jobs from being listed and running jobs from being moved
        // while the search runs.
        synchronized (jobs) {
            synchronized (workerThreads) {
                for (int ii = 0; ii < workerThreads.size(); ii++) {
                    WorkerThread workerThread = (WorkerThread) workerThreads.get(ii);
                    // Identity comparison: only the same Job object matches, not an equal one.
                    if (workerThread.getCurrentJob() == job) {
                        logger.trace1(job+" is running. Inturrupting the job.");
                        job.setRemoved();
                        // interrupt() only sets the flag and wakes blocking calls; the job stops
                        // only if executeJob reacts to interruption.
                        workerThread.interrupt();
                        
                        // When the interrupted thread's run ends, jobFinishedRunning still moves
                        // the job to completedJobs; removing the thread again is then a no-op.
                        workerThreads.remove(workerThread);
                        return;
                    }
                }
            }

            if (jobs.contains(job)) {
                jobs.remove(job);
                job.setRemoved();
            } else {
                logger.warnMessage(job+" is not pending.");
            }
        }
    }

    /**
     * Drops a completed job before the monitor would; a job not in the list is only logged.
     */
    public static void removeCompletedJob(Job job) {
        synchronized (completedJobs) {
            if (completedJobs.contains(job)) {
                completedJobs.remove(job);
            } else {
                logger.warnMessage("Unknown job "+job);
            }
        }
    }

    /**
     * Pending and running jobs come first, then completed ones, in a new array built from a copy
     * of both lists.
     */
    public static synchronized Job [] getAllJobs() {
        ArrayList allJobs = new ArrayList();
        allJobs.addAll(jobs);
        allJobs.addAll(completedJobs);

        return (Job []) allJobs.toArray(new Job [allJobs.size()]);
    }

    /**
     * Linear search by id, first through pending and running jobs, then through completed ones;
     * returns null once a job has expired or been removed.
     */
    public static Job getJob(int jobId) {
        for (int ii = 0; ii < jobs.size(); ii++) {
            Job job = (Job) jobs.get(ii);
            if (job.getId() == jobId) {
                return job;
            }
        }
        for (int ii = 0; ii < completedJobs.size(); ii++) {
            Job job = (Job) completedJobs.get(ii);
            if (job.getId() == jobId) {
                return job;
            }
        }
        return null;
    }

    /**
     * A thread which executes a job.
     */
    private static class WorkerThread extends Thread 
    {
        private Job currentJob = null;
        
        public WorkerThread(Job job) {
            // Names run from "Job Control Worker Thread 0" upward, one number per job ever
            // submitted.
            super("Job Control Worker Thread "+workerThreadId++);
            currentJob = job;
        }

        private synchronized void setCurrentJob(Job job) {
            currentJob = job;
        }

        private synchronized Job getCurrentJob() {
            return currentJob;
        }

        /**
         * Any Throwable from executeJob is logged, and the finally block still reports completion,
         * so a failed job still leaves the pending list.
         */
        public void run() {
            try {
                if (currentJob != null) {
                    currentJob.executeJob();
                }
            } catch (Throwable t) {
                logger.warnMessage("Unexpected exception ", t);
            } finally {
                jobFinishedRunning(this);
                setCurrentJob(null);
            }
        }
    }

    /**
     * A thread which monitors completed jobs and removes them once they have
     * been completed for longer than the keep-alive interval.
     */
    private static class MonitorThread extends Thread 
    {
        public void run() {
            for (;;) {
                try {
                    try {
                        // An interrupt is swallowed, so it only makes the next sweep start early.
                        Thread.sleep(keepAliveInterval);
                    } 
                    catch (InterruptedException e) { 
                    }
                    synchronized (completedJobs) {
                        long currentTime = System.currentTimeMillis();
                        
                        for(int ii = 0; ii < completedJobs.size(); ii++) {
                            Job completedJob = (Job)completedJobs.get(ii);
                            
                            // Example: a job completed at 1,000,000 ms with a 300,000 ms interval
                            // is removed on the first sweep after 1,300,000 ms.
                            if(currentTime > (completedJob.getTimeCompleted() + keepAliveInterval)) {
                                if(logger.isEnabledFor(TalraNixPriority.TRACE1))
                                    logger.trace1("Removing job - "+completedJob.getId()+". Completed at "+
                                                  new Date(completedJob.getTimeCompleted()).toString());
                                // The ii-- makes the element that shifts into the freed slot get
                                // checked on the next iteration instead of being skipped.
                                completedJobs.remove(ii--);
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    // Catching Throwable keeps the endless loop alive, so one failed sweep does
                    // not stop later expiry.
                    logger.warnMessage("Encountered exception in the job control monitor thread.", t);
                }
            }
        }
    }
}
