/*
 * Serves the StreamingCimom calls on the agent. Each method resolves its starting class or
 * instance on the caller's thread, so lookup errors are thrown by the call itself, and then hands
 * the enumeration to start as a Job. start creates the iterator, counts it as outstanding and runs
 * the Job on a daemon thread with a Feeder as receiver. The Feeder converts each instance and
 * pushes it into the iterator, and the thread always marks the iterator complete at the end.
 */
package com.talranix.cxws.cimom;

import com.talranix.cxws.AssociatorReceiver;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.cxws.jws.CxwsCimomHandle;
import com.talranix.cxws.jws.ToJws;
import com.talranix.cxws.transport.StreamingRmiIterator;
import com.talranix.cxws.transport.StreamingRmiIteratorImpl;
import com.talranix.log.TalraNixLogger;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;

/**
 * The streaming CIMOM: each enumeration runs on a worker thread of its own that feeds a
 * StreamingRmiIteratorImpl, which hands the results to the client in chunks of
 * cxws.streaming.chunkSize (default 100). Partial failures reach the client through the iterator
 * while the enumeration goes on; other failures end it.
 */
public class StreamingCimomImpl extends UnicastRemoteObject implements StreamingCimom {

    private static final long serialVersionUID = 1L;

    private static TalraNixLogger logger = TalraNixLogger.getLogger(StreamingCimomImpl.class.getName());

    /**
     * Iterators opened minus those reported closed, used only in trace logging; only the two
     * static synchronized methods touch it, so the class lock guards it.
     */
    private static int outstanding = 0;

    public StreamingCimomImpl() throws RemoteException {
        super();
    }

    /** Called by an iterator when its client closed it or dropped it. */
    public static synchronized void anIteratorHasClosed() {
        // A close reported twice, or without a matching open, leaves the count at zero instead of
        // going below it.
        if (outstanding > 0)
            outstanding--;
        logger.trace2(outstanding + " streaming iterator(s) outstanding");
    }

    private static synchronized void anIteratorHasOpened() {
        outstanding++;
        logger.trace2(outstanding + " streaming iterator(s) outstanding");
    }

    /** Feeds instances (or paths) to the iterator until its client closes it. */
    private static class Feeder extends InstanceReceiver {
        /**
         * Conversion settings fixed per call: localOnlyClass, atOrAbove and propertyList go to
         * CxwsCimomHandle.propertyNames to choose each instance's properties; only enumerate sets
         * the two classes.
         */
        private final StreamingRmiIteratorImpl it;
        private final boolean pathsOnly;
        private final boolean includeQualifiers;
        private final boolean includeClassOrigin;
        private final CxClass localOnlyClass;
        private final CxClass atOrAbove;
        private final String[] propertyList;

        Feeder(StreamingRmiIteratorImpl it, boolean pathsOnly, boolean includeQualifiers,
                boolean includeClassOrigin, CxClass localOnlyClass, CxClass atOrAbove,
                String[] propertyList) {
            super(CxCondition.ALWAYS, logger);
            this.it = it;
            this.pathsOnly = pathsOnly;
            this.includeQualifiers = includeQualifiers;
            this.includeClassOrigin = includeClassOrigin;
            this.localOnlyClass = localOnlyClass;
            this.atOrAbove = atOrAbove;
            this.propertyList = propertyList;
        }

        protected void accept(CxInstance inst) {
            // Paths only: the instance's object name is sent, with no property selection.
            if (pathsOnly) {
                it.accept(ToJws.objectName(inst));
                return;
            }
            try {
                it.accept(ToJws.instance(inst, includeQualifiers, includeClassOrigin,
                        CxwsCimomHandle.propertyNames(inst, localOnlyClass, atOrAbove, propertyList)));
            } catch (CIMException e) {
                it.trouble(e);
            }
        }

        /**
         * Turns false once the iterator reports closed; nothing else in this class tells the
         * worker that the client has gone.
         */
        public boolean stillInterested() {
            return !it.isClosed();
        }

        protected void partialFailure(PartialFailureException pfe) {
            it.trouble(pfe);
        }
    }

    /**
     * The body of one enumeration, run with the Feeder as its receiver, so that the three
     * operations share start's thread and iterator setup.
     */
    private interface Job {
        void run(InstanceReceiver r);
    }

    /** Starts the enumeration on a worker thread and returns the iterator it feeds. */
    private static StreamingRmiIterator start(String what, final Job e,
            boolean pathsOnly, boolean includeQualifiers, boolean includeClassOrigin,
            CxClass localOnlyClass, CxClass atOrAbove, String[] propertyList)
            throws RemoteException {
        // Integer.getInteger gives 100 when cxws.streaming.chunkSize is unset or isn't a valid
        // integer.
        final StreamingRmiIteratorImpl it = new StreamingRmiIteratorImpl(
                Integer.getInteger("cxws.streaming.chunkSize", 100).intValue());
        // Counted before the worker starts; the count falls only when the iterator calls
        // anIteratorHasClosed.
        anIteratorHasOpened();
        final Feeder f = new Feeder(it, pathsOnly, includeQualifiers, includeClassOrigin,
                localOnlyClass, atOrAbove, propertyList);
        Thread worker = new Thread("Streaming " + what) {
            public void run() {
                try {
                    e.run(f);
                } catch (Throwable t) {
                    logger.trace1("Streaming " + getName() + " failed", t);
                    it.trouble(t instanceof PartialFailureException ? (Exception) t : ToJws.exception(t));
                } finally {
                    // Runs whether the Job returned or threw, so the iterator is always marked
                    // complete.
                    it.complete();
                }
            }
        };
        // A daemon worker doesn't keep the JVM running if an enumeration is still going at
        // shutdown.
        worker.setDaemon(true);
        worker.start();
        // Returns at once; results exist only as the worker produces them.
        return it;
    }

    public StreamingRmiIterator enumerate(String namespace, String className, boolean pathsOnly,
            boolean b2, boolean deep, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws RemoteException, CIMException {
        final CxClass cc;
        try {
            // Looked up on the calling thread, so an unknown namespace or class is thrown by this
            // call through ToJws.exception, and no iterator or worker is created.
            cc = CxNamespace.getExistingNamespace(namespace).getClass(className);
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
        // localOnly passes cc as localOnlyClass, and deep false passes cc as atOrAbove; for
        // example, deep true with localOnly false passes null for both.
        return start("enumerate " + className, new Job() {
            public void run(InstanceReceiver r) {
                cc.getAllInstances(CxCondition.ALWAYS, r);
            }
        }, pathsOnly, includeQualifiers, includeClassOrigin, localOnly ? cc : null,
                deep ? null : cc, propertyList);
    }

    public StreamingRmiIterator associators(CIMObjectPath path, String assocClass,
            String resultClass, String role, String resultRole, boolean pathsOnly, boolean b2,
            boolean deep, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws RemoteException, CIMException {
        final CxInstance origin;
        final CxClass aclass;
        final CxClass rclass;
        try {
            // assocClass and resultClass are resolved in the namespace of the origin's class.
            origin = CxInstance.getInstance(CxwsCimomHandle.objectPath(path));
            CxNamespace ns = origin.getCimClass().getNamespace();
            aclass = CxwsCimomHandle.classOrNull(ns, assocClass);
            rclass = CxwsCimomHandle.classOrNull(ns, resultClass);
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
        final String role1 = CxwsCimomHandle.nullIfEmpty(role);
        final String resultRole1 = CxwsCimomHandle.nullIfEmpty(resultRole);
        return start("associators of " + path, new Job() {
            public void run(InstanceReceiver r) {
                // The Feeder is reached through an AssociatorReceiver built from the origin,
                // result role and result class; references below gives r the references directly,
                // with null result role and class.
                origin.getReferences(role1, aclass, resultRole1, rclass, true,
                        new AssociatorReceiver(origin, resultRole1, rclass, r));
            }
        }, pathsOnly, includeQualifiers, includeClassOrigin, null, null, propertyList);
    }

    public StreamingRmiIterator references(CIMObjectPath path, String assocClass, String role,
            boolean pathsOnly, boolean b2, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws RemoteException, CIMException {
        final CxInstance origin;
        final CxClass aclass;
        try {
            origin = CxInstance.getInstance(CxwsCimomHandle.objectPath(path));
            aclass = CxwsCimomHandle.classOrNull(origin.getCimClass().getNamespace(), assocClass);
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
        final String role1 = CxwsCimomHandle.nullIfEmpty(role);
        return start("references of " + path, new Job() {
            public void run(InstanceReceiver r) {
                origin.getReferences(role1, aclass, null, null, true, r);
            }
        }, pathsOnly, includeQualifiers, includeClassOrigin, null, null, propertyList);
    }
}
