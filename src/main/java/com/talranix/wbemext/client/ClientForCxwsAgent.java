/*
 * Implements a CIMOMHandle by turning each supported operation into a request message written
 * through a PatronMessageDispatcher and read back from a MessageQueue keyed by a fresh request
 * number. Each operation takes the next request number, registers a queue, writes the request,
 * drains replies with process, processOne or processMethodResponse, and unregisters the queue in a
 * finally block. Replies are decoded by a JwsValueReader and sorted by message code: result
 * object, end of results, failure, partial failure and method response. Library exceptions are
 * turned into CIMException through ToJws.exception, and operations with no agent request throw
 * UnsupportedOperationException.
 */
package com.talranix.wbemext.client;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.LoggingSymbols;
import com.talranix.cxws.agency.Message;
import com.talranix.cxws.agency.MessageDispatcher;
import com.talranix.cxws.agency.MessageQueue;
import com.talranix.cxws.agency.ValueReader;
import com.talranix.cxws.agency.patron.PatronMessageDispatcher;
import com.talranix.cxws.agency.patron.PatronMessageWriter;
import com.talranix.cxws.client.InstanceResponseUtils;
import com.talranix.cxws.exceptions.LoginFailureException;
import com.talranix.cxws.jws.FromJws;
import com.talranix.cxws.jws.ToJws;
import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.BatchHandle;
import javax.wbem.client.BatchResult;
import javax.wbem.client.CIMListener;
import javax.wbem.client.CIMOMHandle;

/** Client connecting directly to cxws agents.
*/
public class ClientForCxwsAgent implements
    CIMOMHandle, LoggingSymbols {

    /**
     * Shared by all instances and the static helpers; every trace line is guarded by isEnabledFor
     * so the message strings are only built when TRACE2 is on.
     */
    private static TalraNixLogger logger =
	TalraNixLogger.getLogger(ClientForCxwsAgent.class.getName());

    /**
     * Set once by the private constructor and cleared by close; every request method reads its
     * request number, queue and writer from it.
     */
    private PatronMessageDispatcher dispatcher;

    /**
     * Read once at class load from the cxws.method.timeout system property, defaulting to 0, and
     * used only for the queue that invokeMethod builds.
     */
    private static long methodInvocationTimeout =
	Long.getLong("cxws.method.timeout", 0).longValue();

    /** Connect to the given host */
    public static ClientForCxwsAgent connect(String hostAddress,
					     String username,
					     String password,
					     MessageDispatcher.Listener listener)
	throws LoginFailureException
    {
	// Create the message dispatcher
	PatronMessageDispatcher disp =
	    PatronMessageDispatcher.makePatron(hostAddress, username, password);
	// A dispatcher could not be made for this host, so callers must check connect for null as well
	// as catching LoginFailureException.
	if (disp == null) {
	    return null;
	}
	// Agents that answer with a protocol below 2 cannot take these requests, so the dispatcher is
	// closed here before null is returned and the connection is not left open.
	if (disp.getProtocol() < 2)
	    {
		logger.infoMessage
		    ("Agent on " + hostAddress +
		     " contacted, but it doesn't support cimom protocol");
		disp.close();
		return null;
	    }

	// The listener is optional and is attached to the dispatcher before any request can be made.
	if (listener != null)
	    disp.register(listener);

	return new ClientForCxwsAgent(disp);
    }

    /**
     * Private, so connect is the only way to get an instance, and it only calls this after the
     * protocol check passes.
     */
    private ClientForCxwsAgent(PatronMessageDispatcher disp)
    {	dispatcher = disp;    }


    /*-----------------------------------------------------------------------*\
     * Implementation of CIMOMHandle methods.
    \*-----------------------------------------------------------------------*/

    public void close() throws CIMException {
	// The null check lets close be called more than once, and the dispatcher is closed only the
	// first time.
	if (dispatcher != null) {
	    dispatcher.close();
	    dispatcher = null;
	}
    }

    public void deleteInstance(CIMObjectPath path)
	throws CIMException
    {
	// Every operation follows the same order: take a new request number, then register its queue
	// before writing the request, so the queue for that number is in place when replies come back.
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);
	try {
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		deleteInstance(reqno, InstanceResponseUtils.path(path));
	    // processOne waits for a single reply and throws the decoded exception on a failure code;
	    // the object it returns is not needed here.
	    processOne(dispatcher, queue);
	}
	catch (Exception e) {  throw ToJws.exception(e);  }
	finally {
	    // Unregistering in finally releases the queue whether the request succeeded, failed or
	    // could not be written.
	    dispatcher.unregister(queue);
	}
    }

    public Enumeration enumerateInstances (CIMObjectPath path,
					   boolean deep,
					   boolean localOnly,
					   boolean includeQualifiers,
					   boolean includeClassOrigin,
					   String [] propertyList)
	throws CIMException
    {
	// Instances are requested with enumerateInstancesEx; the deep, localOnly and propertyList
	// arguments are not part of the request written below.
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);

	if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
			    logger.trace2(
				   " qq> " + dispatcher.getConnectionName() +
				   " " + reqno + " " +
				   "enumerateInstances(" + path + ")");
	}
	
	CollectingReceiver rcvr = new CollectingReceiver();

	// The flag word starts at 2 and adds 4 for includeQualifiers and 8 for includeClassOrigin, so
	// qualifiers without class origin give 2|4 = 6.
	try {
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		enumerateInstancesEx( reqno,
				      2
				      | (includeQualifiers ? 4 : 0)
				      | (includeClassOrigin ? 8 : 0),
				      path.getObjectName(),
				      CxCondition.ALWAYS);
	    // Blocks until the end-of-results message, collecting each decoded instance; a failure or
	    // partial failure aborts with an exception.
	    process(dispatcher, queue, rcvr);
	}
	catch (Exception e) {
	    throw ToJws.exception(e);
	}
	finally {
	    dispatcher.unregister(queue);

	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
		logger.trace2(
			      " <qq " + dispatcher.getConnectionName() +
			      " " + reqno);
	    }
	}
	
	// All results are already read into memory, so the returned Enumeration does no further
	// network work.
	return rcvr.getEnumeration();
    }

    public Enumeration enumerateInstanceNames (CIMObjectPath path)
	throws CIMException
    {
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);

	if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
			    logger.trace2(
				   " qq> " + dispatcher.getConnectionName() +
				   " " + reqno + " " +
				   "enumerateInstanceNames(" + path + ")");
	    }
	
	CollectingReceiver rcvr = new CollectingReceiver();

	// Same request as enumerateInstances but with the fixed flag word 3 instead of 2, the pairing
	// the names variants in this class use.
	try {
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		enumerateInstancesEx( reqno,
				      3,
				      path.getObjectName(),
				      CxCondition.ALWAYS);
	    process(dispatcher, queue, rcvr);
	}
	catch (Exception e) {
	    throw ToJws.exception(e);
	}
	finally {
	    dispatcher.unregister(queue);

	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
		logger.trace2(
			      " <qq " + dispatcher.getConnectionName() +
			      " " + reqno);
	    }
	}
	
	return rcvr.getEnumeration();
    }


    public CIMInstance getInstance (CIMObjectPath name,
				    boolean localOnly,
				    boolean includeQualifiers,
				    boolean includeClassOrigin,
				    String [] propertyList)
	throws CIMException
    {
	// Sent as enumerateMatchingInstances on the object path, with the same 2/4/8 flag word as
	// enumerateInstances.
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);

	if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
			    logger.trace2(
				   " qq> " + dispatcher.getConnectionName() +
				   " " + reqno + " " +
				   "getInstance(" + name + ")");
	    }
	
	// A one-element array serves as a holder the anonymous receiver can write into, because the
	// local variable it captures must be effectively final.
	final CIMInstance[] results = new CIMInstance[1];
	try {
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		enumerateMatchingInstances( reqno,
					    2
					    | (includeQualifiers ? 4 : 0)
					    | (includeClassOrigin ? 8 : 0),
					    InstanceResponseUtils.path(name));
	    process(dispatcher, queue, new Receiver() {
		    // If more than one object arrives, each overwrites the previous one, so the last
		    // result is returned.
		    public void process(Object x) { results[0] = (CIMInstance)x; }
		    public void partialFailure(Exception t)
			throws Exception
		    {
			// A partial failure is rethrown, so getInstance fails as a whole rather than returning
			// a possibly incomplete instance.
			throw t;
		    }});
	}
	catch (Exception e) {
	    throw ToJws.exception(e);
	}
	finally {
	    dispatcher.unregister(queue);

	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
		logger.trace2(
			      " <qq " + dispatcher.getConnectionName() +
			      " " + reqno);
	    }
	}
	
	// Stays null when the agent ends the results without sending any object.
	return results[0];
    }

    /**
     * Write and schema-changing operations with no agent request throw the unchecked
     * UnsupportedOperationException instead of a CIMException.
     */
    public void setInstance (CIMObjectPath name, CIMInstance ci)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: setInstance");
    }

    public void setInstance (CIMObjectPath name,
			     CIMInstance ci,
			     boolean includeQualifiers,
			     String [] propertyList)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: setInstance");
    }

    public CIMObjectPath createInstance (CIMObjectPath name, CIMInstance ci)
	throws CIMException
    {
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);
	try {
	    // Property names and values go out as two parallel arrays in the instance's property
	    // order, so index i of each always describes the same property.
	    Vector props = ci.getProperties();
	    String[] names = new String[props.size()];
	    Object[] values = new Object[props.size()];
	    for (int i = 0; i < names.length; i++) {
		CIMProperty p = (CIMProperty)props.elementAt(i);
		names[i] = p.getName();
		// FromJws.value converts each CIMValue into the agent-side value form the message writer
		// sends.
		values[i] = FromJws.value(p.getValue());
	    }
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		createInstance(reqno, ci.getClassName(), names, values);
	    // The agent answers with the instance's values; its keys come from the class.
	    CIMInstance inst = (CIMInstance)processOne(dispatcher, queue);
	    // The new path takes its class name from the agent's reply and its namespace from the
	    // caller's path.
	    CIMObjectPath path = new CIMObjectPath(inst.getClassName(), name.getNameSpace());
	    // The key list comes from a separate getClass request on this same handle, sent with a new
	    // request number while this operation's queue is still registered.
	    Vector keys = getClass(new CIMObjectPath(inst.getClassName()), false, true, false, null).getKeys();
	    for (int i = 0; i < keys.size(); i++) {
		String key = ((CIMProperty)keys.elementAt(i)).getName();
		// Each key is filled from the returned instance; for a class keyed on Name, a reply with
		// Name = "disk0" yields a path with the single key Name = disk0.
		path.addKey(key, inst.getProperty(key).getValue());
	    }
	    return path;
	}
	catch (Exception e) {  throw ToJws.exception(e);  }
	finally {
	    dispatcher.unregister(queue);
	}
    }


    /**
     * Shared by associators, associatorNames, references and referenceNames; the public methods
     * differ only in the flag word and in which filter strings they pass.
     */
    protected Enumeration associators (CIMObjectPath objectName,
				       int flags,
				       String assocClass,
				       String role,
				       String resultRole,
				       String resultClass,
				       String[] propertyList)
	throws CIMException
    {
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);

	if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
			    logger.trace2(
				" qq> " + dispatcher.getConnectionName() +
				" " + reqno + " " +
				"associators(" + objectName + ")");
	    }
	
	CollectingReceiver rcvr = new CollectingReceiver();

	// The writer takes resultClass before resultRole, the reverse of this method's parameter
	// order, so the two are swapped when passed on.
	try {
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		associators( reqno, flags,
			     InstanceResponseUtils.path(objectName),
			     assocClass,
			     role,
			     resultClass,
			     resultRole);
	    process(dispatcher, queue, rcvr);
	}
	catch (Exception e) {
	    throw ToJws.exception(e);
	}
	finally {
	    dispatcher.unregister(queue);

	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
		logger.trace2(
			      " <qq " + dispatcher.getConnectionName() +
			      " " + reqno);
	    }
	}
	
	return rcvr.getEnumeration(); 
    }


    public Enumeration associators (CIMObjectPath objectName)
	throws CIMException
    {
	// The one-argument form applies no filters and asks for qualifiers and class origin.
	return associators(objectName, null, null, null, null,
			   true, true, null);
    }

    public Enumeration associators (CIMObjectPath objectName,
				    String assocClass,
				    String resultClass,
				    String role,
				    String resultRole,
				    boolean includeQualifiers,
				    boolean includeClassOrigin,
				    String[] propertyList)
	throws CIMException
    {
	// The base word is 0x22, with 4 and 8 added as in the instance calls, so both options on give
	// 0x22|4|8 = 0x2E.
	return associators( objectName,
			    0x22
			    | (includeQualifiers ? 4 : 0)
			    | (includeClassOrigin ? 8 : 0),
			    assocClass, role, resultRole, resultClass,
			    propertyList);
    }

    public Enumeration associatorNames (CIMObjectPath objectName)
	throws CIMException
    {
	return associatorNames(objectName, null, null, null, null);
    }

    public Enumeration associatorNames (CIMObjectPath objectName,
					String assocClass,
					String resultClass,
					String role,
					String resultRole)
	throws CIMException
    {
	// 35 is 0x23, which differs from the associators base 0x22 only in the low bit, the same step
	// that separates 3 from 2 in the instance and reference names calls.
	return associators(objectName,
			   35,
			   assocClass, role, resultRole, resultClass,
			   null);
    }


    public Enumeration references (CIMObjectPath objectName)
	throws CIMException
    {
	// The one-argument form applies no filters and asks for qualifiers and class origin.
	return references(objectName, null, null, true, true, null);
    }

    public Enumeration references (CIMObjectPath objectName,
				   String resultClass,
				   String role,
				   boolean includeQualifiers,
				   boolean includeClassOrigin,
				   String[] propertyList)
	throws CIMException
    {
	// References reuse the associators request with base flag 2 instead of 0x22; resultClass fills
	// the association class slot, and both result filters are null.
	return associators( objectName,
			    2
			    | (includeQualifiers ? 4 : 0)
			    | (includeClassOrigin ? 8 : 0),
			    resultClass, role,
			    null, null,
			    propertyList);
    }

    public Enumeration referenceNames (CIMObjectPath objectName)
	throws CIMException
    {
	return referenceNames(objectName, null, null);
    }
    
    public Enumeration referenceNames (CIMObjectPath objectName,
				       String resultClass,
				       String role)
	throws CIMException
    {
	// Fixed flag 3 with no qualifier or class origin bits, the names counterpart of the base 2
	// used by references.
	return associators(objectName,
			   3,
			   resultClass, role, null, null,
			   null);
    }



    public void createClass (CIMObjectPath name, CIMClass cc)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: createClass");
    }

    public void deleteClass (CIMObjectPath path)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: deleteClass");
    }


    public Enumeration enumerateClassNames (CIMObjectPath path, boolean deep)
	throws CIMException
    {
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);

	if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
			    logger.trace2(
				   " qq> " + dispatcher.getConnectionName() +
				   " " + reqno + " " +
				   "enumerateClassNames(" + path + ")");
	    }
	
	CollectingReceiver rcvr = new CollectingReceiver();

	// The agent is asked for classes with the first boolean set and deep passed inverted; no
	// qualifiers or class origin are requested.
	try {
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		enumerateClasses( reqno,
				  path.getObjectName(),
				  true, !deep, false, false);
	    process(dispatcher, queue, rcvr);
	}
	catch (Exception e) {
	    throw ToJws.exception(e);
	}
	finally {
	    dispatcher.unregister(queue);

	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
		logger.trace2(
			      " <qq " + dispatcher.getConnectionName() +
			      " " + reqno);
	    }
	}
	
	// The agent answers with class definitions; the names are their paths.
	List names = new ArrayList();
	// The agent replies with class definitions, so each is reduced to a path built from its name
	// plus the request's namespace.
	for (Iterator i = rcvr.getIterator(); i.hasNext();)
	    names.add(new CIMObjectPath(((CIMClass)i.next()).getName(), path.getNameSpace()));
	return new IteratorToEnumeration(names.iterator());
    }


    public Enumeration enumerateClasses(CIMObjectPath path,
					boolean deep,
					boolean localOnly,
					boolean includeQualifiers,
					boolean includeClassOrigin)
	throws CIMException
    {
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);

	if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
			    logger.trace2(
				   " qq> " + dispatcher.getConnectionName() +
				   " " + reqno + " " +
				   "enumerateClasses(" + path + ")");
	    }
	
	CollectingReceiver rcvr = new CollectingReceiver();

	try {
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		enumerateClasses( reqno,
				  path.getObjectName(),
				  false, !deep,
				  includeQualifiers,
				  includeClassOrigin);
	    process(dispatcher, queue, rcvr);
	}
	catch (Exception e) {
	    throw ToJws.exception(e);
	}
	finally {
	    dispatcher.unregister(queue);

	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
		logger.trace2(
			      " <qq " + dispatcher.getConnectionName() +
			      " " + reqno);
	    }
	}
	
	return rcvr.getEnumeration();
    }


    public CIMClass getClass (CIMObjectPath name,
			      boolean localOnly,
			      boolean includeQualifiers,
			      boolean includeClassOrigin,
			      String [] propertyList)
	throws CIMException
    {
	short reqno = dispatcher.getNextRequestNumber();
	MessageQueue queue = makeMessageQueue(reqno, dispatcher);

	if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
			    logger.trace2(
				" qq> " + dispatcher.getConnectionName() +
				" " + reqno + " " +
				"getClass(" + name + ")");
	    }
	
	try {
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		getClass( reqno, name.getObjectName(), localOnly,
			  includeQualifiers, includeClassOrigin);
	    // Returning from inside try still runs finally, so the queue is unregistered and the
	    // closing trace line is written after the class is read.
	    return (CIMClass)processOne(dispatcher, queue);
	}
	catch (Exception e) {
	    throw ToJws.exception(e);
	}
	finally {
	    dispatcher.unregister(queue);

	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
		logger.trace2(
			      " <qq " + dispatcher.getConnectionName() +
			      " " + reqno);
	    }
	}
    }


    public void setClass(CIMObjectPath name, CIMClass cc)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: setClass");
    }


    public void createNameSpace (CIMNameSpace ns)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: createNameSpace");
    }

    public void deleteNameSpace(CIMNameSpace ns)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: deleteNameSpace");
    }

    public Enumeration enumNameSpace (CIMObjectPath path, boolean deep)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: enumNameSpace");
    }


    public Enumeration enumQualifierTypes (CIMObjectPath path)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: enumQualifierTypes");
    }

    public CIMQualifierType getQualifierType (CIMObjectPath name)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: getQualifierType");
    }

    public void createQualifierType(CIMObjectPath name, CIMQualifierType qt)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: createQualifierType");
    }

    public void setQualifierType(CIMObjectPath name, CIMQualifierType qt)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: setQualifierType");
    }

    public void deleteQualifierType (CIMObjectPath path)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: deleteQualifierType");
    }


    public CIMValue getProperty (CIMObjectPath name, String propertyName)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: getProperty");
    }

    public void setProperty (CIMObjectPath name,
			     String propertyName,
			     CIMValue newValue)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: setProperty");
    }
    
    public void setProperty (CIMObjectPath name, String propertyName)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: setProperty");
    }


    public Enumeration execQuery (CIMObjectPath path,
				  String query,
				  String queryLanguage)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: execQuery");
    }

    public CIMValue invokeMethod (CIMObjectPath name,
				  String method,
				  CIMArgument[] inArgs,
				  CIMArgument[] outArgs)
	throws CIMException
    {
	// Getting number and setting up queue
	short reqno = dispatcher.getNextRequestNumber();
	// Method calls get their own queue built with the configured timeout rather than through
	// makeMessageQueue, and it is registered the same way before the request is written.
	MessageQueue queue =
	    new MessageQueue( reqno, methodInvocationTimeout);
	dispatcher.register(queue);

	if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
	    logger.trace2(" qq> " + dispatcher.getConnectionName() +
			  " " + reqno + " " + "invoke " + method);
	}

	// Performing call and translating exceptions
	try {
	    // Only argument values are sent, in array order; argument names are not part of the
	    // request.
	    Object[] inVals = new Object[inArgs.length];
	    for (int i=0; i < inArgs.length; i++) {
		inVals[i] = FromJws.value(inArgs[i].getValue());
	    }
	    ((PatronMessageWriter)dispatcher.getMessageWriter()).
		invokeMethod(reqno,
			     InstanceResponseUtils.path(name),
			     method, inVals);
	    // The result array holds the return value at index 0 and the output values at indices 1 to
	    // c, in the order the agent sent them.
	    Object[] results = processMethodResponse(dispatcher, queue);
	    for (int i = 0; i < outArgs.length; i++) {
		// Outputs are matched by position; with 2 returned outputs and 3 outArgs, outArgs[0] and
		// outArgs[1] are set and outArgs[2] keeps its old value, and extra outputs beyond outArgs
		// are dropped.
		if (results.length > i + 1) {
		    outArgs[i].setValue(new CIMValue(results[i+1]));
		}
	    }
	    return new CIMValue(results[0]);
	}
	catch (Exception e) {  throw ToJws.exception(e);  }
	finally {
	    dispatcher.unregister(queue);
	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
		logger.trace2(" <qq " + dispatcher.getConnectionName() +
			      " " + reqno);
	    }
	}
    }

    public void addCIMListener (CIMListener l)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: addCIMListener");
    }
    
    public void removeCIMListener (CIMListener l)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: removeCIMListener");
    }

    public BatchResult performBatchOperations (BatchHandle bc)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: performBatchOperations");
    }

    public CIMInstance getIndicationHandler (CIMListener cl)
	throws CIMException
    {
	throw new UnsupportedOperationException("Unsupported: getIndicationHandler");
    }


    /*-----------------------------------------------------------------------*\
     * Helper functions.
    \*-----------------------------------------------------------------------*/

    private static MessageQueue makeMessageQueue(short reqno,
						 MessageDispatcher disp) {
	// Queues built here use the MessageQueue constructor without a timeout; registering inside the
	// helper keeps the registration ahead of the request write in every caller.
	MessageQueue queue = new MessageQueue(reqno);
	disp.register(queue);
	return queue;
    }


    /*-----------------------------------------------------------------------*\
     * Processing of enumerations.
     *
     * Call process(), then use getEnumeration to get the Enumeration.
    \*-----------------------------------------------------------------------*/

    public static class IteratorToEnumeration implements Enumeration {

	/**
	 * Adapts a java.util.Iterator to the Enumeration the CIMOMHandle methods return; nextElement
	 * past the end throws whatever the iterator throws.
	 */
	private Iterator it;

	public IteratorToEnumeration(Iterator it) {
	    this.it = it;
	}

	public boolean hasMoreElements() {
	    return it.hasNext();
	}

	public Object nextElement() {
	    return it.next();
	}
    }

    /*-----------------------------------------------------------------------*\
     * Collecting stuff..
    \*-----------------------------------------------------------------------*/

    public static void process(PatronMessageDispatcher disp,
			       MessageQueue queue, Receiver rcvr)
	throws Exception
    {
	// Drains every reply for one request, handing each result to the receiver and returning only
	// when the end-of-results message arrives.
	JwsValueReader reader = new JwsValueReader(disp.getHostName());
	for (;;) {
	    Message msg = queue.getNextMessage(disp);
	    // A null from getNextMessage is simply polled again, so the loop only leaves through the
	    // end message or an exception.
	    if (msg == null)
		continue;
	    switch (msg.getCode()) {
	    case -103:	// one result object
		{
		    try {
			Object inst = reader.readValue(msg.getBuffer());
			// The message is marked consumed before the receiver sees the object, so a receiver
			// exception does not leave it pending.
			msg.consumed();
			rcvr.process(inst);
		    }
		    catch (Exception e) {
			// On a decode or receiver error the exception and a full dump of the message are
			// logged with the connection name and request number before rethrowing.
			logger.
			    warnMessage(
				 " qq! " + disp.getConnectionName() +
				 " " + queue.getRequestNumber() + " " + e);
			logger.
			    warnMessage(
				" qq! ... while processing " + msg.toString(true));
			throw e;
		    }
		}
		break;

	    case -102:	// failure
		{
		    Exception exception =
			reader.readException(msg.getCode(), msg.getBuffer(),
					     disp.getConnectionName(),
					     queue.getRequestNumber());
		    msg.consumed();
		    // A full failure ends processing at once; results already given to the receiver stay
		    // with it.
		    throw exception;
		}

	    case -101:	// partial failure
		{
		    Exception exception =
			reader.readException(msg.getCode(), msg.getBuffer(),
					     disp.getConnectionName(),
					     queue.getRequestNumber());
		    msg.consumed();
		    // The receiver chooses whether a partial failure is fatal; CollectingReceiver and the
		    // getInstance receiver both rethrow, while a receiver that returns lets the loop go
		    // on.
		    rcvr.partialFailure(exception);
		}
		break;


	    case -104:	// end of results
		{
		    msg.consumed();
		    // The only normal exit from the loop.
		    return;
		}


	    default:
		// Any other code, including a method response, is treated as a protocol error.
		throw new RuntimeException("Unexpected: " + msg);
	    }
	}
    }


    /** Gets a single object; a partial failure is treated as a
	failure. */
    public static Object processOne(PatronMessageDispatcher disp,
				    MessageQueue queue)
	throws Exception
    {
	// Reads exactly one non-null reply and does not wait for an end-of-results message, so it
	// suits requests that answer with a single object.
	JwsValueReader reader = new JwsValueReader(disp.getHostName());

	Message msg;
	do { msg = queue.getNextMessage(disp); } while (msg == null);
	switch (msg.getCode()) {
	case -103:	// one result object
	    {
		try {
		    Object inst = reader.readValue(msg.getBuffer());
		    msg.consumed();
		    return inst;
		}
		catch (Exception e) {
		    logger.
			warnMessage(
			     " qq! " + disp.getConnectionName() +
			     " " + queue.getRequestNumber() + " " + e);
		    logger.
			warnMessage(
			    " qq! ... while processing " + msg.toString(true));
		    throw e;
		}
	    }

	// Failure and partial failure fall through to the same case, so either one is thrown to the
	// caller.
	case -102:	// failure
	case -101:	// partial failure
	    {
		Exception exception =
		    reader.readException(msg.getCode(), msg.getBuffer(),
					 disp.getConnectionName(),
					 queue.getRequestNumber());
		msg.consumed();
		throw exception;
	    }


	default:
	    // An end-of-results message with no object also lands here and becomes a RuntimeException.
	    throw new RuntimeException("Unexpected: " + msg);
	}
    }


    private static Object[] processMethodResponse(PatronMessageDispatcher disp,
						  MessageQueue queue)
	throws Exception
    {
	JwsValueReader reader = new JwsValueReader(disp.getHostName());

	Message msg;
	// Like processOne, waits for the first non-null message and decodes only that one.
	do { msg = queue.getNextMessage(disp); } while (msg == null);
	switch (msg.getCode()) {

	case -102:	// failure
	case -101:	// partial failure
	    {
		Exception exception =
		    reader.readException(msg.getCode(), msg.getBuffer(),
					 disp.getConnectionName(),
					 queue.getRequestNumber());
		msg.consumed();
		throw exception;
	    }


	// A method response holds the return value, then a count, then that many name and value pairs.
	case -98:	// method response
	    {
		try {
		    ByteBuffer buff = msg.getBuffer();
		    Object result = reader.readValue(buff);
		    int c = ValueReader.readCount(buff);
		    // One slot more than the count, so a response with c = 2 gives an array of length 3
		    // with the return value first.
		    Object[] outs = new Object[c+1];
		    outs[0] = result;
		    for (int i=0; i < c; i++) {
			// The output name is read only to move past it in the buffer; outputs are kept by
			// position alone.
			ValueReader.readString(buff);   // Ignore field names..
			outs[i+1] = reader.readValue(buff);
		    }
		    return outs;
		}
		catch (Exception e) {
		    logger.
			warnMessage(
			     " qq! " + disp.getConnectionName() +
			     " " + queue.getRequestNumber() + " " + e);
		    logger.
			warnMessage(
			    " qq! ... while processing " + msg.toString(true));
		    throw e;
		}
	    }


	default:
	    throw new RuntimeException("Unexpected: " + msg);
	}
    }


    /**
     * Collects every non-null result into a list in arrival order and treats any partial failure
     * as fatal.
     */
    private static class CollectingReceiver implements Receiver {
	private List list = new ArrayList();

	public void process(Object x)
	{
	    // Null results are dropped, so the list and enumerations hold only real objects.
	    if (x != null)
		list.add(x);
	}

	public void partialFailure(Exception t)
	    throws Exception
	{
	    throw t;
	}

	public List getList() { return list; }
	public Iterator getIterator() { return list.iterator(); }
	/**
	 * Each call returns a new Enumeration starting at the front of the same list.
	 */
	public Enumeration getEnumeration() {
	    return new IteratorToEnumeration(list.iterator());
	}
    }

    /**
     * Callbacks used by process: one call per decoded result, and one per partial failure, which
     * may throw to stop the request.
     */
    private interface Receiver {
	void process(Object x);
	void partialFailure(Exception t)
	    throws Exception;
    }
}
