/*
 * Coordinates threads through one monitor. acquireSharedLock and acquireExclusiveLock wait on this
 * object in 5 second slices until their conditions hold, and release() wakes every waiter with
 * notifyAll. Shared locks are counted per thread in sharedLockHolders. The exclusive lock is a
 * single holder plus a trace of where it was taken. waitingWriters makes lock-free readers yield
 * to queued writers, and optional timeouts from system properties end a wait with a
 * RuntimeException.
 */
package com.talranix.elementManager;

import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Re-entrant reader/writer lock keyed by thread. Many threads may hold shared locks, and one
 * thread may hold the exclusive lock. All state is guarded by this object's monitor, and each
 * acquire needs a matching release() from the same thread.
 */
public class SharedExclusiveLock
{
    private TalraNixLogger logger;

    private static final String EXCLUSIVE_LOCK_TIMEOUT_PROPERTY  = "exclusiveLockTimeout";
    private static final String SHARED_LOCK_TIMEOUT_PROPERTY     = "sharedLockTimeout";
    private static final String EXCLUSIVE_LOCK_TIMEOUT_MESSAGE   = "Timed out while waiting to acquire an exclusive lock";
    private static final String SHARED_LOCK_TIMEOUT_MESSAGE      = "Timed out while waiting to acquire a shared lock";

    /**
     * A thread stays a key only while its count is at least 1, so containsKey means "holds a
     * shared lock".
     */
    private Map sharedLockHolders = new HashMap(); // map: Thread -> Integer
    private Thread exclusiveLockHolder;
    /**
     * Created when the exclusive lock is taken, so its stack shows where the holder acquired it;
     * it is logged when another thread times out.
     */
    private Exception exclusiveLockHolderTrace;
    /**
     * While nonzero, threads holding no lock cannot take a shared one, so new readers cannot
     * starve a waiting writer.
     */
    private int waitingWriters;

    public SharedExclusiveLock(String categorySuffix) {
	String category = "com.talranix.elementManager.SharedExclusiveLock." + categorySuffix;
	logger = TalraNixLogger.getLogger(category);

	debug("constructed", TalraNixPriority.TRACE2);
    }

    /** 
     * Wait until no other thread holds the exclusive lock and no
     * writer is waiting, unless this thread already holds a shared
     * or the exclusive lock, then acquire a shared lock.
     *
     * @return The number of locks held by this Thread
     */
    synchronized public int acquireSharedLock() {
	debug("acquireSharedLock", TalraNixPriority.TRACE2);

	long startTime = System.currentTimeMillis();
	
	Thread currentThread = Thread.currentThread();

	{	// can increment if this thread already has a shared lock
	    // A re-entrant shared request never waits, even with writers queued. Otherwise a reader
	    // would wait on a writer that is waiting on that same reader.
	    if (sharedLockHolders.containsKey(currentThread)) {
		int lockMultiplicity = ((Integer)sharedLockHolders.get(currentThread)).intValue();
		sharedLockHolders.put(currentThread, new Integer(++lockMultiplicity));
		// The exclusive lock counts as one, e.g. two shared locks plus the exclusive returns 3.
		return lockMultiplicity + (currentThread == exclusiveLockHolder ? 1 : 0);
	    }
	}

	// The exclusive holder skips the wait even while writers are queued, so it can also take
	// shared locks without deadlocking on itself.
	if (currentThread != exclusiveLockHolder) {
	    while (exclusiveLockHolder != null || waitingWriters != 0) {
		// The 5 second wait lets the timeout below be checked even without a notify. Interrupts
		// are ignored and the condition is checked again.
		try {
		    trace3("blocking...");
                            // note, each thread that attempts a shared
                            // lock will be rescheduled every 5
                            // seconds.
		    wait(5000); // wake up thread after 5 secs
		}
		catch (InterruptedException e) { }

		// Without the property there is no timeout. With it, the millisecond limit can be overshot
		// by up to one 5 second wait.
		if (hasTimedOut(startTime, SHARED_LOCK_TIMEOUT_PROPERTY)) {
		    String message = SHARED_LOCK_TIMEOUT_MESSAGE + "; " + getLogDetail();
		    logger.debug(message);

		    if (exclusiveLockHolderTrace != null) {
			logger.debug(exclusiveLockHolderTrace);
		    }

		    throw new RuntimeException(message);
		}
	    }
	}

	Integer count = (Integer)sharedLockHolders.get(currentThread);
	int lockMultiplicity = (count == null ? 0 : count.intValue());
	// The exclusive holder is not yet a key on its first shared acquire, so its count starts at 1
	// and this returns 2.
	sharedLockHolders.put(currentThread, new Integer(++lockMultiplicity));

	return lockMultiplicity + (currentThread == exclusiveLockHolder ? 1 : 0);
    }

    /** Block until no other thread holds a lock and
     * then acquire an exclusive lock  */
    synchronized public int acquireExclusiveLock() {
	debug("acquireExclusiveLock", TalraNixPriority.TRACE2);

	long startTime = System.currentTimeMillis();

	// Counted before waiting so readers hold off at once; the finally undoes it on success and on
	// timeout.
	++waitingWriters;

	Thread currentThread;
	try {
	    currentThread = Thread.currentThread();

	    // Proceeds when nobody holds the exclusive lock and the only shared holder, if any, is
	    // this thread, so a sole reader can upgrade. Two readers that both request it wait on each
	    // other until timeout.
	    while ((exclusiveLockHolder != null && exclusiveLockHolder != currentThread)
		   || sharedLockHolders.size() > 1 
		   || (sharedLockHolders.size() == 1 && !sharedLockHolders.containsKey(currentThread))) {
		try {
		    trace3("blocking...");
		    wait(5000); // wake up thread after 5 secs 
		}
		catch (InterruptedException e) {}

		if (hasTimedOut(startTime, EXCLUSIVE_LOCK_TIMEOUT_PROPERTY)) {
		    String message = EXCLUSIVE_LOCK_TIMEOUT_MESSAGE + "; " + getLogDetail();
		    logger.debug(message);

		    if (exclusiveLockHolderTrace != null) {
			logger.debug(exclusiveLockHolderTrace);
		    }

		    throw new RuntimeException(message);
		}
	    }
	}
	finally {--waitingWriters;}
	// A holder that acquires again only replaces the trace; the exclusive lock itself is not
	// counted.
	exclusiveLockHolder = Thread.currentThread();
	exclusiveLockHolderTrace = new Exception("Stack Trace for " + exclusiveLockHolder.getName());

	Integer count = (Integer)sharedLockHolders.get(currentThread);
	int lockMultiplicity = (count == null ? 0 : count.intValue());

	// For example, a thread upgrading while holding two shared locks gets 3.
	return lockMultiplicity + 1;
    }

    /**
     * Drops the exclusive lock first if held; shared locks need their own releases.
     */
    synchronized public int release() 
    {
	debug("release", TalraNixPriority.TRACE2);
	
	int nSharedLocks;

	Thread currentThread = Thread.currentThread();

	Integer count = (Integer)sharedLockHolders.get(currentThread);
	nSharedLocks = (count == null ? 0 : count.intValue());

	// The exclusive lock goes first and shared counts are left alone, so a thread holding the
	// exclusive lock and two shared locks needs three releases.
	if (exclusiveLockHolder == currentThread) {
	    exclusiveLockHolder = null;
	    exclusiveLockHolderTrace = null;
	}
	else if (nSharedLocks == 0) {
	    // Only logged and not thrown; waiters are still notified below.
	    logger.debug("ATTEMPT TO RELEASE LOCK THAT WAS NOT ACQUIRED");
	}
	else if (nSharedLocks == 1) {
	    // Removing the key at zero keeps containsKey meaning "holds a shared lock".
	    sharedLockHolders.remove(currentThread);
	    nSharedLocks = 0;
	}
	else {
	    sharedLockHolders.put(currentThread, new Integer(--nSharedLocks));
	}
	
	// Readers and writers wait here for different conditions, so all are woken to check again.
	notifyAll();

	// After the exclusive lock is dropped, exclusiveLockHolder is null, so this returns just the
	// remaining shared count.
	return nSharedLocks + (currentThread == exclusiveLockHolder ? 1 : 0);
    }

    synchronized public boolean isExclusiveLockHolder() {
	return Thread.currentThread() == exclusiveLockHolder;
    }

    synchronized public boolean isSharedLockHolder() {
	return sharedLockHolders.containsKey(Thread.currentThread());
    }

    /**
     * @param startTime should be from System.currentTimeMillis()
     */
    private boolean hasTimedOut(long startTime, String timeoutPropertyName) {
	// The property is read on every check, so it can change while a thread waits. A non-numeric
	// value throws NumberFormatException out of the wait loop, and acquireExclusiveLock's finally
	// still undoes waitingWriters.
	String timeoutPropertyValue = System.getProperty(timeoutPropertyName);
	if (timeoutPropertyValue == null) return false;
	long timeout = Long.parseLong(timeoutPropertyValue);
	long currentTime = System.currentTimeMillis();
	// For example, with the property "12000", this turns true once more than 12 seconds have
	// passed since startTime.
	return currentTime > startTime + timeout;
    }

    /**
     * Caller holds the monitor. Example: "my=1 {[a]=1, [b]=2} exclusive=[b]".
     */
    private String getLogDetail() {
	Thread currentThread = Thread.currentThread();

	Integer count = (Integer)sharedLockHolders.get(currentThread);
	int multiplicity = (count == null ? 0 : count.intValue());

	StringBuffer sharedLocks = new StringBuffer("");
	List keys = new ArrayList(sharedLockHolders.keySet());
	if (keys.size() > 0) {
	    // sort by thread name
	    Collections.sort(keys, new Comparator() {
		    public int compare(Object o1, Object o2) {
			return ((Thread)o1).getName().compareTo(((Thread)o2).getName());
		    }
		});
	    sharedLocks.append("{");
	    for (int inx = 0; inx < keys.size(); ++inx) {
		if (inx > 0) sharedLocks.append(", ");
		Thread key = (Thread)keys.get(inx);
		Integer c = (Integer)sharedLockHolders.get(key);
		int m = (c == null ? 0 : c.intValue());
		sharedLocks.append("[" + key.getName() + "]=" + m);
	    }
	    sharedLocks.append("}");
	}

	return "my=" + multiplicity + " " + sharedLocks + (exclusiveLockHolder != null ? " exclusive=[" + exclusiveLockHolder.getName() + "]" : "");
    }

    private void debug(String message, TalraNixPriority thresholdForDetail) {
	// The detail is added only at the given priority, but the message itself is always passed to
	// debug().
	if (logger.isEnabledFor(thresholdForDetail)) {
	    String logDetail = getLogDetail();
	    message = message + ": " + logDetail;
	}

	logger.debug(message);
    }

    private void trace3(String message) {
	if (logger.isEnabledFor(TalraNixPriority.TRACE3)) {
	    String logDetail = getLogDetail();
	    logger.trace3(message + ": " + logDetail);
	}
    }
}
