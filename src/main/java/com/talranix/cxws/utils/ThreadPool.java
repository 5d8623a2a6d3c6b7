/*
 * Runs submitted Runnables on a fixed set of worker threads that share one FIFO task list, which
 * is also the monitor for every wait and notify. execute appends a task and wakes the workers.
 * Each worker waits, takes the head through selectNextRunnable, then runs it outside the lock as
 * its current task. Every pool registers in a static list used by closeAll and a daemon monitor
 * thread. A growing queue is logged, and a pool that has started no job for a while gets a single
 * thread dump.
 */
package com.talranix.cxws.utils;

import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.MDC;

public class ThreadPool
{
    private static TalraNixLogger logger = TalraNixLogger.getLogger(ThreadPool.class.getName());

    /**
     * Queue length above which each add or take is logged; the default of 1 starts logging at two
     * queued tasks.
     */
    private static int WATCH_COUNT = Integer.getInteger("threadpool.backlog.watch", 1).intValue();
    /**
     * Milliseconds since the last job started before maybeDumpThreads writes a dump; the default
     * is one minute.
     */
    private static int DUMP_COUNT = Integer.getInteger("threadpool.backlog.dump", 60000).intValue();
    private static long THREAD_DUMP_INTERVAL = Long.getLong("cxws.threadpool.dumpInterval", 7200000).longValue(); // 2 hours = 120 minutes = 7200000 ms

    private static List allPools = new ArrayList();

    static {
        // This runs once, when the class loads, so one monitor thread serves all pools.
        ThreadDumper thTreadDumper = new ThreadDumper();
        thTreadDumper.start();
    }

    public interface Predicate
    {
        public boolean test(Runnable r);
    }

    public static void closeAll()
    {
        for ( int i = 0; i < allPools.size(); i++ )
        {
            ((ThreadPool)allPools.get(i)).close();
        }
    }

    private List tasks = new ArrayList();
    private PoolThread threads[];
    private String poolName;
    private boolean closing;
    /**
     * The value stays -1 until the first task is taken, so any backlog before then satisfies now >
     * -1 + DUMP_COUNT and dumps at once.
     */
    private long lastJobStarted = -1;
    /**
     * dumpThreads sets this and taking a task clears it, which limits dumps to one per stall.
     */
    private boolean threadsDumped = false;

    private static class ThreadDumper extends Thread
    {
        public ThreadDumper()
        {
            setDaemon(true);
        }

        public void run()
        {
            while(true)
            {
                try
                {
                    for ( int i = 0; i < allPools.size(); i++ )
                    {
                        ThreadPool p = (ThreadPool)allPools.get(i);
                        if (p.getTaskCount() > 0 && System.currentTimeMillis() > p.lastJobStarted + THREAD_DUMP_INTERVAL)
                        {
                            break;
                        }
                    }

                    try
                    {
                        // With the default interval of 7200000 ms the loop wakes every 1800000 ms;
                        // an interrupt only cuts one sleep short.
                        Thread.sleep(THREAD_DUMP_INTERVAL / 4);
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
                catch (Throwable th)
                {
                    logger.warnMessage("Encountered exception while dumping threads. ", th);
                }
            }
        }
    }

    /**
     * Threads start at once and block until tasks arrive; with n of 0, queued tasks are never run.
     */
    public ThreadPool(int n, String name)
    {
        threads = new PoolThread[n];
        poolName = name;
        for (int i = 0; i < n; i++) {
            threads[i] = new PoolThread(name);
            threads[i].start();
        }
        allPools.add(this);
    }

    public String getPoolName()
    {
        return poolName;
    }

    public int getTaskCount() {
        synchronized (tasks)
        {
            return tasks.size();
        }
    }

    /**
     * Running tasks finish, queued tasks stay unrun, and notifyAll wakes idle workers so they see
     * takingTasks is false and exit.
     */
    public void close()
    {
        closing = true;
        logger.infoMessage("Closing thread pool " + poolName);
        for (int i = 0; i < threads.length; i++) {
            threads[i].takeNoMoreTasks();
        }
        synchronized (tasks)
        {
            tasks.notifyAll();
        }
    }

    public void execute(Runnable r) {
        if (closing) {
            throw new RuntimeException("Can't execute " + r
                                       + ": thread pool " + poolName
                                       + " is closed.");
        }
        synchronized (tasks) {
            tasks.add(r);
            if (tasks.size() > WATCH_COUNT)
            {
                logger.infoMessage("+ Thread pool " + poolName + " has " + tasks.size() + " tasks queued.");
                maybeDumpThreads();
            }
            // All idle workers wake; the ones that find the list empty again go back to waiting.
            tasks.notifyAll();
        }
    }

    public Runnable[] getCurrentTasks() {
        Runnable[] r = new Runnable[threads.length];
        for (int i = 0; i < threads.length; i++) {
            r[i] = threads[i].getCurrentTask();
        }
        return r;
    }

    public String[] getThreadNames() {
        String[] names = new String[threads.length];
        for (int i = 0; i < threads.length; i++) {
            names[i] = threads[i].getName();
        }
        return names;
    }

    public void interruptThreads(Predicate predicate) {
        maybeDumpThreads();
        for (int i = 0; i < threads.length; i++) {
            PoolThread t = threads[i];
            // Holding the worker's monitor blocks its setCurrentTask, so the tested task cannot
            // change before the interrupt. The old worker stops after that task returns, and a new
            // thread fills its slot so the pool keeps its size.
            synchronized (t) {
                Runnable r = t.getCurrentTask();
                if (r != null && predicate.test(r)) {
                    String name = t.getName();
                    logger.infoMessage("Attempting to interrupt thread " + name);
                    t.takeNoMoreTasks();
                    t.interrupt();
                    threads[i] = new PoolThread(poolName);
                    logger.infoMessage("Replaced " + name + " with " + threads[i].getName());
                    threads[i].start();
                }
            }
        }
    }

    /**
     * The list must be non-empty, because remove(0) throws on an empty list; PoolThread.run
     * ensures this with its wait loop while it holds the lock.
     */
    protected Runnable selectNextRunnable()
    {
        synchronized (tasks) {
            threadsDumped = false;
            lastJobStarted = System.currentTimeMillis();
            if (tasks.size() > WATCH_COUNT)
                logger.infoMessage("- Thread pool " + poolName + " has " + tasks.size() + " tasks queued.");
            return (Runnable)tasks.remove(0);
        }
    }

    /**
     * Removes the first queued task the predicate accepts and returns it without running it;
     * returns null when none match.
     */
    public Runnable selectRunnable(Predicate predicate) {
        synchronized (tasks) {
            for(int i = 0; i < tasks.size(); i++) {
                final Runnable r = (Runnable)tasks.get(i);
                if (predicate.test(r)) {
                    threadsDumped = false;
                    lastJobStarted = System.currentTimeMillis();
                    if (tasks.size() > WATCH_COUNT)
                        logger.infoMessage("- Thread pool " + poolName + " has " + tasks.size() + " tasks queued.");
                    return (Runnable)tasks.remove(i);
                }
            }
        }
        return null;
    }

    public void removeRunnables(Predicate predicate) {
        synchronized (tasks) {
            for(int i = 0; i < tasks.size(); i++) {
                final Runnable r = (Runnable)tasks.get(i);
                if (predicate.test(r)) {
                    tasks.remove(i);
                    // Stepping back re-tests the element that shifted into index i.
                    i--;
                }
            }
        }
    }

    public void maybeDumpThreads()
    {
        if ( !threadsDumped )
        {
            if ( System.currentTimeMillis() > lastJobStarted + DUMP_COUNT )
            {
                dumpThreads();
            }
        }
    }

    public void dumpThreads()
    {
        String[] threads = getThreadNames();
        Runnable[] tasks;
        // While this lock is held no worker can take a new task, so each thread is reported with
        // its task or as idle.
        synchronized (this.tasks)
        {
            tasks = getCurrentTasks();
        }
        logger.infoMessage(threads.length + " threads are assigned to " + getPoolName() + " thread pool.");
        for (int i = 0; i < tasks.length; i++)
        {
            if (tasks[i] == null)
            {
                logger.infoMessage("Thread " + threads[i] + " is idle.");
            }
            else
            {
                logger.infoMessage("Thread " + threads[i] + " is performing " + tasks[i]);
            }
        }
        this.threadsDumped = true;
    }


    /**
     * One counter serves all pools, so names keep counting across pools: pool a with 2 threads,
     * then pool b with 1, gives a-0, a-1, b-2.
     */
    private static int threadGensym = 0;
    private class PoolThread extends Thread
    {
        private Runnable currentTask = null;
        private volatile boolean takingTasks = true;

        public PoolThread(String poolName)
        {
            super(poolName + "-" + threadGensym++);
            // This runs on the thread that constructs the worker and removes "provider" from that
            // thread's log4j MDC.
            MDC.remove("provider");
        }

        public synchronized Runnable getCurrentTask() {
            return currentTask;
        }

        private synchronized void setCurrentTask(Runnable result) {
            currentTask = result;
        }

        public void takeNoMoreTasks() {
            logger.infoMessage("Thread " + getName() + " will take no more tasks.");
            takingTasks = false;
        }

        public void run()
        {
            while (takingTasks)
            {
                synchronized (tasks)
                {
                    // The condition is checked again after every wake-up, and an interrupt is only
                    // logged. A waiting worker leaves only when it is told to stop or work exists.
                    while (takingTasks && tasks.isEmpty())
                    {
                        try
                        {
                            tasks.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            logger.infoMessage("Thread " + getName() + " interrupted while waiting for a task.");
                        }
                    }
                    if (takingTasks) {
                        setCurrentTask(selectNextRunnable());
                    }
                }

                try
                {
                    // Any Throwable from the task is logged and the worker keeps going.
                    if (currentTask != null) {
                        currentTask.run();
                    }
                }
                catch (Throwable th)
                {
                    logger.warnMessage("Unexpected exception:", th);
                }
                setCurrentTask(null);
            }
            logger.infoMessage("Thread " + getName() + " thanks you for the privilege of having been able to serve.");
        }

    }
}
