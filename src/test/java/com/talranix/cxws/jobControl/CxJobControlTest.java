/*
 * Checks the job lifecycle in CxJobControl with LatchJob, whose work blocks until the test
 * releases it. Each test adds a job, polls its numeric state until it reaches the expected value,
 * and checks status, timestamps, failure and listing. The tests expect state 4 with status
 * "Running" while blocked, 7 after a normal end, 10 after a thrown failure and 9 after removal
 * while running. The last test checks that exactly one monitor thread exists and that it is a
 * daemon.
 */
package com.talranix.cxws.jobControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class CxJobControlTest {

    /** A job whose work waits for a latch, then throws the given failure (if any). */
    static class LatchJob extends Job {
        /**
         * Counted down by the test to let run() go on.
         */
        final CountDownLatch release = new CountDownLatch(1);
        final Exception failure;

        LatchJob(Exception failure) {
            super(null, "DoIt", new Object[0]);
            this.failure = failure;
        }

        protected void run() throws Exception {
            release.await();
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Polls every 10 ms, at most 500 times (about five seconds), then asserts so a job that never
     * got there fails showing its actual state.
     */
    static void waitFor(Job job, int state) throws InterruptedException {
        for (int i = 0; i < 500 && job.getState() != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, job.getState());
    }

    /**
     * Waits up to about five seconds for a nonzero completion time without asserting; callers
     * check afterwards.
     */
    static void waitForCompleted(Job job) throws InterruptedException {
        for (int i = 0; i < 500 && job.getTimeCompleted() == 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void jobRunsThroughStatesAndStaysListedWhenDone() throws Exception {
        LatchJob job = new LatchJob(null);
        CxJobControl.addJob(job);
        assertTrue(job.getTimeSubmitted() > 0);
        // The job is still held by the latch, so state 4 must be the running state.
        waitFor(job, 4);
        assertEquals("Running", job.getStatus());
        assertFalse(job.isJobFinished());
        assertSame(job, CxJobControl.getJob(job.getId()));

        job.release.countDown();
        waitFor(job, 7);
        waitForCompleted(job);
        assertTrue(job.isJobFinished());
        assertNull(job.getFailure());
        // A finished job stays in getAllJobs.
        assertTrue(Arrays.asList(CxJobControl.getAllJobs()).contains(job));
    }

    @Test
    public void failingJobEndsInExceptionWithItsFailure() throws Exception {
        Exception boom = new Exception("boom");
        LatchJob job = new LatchJob(boom);
        CxJobControl.addJob(job);
        job.release.countDown();
        waitFor(job, 10);
        assertSame(boom, job.getFailure());
    }

    @Test
    public void removedRunningJobStaysKilled() throws Exception {
        LatchJob job = new LatchJob(null);
        CxJobControl.addJob(job);
        waitFor(job, 4);
        // Removal sets state 9 at once, while run() is still blocked.
        CxJobControl.removePendingJob(job);
        assertEquals(9, job.getState());
        waitForCompleted(job);
        // State 9 must survive the job's end, so completion does not overwrite it.
        assertEquals(9, job.getState());
        assertTrue(job.getTimeRemoved() > 0);
        assertNull(job.getFailure());
    }

    @Test
    public void monitorThreadDoesNotKeepTheJvmAlive() {
        // Calling a static method makes sure CxJobControl is set up before its threads are
        // counted.
        CxJobControl.getAllJobs();
        int monitors = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Monitor threads are recognised by the nested class name MonitorThread.
            if (t.getClass().getName().equals(CxJobControl.class.getName() + "$MonitorThread")) {
                assertTrue(t.isDaemon());
                monitors++;
            }
        }
        assertEquals(1, monitors);
    }
}
