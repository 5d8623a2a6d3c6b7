/*
 * Buffers results that a server-side producer pushes in through accept, trouble and complete, and
 * hands them to a remote RMI client in chunks through nextChunk. Producer and client are
 * coordinated by a state field (FILLING, FULL, SATIATED, CLOSED) guarded by the object's monitor,
 * with wait/notifyAll on each change. Once the final chunk has gone out, the next nextChunk call
 * closes the iterator and queues it on a static list. A daemon monitor thread drains that list,
 * unexporting closed iterators every 30 seconds or as soon as it is notified. When a system
 * property is set, each iterator is exported through its own server socket factory and remembers
 * that socket, so that withdraw can close it.
 */
package com.talranix.cxws.transport;

import com.talranix.cxws.LoggingSymbols;
import com.talranix.cxws.cimom.StreamingCimomImpl;
import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.cxws.exceptions.RemotePartialFailureException;
import com.talranix.cxws.exceptions.UnknownPartialFailureException;
import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.rmi.server.RMIFailureHandler;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.wbem.cim.CIMException;

import org.wbemservices.wbem.cimom.adapters.client.rmi.TimedRMIClientSocketFactory;

/**
 * RMI implementation of the streaming iterator, delivering results in chunks.
 */

public class StreamingRmiIteratorImpl
    extends UnicastRemoteObject
    implements StreamingRmiIterator, Unreferenced, LoggingSymbols {
    /**
     * When the withdrawal queue grows past this size, it is logged at info level; a system
     * property sets it, with a default of 10.
     */
    private static int WITHDRAWAL_WARNING_THRESHOLD = Integer.getInteger("streaming.iterator.threshold", 10);

    private static TalraNixLogger logger = TalraNixLogger.getLogger(StreamingRmiIteratorImpl.class.getName());

    /**
     * Number of results buffered before accept blocks; with chunkSize 3, the fourth accept waits
     * until nextChunk drains the first three.
     */
    private int chunkSize;
    static {
        // The thread is a daemon so it does not keep the JVM alive; it holds the queue lock while
        // calling makeWithdrawals, which locks the queue again reentrantly.
        new Thread("Iterator-Monitor") {
                { setDaemon(true); }
                public void run() {
                    while (true) {
                        synchronized (toBeWithdrawn) {
                            try {
                                // wait releases the queue lock, so queueForWithdrawal can add
                                // entries and wake this thread before the 30000 ms run out.
                                toBeWithdrawn.wait(30000);
                            }
                            catch (InterruptedException e) {}

                            makeWithdrawals();

                            if (logger.isEnabledFor(TalraNixPriority.TRACE2))
                                countThreads();
                        }
                    }
                }

                private void countThreads() {
                    ThreadGroup tg = Thread.currentThread().getThreadGroup();
                    // Climbing to the root group makes enumerate cover every thread in the JVM,
                    // not just this group.
                    while (tg.getParent() != null)
                        tg = tg.getParent();
                    // activeCount is only an estimate and threads may start before enumerate runs,
                    // so 50% headroom is allowed; a count of 20 gives 30 slots, and enumerate
                    // drops any thread beyond that.
                    Thread[] threads = new Thread[tg.activeCount() * 3 / 2];
                    int n = tg.enumerate(threads);
                    int acceptors = 0; 
                    for (int i = 0; i < n; i++)
                        if (threads[i].getName().equals("RMI TCP Accept-0"))
                            acceptors++;
                    logger.trace2(acceptors + " acceptor threads are active");
                }
            }.start();
    }
    /**
     * Returned to the client once results are exhausted, as the end-of-iteration signal.
     */
    private static Object [] empty = new Object [0];
    /**
     * Counts custom-factory iterators whose socket has not yet been closed, guarded by the class
     * lock; it is only reported in trace output.
     */
    private static int currentCount = 0;
    /**
     * FILLING accepts results, FULL makes accept wait, SATIATED means the producer has finished,
     * and CLOSED means no more results will be delivered and the object may be withdrawn.
     */
    private static final int FILLING = 1;
    private static final int FULL = 2;
    private static final int SATIATED = 3;
    private static final int CLOSED = 4;
    private int state = FILLING;
    /**
     * Holds at most one exception passed from trouble to nextChunk; nextChunk delivers it ahead of
     * any buffered results.
     */
    private Exception pendingException;

    private static boolean useCustomFactory = Boolean.getBoolean("streaming.iterator.trace.useCustomFactory");
    private static boolean traceSockets = Boolean.getBoolean("streaming.iterator.traceSockets");

    /**
     * Set to null after the final chunk is sent; nextChunk treats null as "everything delivered".
     */
    private ArrayList results = new ArrayList();
    /**
     * Only assigned when useCustomFactory is set; otherwise it stays null.
     */
    private ServerSocket socket = null;

    private static List toBeWithdrawn = new ArrayList();

    public StreamingRmiIteratorImpl(int chunkSize) 
        throws RemoteException {
        // A fresh factory per instance ensures getLastSocket returns only the socket created while
        // exporting this object.
        this(chunkSize, new MyRMIServerSocketFactory());
    }

    private StreamingRmiIteratorImpl(int chunkSize, MyRMIServerSocketFactory factory) 
        throws RemoteException {
        // Port 0 lets RMI choose the port; exporting happens inside this super call, so the
        // factory has already been used by the time the next line runs.
        super(0, new TimedRMIClientSocketFactory(),
              (useCustomFactory) ? factory : RMISocketFactory.getDefaultSocketFactory());
        this.chunkSize = chunkSize;
        if (useCustomFactory) {
            // If RMI never called the factory, getLastSocket returns null; this is only warned
            // about, and withdraw later skips the socket close.
            socket = factory.getLastSocket();
            if (socket == null)
                logger.getLogger().warn("Missed the server socket");
            // The class lock guards currentCount, which is shared by all instances.
            synchronized (getClass()) {
                currentCount++;
                if (logger.isEnabledFor(TalraNixPriority.TRACE2))
                    logger.trace2(" +(" + currentCount + " iterator(s) outstanding)");
            }
        }
    }

    /**
     * Records the ServerSocket it creates; process warns if a second one is created, because then
     * only the last one is kept.
     */
    private static class MyRMIServerSocketFactory
        implements RMIServerSocketFactory {
        private ServerSocket ss;

        public MyRMIServerSocketFactory() {
            if (traceSockets)
                logger.infoMessage(System.identityHashCode(this) + " constructed");
        }
        
        public ServerSocket getLastSocket() {
            if (traceSockets)
                logger.infoMessage(System.identityHashCode(this) + ".getLastSocket() returns " + ss + " (" + System.identityHashCode(ss) + ")");
            return ss;
        }

        private ServerSocket process(ServerSocket ss) {
            if (traceSockets)
                logger.infoMessage(System.identityHashCode(this) + ".process(" + ss + ")");

            if (this.ss != null)
                logger.getLogger().warn("** More than one ServerSocket constructed!! **");
            this.ss = ss;
            return ss;
        }

        public ServerSocket createServerSocket(int port) 
            throws IOException {
            if (traceSockets)
                logger.infoMessage(System.identityHashCode(this) + ".createServerSocket(" + port + ")");

            // LoggingServerSocket is used only when socket tracing is on; both kinds are passed
            // through process to be recorded.
            return process((traceSockets)
                           ? new LoggingServerSocket(port)
                           : new ServerSocket(port));
        }

        public ServerSocket createServerSocket(int port, int backlog)
            throws IOException {
            if (traceSockets)
                logger.infoMessage(System.identityHashCode(this) + ".createServerSocket(" + port + ", " + backlog + ")");

            return process((traceSockets) 
                           ? new LoggingServerSocket(port, backlog)
                           : new ServerSocket(port, backlog));
        }

        public ServerSocket createServerSocket(int port, int backlog, InetAddress inetAddress)
            throws IOException {
            if (traceSockets)
                logger.infoMessage(System.identityHashCode(this) + ".createServerSocket(" + port + ", " + backlog + ", " + inetAddress + ")");

            return process((traceSockets)
                           ? new LoggingServerSocket(port, backlog, inetAddress)
                           : new ServerSocket(port, backlog, inetAddress));
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  Methods called by the client side
    //
    /////////////////////////////////////////////////////////////////////////

    public synchronized Object [] nextChunk()
        throws Exception {
        // With chunkSize 2, the sequence accept(a), accept(b) makes the state FULL; nextChunk then
        // returns [a,b] and sets FILLING. After accept(c) and complete(), nextChunk returns [c]
        // and nulls results, and one more call returns the empty array and closes the iterator.
        logger.trace2("=>  nextChunk()");
        while (state == FILLING  &&  pendingException == null) {
            logger.trace2("    nextChunk() waiting because still FILLING");
            try {
                wait();
            } catch (InterruptedException e) {}
        }
        
        // A pending exception wins over buffered data; clearing it and notifying wakes any trouble
        // call waiting to post the next exception.
        if (pendingException != null) {
            logger.trace2("<=  nextChunk() delivers pending exception " + pendingException);
            Exception ex = pendingException;
            pendingException = null;
            notifyAll();
            throw sanitize(ex);
        }
        
        if (results == null) {
            logger.trace2("<=  nextChunk() returns empty response array (iterator closed)");
            // Closing here and queueing for withdrawal is what finally unexports the object on the
            // normal end path.
            state = CLOSED; // because nextChunk after result array is sent means iterator is closed
            queueForWithdrawal();
            return empty;
        }
        
        Object [] responses = results.toArray();
        logger.trace2("  nextChunk() prepares to return " + responses.length + " responses");
        
        // Only FULL reuses the buffer and wakes the producer blocked in accept; any other state
        // means this was the last chunk.
        if (state == FULL) {
            logger.trace2("    nextChunk() changing state: FULL to FILLING");
            results.clear();
            state = FILLING;
            
            // Notify server thread waiting in accept() that there is room in the buffer.
            notifyAll();
        } else { // State is SATIATED or CLOSED.
            results = null; // Release memory.
        }
        
        logger.trace2("<=  nextChunk()");
        return responses;
    }

    /**
     * Lets an UnknownPartialFailureException sanitize itself before it
     * is thrown to the client.
     */

    private Exception sanitize(Exception ex) {
        // Widened to Object so the instanceof test compiles for any Exception; other exception
        // types are returned unchanged.
        Object o = ex;
        if (o instanceof UnknownPartialFailureException)
            o = ((UnknownPartialFailureException) o).sanitize();
        return (Exception) o;
    }

    public synchronized void close() {
        logger.trace1("close()");
        // Setting CLOSED first means withdraw's wait loop passes at once, and any accept still
        // blocked drops its value instead of buffering it.
        state = CLOSED;
        //
        // Notify the server thread blocked in accept() that we've gone to the CLOSED state.
        //
        notifyAll();

        withdraw();
        StreamingCimomImpl.anIteratorHasClosed();
    }

    //
    //  Methods called by the server side
    //

    public synchronized void complete() {
        logger.trace2("complete()");
        // A closed iterator is never moved back to SATIATED, so isClosed stays true for
        // withdrawal.
        if (state != CLOSED) {
            state = SATIATED;
            notifyAll();
        }
    }

    /**
     * Cleanup really closed objects.
     */

    public static void makeWithdrawals() {
        // Only closed entries are withdrawn and removed; open ones stay queued for a later pass.
        // The queue lock is taken before each iterator's lock.
        synchronized (toBeWithdrawn) {
            if (toBeWithdrawn.size() > WITHDRAWAL_WARNING_THRESHOLD)
                logger.infoMessage("Starting withdrawal of "  + 
                                   toBeWithdrawn.size() + 
                                   " streaming iterators.");

            Iterator iter = toBeWithdrawn.iterator();
            
            while (iter.hasNext()) {
                StreamingRmiIteratorImpl w = (StreamingRmiIteratorImpl) iter.next();
                if (w != null && w.isClosed()) {
                    synchronized (w) {
                        w.withdraw();
                        iter.remove();
                    }
                }
            }
        }
    }
    
    /**
     * Queue this object for withdrawal.
     */

    private void queueForWithdrawal() {
        synchronized (toBeWithdrawn) {
            toBeWithdrawn.add(this);

            if (toBeWithdrawn.size() > WITHDRAWAL_WARNING_THRESHOLD) 
                logger.infoMessage(toBeWithdrawn.size() + " iterators waiting to be withdrawn.");
            // Wakes the monitor thread so the withdrawal happens now rather than after its
            // 30-second wait.
            toBeWithdrawn.notifyAll();
        }
    }

    public synchronized void withdraw() {
        logger.trace2(Integer.toHexString(System.identityHashCode(this)) + ":withdraw()");
        
        // close and unreferenced set CLOSED before calling this, so they do not block here; any
        // other caller waits until the iterator closes.
        while (!isClosed()) {   // Don't unexport (or close socket) until iterator is closed
            try {
                wait();
            } catch (InterruptedException e) {}
        }
        logger.trace2(Integer.toHexString(System.identityHashCode(this)) + ":unexporting");
        
        try {
            // force=true unexports even while remote calls are still in progress.
            unexportObject(this, true);
        }
        catch (Throwable e) {
            logger.getLogger().warn("Trouble unexporting streaming iterator: ", e);
        }
        
        if (useCustomFactory) {
            if (socket != null) {
                // currentCount drops only when this call closes the socket, so withdrawing twice
                // does not decrement it twice.
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    }
                    catch (Throwable t) {
                        logger.getLogger().warn("Couldn't close socket: ", t);
                    }
                    synchronized (getClass()) {
                        --currentCount;
                    }
                }
                else
                    logger.trace1(Integer.toHexString(System.identityHashCode(this)) + ":socket already closed");
            }
            else
                logger.trace1("No socket to close");
        }
        
        if (logger.isEnabledFor(TalraNixPriority.TRACE2))
            logger.trace2("  -(" + currentCount + " iterator(s) outstanding)");
    }

    public synchronized void accept(Object inst) {
        logger.trace2("accept(" + inst + ")");
        
        // Blocks until nextChunk empties a full buffer or close/unreferenced moves the state out
        // of FULL.
        while (state == FULL) {
            logger.trace2("  accept() waiting because state == FULL");
            try {
                wait();
            } catch (InterruptedException e) {}
        }

        if (state == FILLING) {
            logger.trace2("  accept() adds an instance to the chunk");
            results.add(inst);
            
            // With chunkSize 3, the third add makes the size 3, the state becomes FULL, and a
            // client waiting in nextChunk is woken.
            if (results.size() >= chunkSize) {
                logger.trace2("    accept() changes state FILLING to FULL");
                state = FULL;
                notifyAll();
            }
        } else { // State is SATIATED or CLOSED.
            logger.trace2("  accept() abandoning value because iterator was closed");        
        }
    }

    public synchronized void trouble(Exception ex) {
        assert (ex instanceof CIMException ||
                ex instanceof PartialFailureException);

        if (ex instanceof PartialFailureException) {
            RemotePartialFailureException pfe = (RemotePartialFailureException) ex;
            logger.trace1("!!! " + pfe.getSystemName(0) + " " + pfe.getAffectedClassName() + ": " + pfe.toString());
        }
        else
            logger.trace1("!!! " + ex.toString());

        // Waits while an earlier exception is still undelivered; once the producer has finished or
        // the iterator is closed, it overwrites that exception instead.
        while (pendingException != null  &&  state != SATIATED  &&  state != CLOSED) {
            logger.trace2("  trouble() waiting because another exception is already pending");
            try {
                wait();
            } catch (InterruptedException e) {}
        }
        pendingException = ex;
        notifyAll();
    }

    public boolean isSatiated() {
        // CLOSED also counts as satiated, so the producer can stop sending results as soon as the
        // client closes.
        return state == SATIATED  ||  state == CLOSED;
    }

    public boolean isClosed() {
        return state == CLOSED;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  Refcount callback
    //
    /////////////////////////////////////////////////////////////////////////

    public void unreferenced () {
        // Called by RMI once no remote client holds a reference; it closes and withdraws the
        // object the same way close does.
        logger.trace2("unreferenced()");

        synchronized (this) {
            state = CLOSED;
            notifyAll();
        }
        withdraw();
        StreamingCimomImpl.anIteratorHasClosed();
    }

    static {
        // Returns false in every case, which tells RMI not to retry the failing server socket;
        // "socket closed" is expected after withdraw closes a socket and is not logged.
        RMISocketFactory.setFailureHandler(new RMIFailureHandler() {
                public boolean failure(Exception ex) {
                    if ((ex instanceof java.net.SocketException) && ex.getMessage().equalsIgnoreCase("socket closed"))
                        return false;
                    
                    logger.trace1("RMIFailureHandler: " + ex.getMessage());
                    return false;
                }
            });
    }
}
