/*
 * Runs the agent side of the connection protocol. A listener thread accepts sockets, which are
 * plain or SSL depending on a system property. It drops peers that are not on an optional address
 * list and builds one dispatcher per socket through a Factory. Each dispatcher handles the
 * handshake, namespace selection, version queries and event subscriptions on the calling thread.
 * Other requests run as Jobs on one thread pool that every dispatcher shares. Streaming replies
 * register a per-request queue so that a cancel message can stop output for that request. Every
 * request handler replies with either a result or a failure keyed by the request number.
 */
package com.talranix.cxws.agency.agent;

import com.talranix.cxws.AssociatorReceiver;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxEventListener;
import com.talranix.cxws.CxEventService;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxNamedListener;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LogContext;
import com.talranix.cxws.LoggingSymbols;
import com.talranix.cxws.agency.ActiveMessageQueue;
import com.talranix.cxws.agency.Message;
import com.talranix.cxws.agency.MessageDispatcher;
import com.talranix.cxws.agency.MessageHandler;
import com.talranix.cxws.agency.MessageQueue;
import com.talranix.cxws.agency.MessageWriter;
import com.talranix.cxws.agency.ValueReader;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.cxws.utils.ThreadPool;
import com.talranix.log.TalraNixPriority;
import com.talranix.version.Version;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Dispatcher for one agent connection. The Job, receiver and handler helper classes defined below
 * carry each request from decoding to reply.
 */
public class AgentMessageDispatcher extends MessageDispatcher implements LoggingSymbols
{
    /**
     * Size of the shared pool, read once from the system property cxws.agent.nthreads, with 10
     * used when the property is absent.
     */
    private static int nthreads = Integer.getInteger("cxws.agent.nthreads",
							    10).intValue();

    /**
     * Static, so one pool of nthreads workers serves the requests of every connection in the
     * process.
     */
    private static ThreadPool threadPool = new ThreadPool(nthreads, "Agent");

    /**
     * Factory that startAccepting can use to build one AgentMessageDispatcher for each accepted
     * socket.
     */
    public static class DefaultFactory implements Factory {

	public MessageDispatcher makeDispatcher(Socket socket,
						GatekeeperImpl.Authenticator auth,
						String nativeCodeVersion)
		throws IOException {
	    return new AgentMessageDispatcher(socket, auth, nativeCodeVersion);
	}
    }

    /**
     * Determine whether IP address is authorized for this server.
     *
     * @param	remoteIP   Remote IP address
     * @param	mgmtServerIPs   List of IP addresses to accept connections from.
     * @return	true if authorized, false otherwise.
     */
    private static boolean isAuthorizedIP(String remoteIP, List mgmtServerIPs)
    {
	// The loop stops at the first match. An empty list matches nothing, so every host is refused;
	// a null list is never passed here, because startAccepting skips the check in that case.
	boolean isAuthorized = false;
        Iterator it = mgmtServerIPs.iterator();
        while(it.hasNext()) {
	    // Each entry is compared through toString and without regard to case, so entries may be
	    // any objects whose text is a dotted address.
	    if (remoteIP.equalsIgnoreCase(it.next().toString())) {
		isAuthorized = true;
		break;
	    }
        }
	return isAuthorized;
    }


    /**
     * Starts one listener thread per call and returns at once. The server socket is bound before
     * the thread starts, so a bind failure reaches the caller as an IOException.
     */
    public static void startAccepting(final InetAddress host,
				      final int port,
				      final GatekeeperImpl.Authenticator auth,
				      final String nativeCodeVersion,
				      final Factory factory,
				      final List mgmtServerIPs)
	    throws java.io.IOException
    {
	// When the SSL context cannot be built, this is null, and the first accept inside the thread
	// then fails with a Throwable that ends the listener.
	final ServerSocket ssock = createServerSocket(host, port);
	final String addr = host.getHostAddress();

	new Thread("AgentListener-" + addr + ":" + port) {
		public void run() {
		    LogContext.enter("Listener");
		    try {
			while (true) {
			    // An IOException from accept leaves the while loop through the outer catch, and
			    // the listener then stops for good.
			    Socket sock = ssock.accept();

			    // A null mgmtServerIPs turns filtering off. Otherwise the refused socket is
			    // closed, and the loop goes on to the next accept.
			    if (mgmtServerIPs != null &&
				!isAuthorizedIP(sock.getInetAddress()
				    .getHostAddress(), mgmtServerIPs)) {
				logger.infoMessage(addr + ":" + port +
				    " blocks connection from unauthorized host " +
				sock.getInetAddress().getHostAddress() + ":" +
				sock.getPort());
				sock.close();
				continue;
			    }
			    logger.infoMessage(addr + ":" + port +
				" accepts connection from " +
				sock.getInetAddress().getHostAddress() + ":" +
				sock.getPort());

			    // An IOException in this block affects only this socket: the socket is closed and
			    // the loop keeps accepting.
			    try {
			    // Only writes diagnostics. Getting the input stream forces an IOException for a
			    // socket that cannot be used, which sends it to the catch below.
			    if ( !sock.isConnected() ) {
				logger.warnMessage(
				    "Newly-accepted socket is not connected.");
				logger.infoMessage( "New socket is " + 
						(sock.isBound() ? "" : "not ")
						+ "bound.");
				logger.infoMessage( "New socket is " + 
						(sock.isClosed() ? "" : "not ")
						+ "closed.");
				logger.infoMessage( "New socket's inet "
					+ "address is " + sock.getInetAddress());
				logger.infoMessage( "New socket's input stream is " +
						(sock.isInputShutdown() ? "" : "not ") + 
						"shutdown.");
				logger.infoMessage( "New socket's output stream is " +
						(sock.isOutputShutdown() ? "" : "not ") + 
						"shutdown.");
				// This might cause an IOException. That's OK.
				// If it does then this connection is dropped
				// and the listener goes on accepting.
				sock.getInputStream();
			    }

			    // A dispatcher that reports itself not connected is still started; only a warning
			    // is logged.
			    MessageDispatcher disp =
				factory.makeDispatcher(sock,
							auth,
							nativeCodeVersion);
			    if ( !disp.isConnected() ) {
				logger.warnMessage(
				    "Newly-constructed message dispatcher is not connected.");
			    }

			    disp.start();
			    } catch (IOException e) {
				logger.infoMessage(e.toString());
				// Errors while closing the dropped socket are ignored, so the listener keeps
				// running.
				try {
				    sock.close();
				} catch (IOException ce) {
				}
			    }
			}
		    } catch (IOException e) {
			logger.infoMessage(e.toString());
		    } catch (Throwable e) {
			// Any other Throwable also ends the listener, but it is logged as a warning together
			// with its stack trace.
			logger.warnMessage("Unexpected exit from listener", e);
		    } finally {
			logger.infoMessage("No longer listening on " + addr +
					    " port " + port);
		    }
		}
	    }.start();
    }


    /**
     * When the cxws.agent.inclear system property is true, the listener uses a plain server socket
     * and no SSL socket.
     */
    private static boolean useClearSockets =
			Boolean.getBoolean("cxws.agent.inclear");

    /**
     * Process-wide flag, so the cipher suite list is traced at most once, for the first SSL socket
     * created while TRACE3 is on.
     */
    private static boolean loggedSslInfo = false;

    /**
     * Binds to the given interface with a backlog of 50. Returns null when the SSL context cannot
     * be created or initialised; those errors are printed, not thrown.
     */
    private static ServerSocket createServerSocket(InetAddress nicAddress,
						   int port)
						throws java.io.IOException{
	if ( useClearSockets )
	{
	    return ServerSocketFactory.getDefault().createServerSocket(port, 50, nicAddress);
	}

	ServerSocketFactory ssf = null;
	try {
		// Initialising with null arguments makes the context use the default key managers, trust
		// managers and random source.
		final SSLContext ctx = SSLContext.getInstance("SSL");
		ctx.init(null, null, null);
		ssf = ctx.getServerSocketFactory();
	} catch (final NoSuchAlgorithmException e) {
		e.printStackTrace();
	} catch (final KeyManagementException e) {
		e.printStackTrace();
	}
	if (ssf != null )
	{
	    final SSLServerSocket sock =
	      (SSLServerSocket) ssf.createServerSocket(port, 50, nicAddress);
		    // The socket accepts only these five suites. The enabled and supported lists traced
		    // below show what the provider actually accepted.
		    final String enabledCipherSuites[] =
			      { "SSL_DH_anon_WITH_RC4_128_MD5",
				"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
				"SSL_DH_anon_WITH_DES_CBC_SHA",
				"SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
				"SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA" };
	    sock.setEnabledCipherSuites(enabledCipherSuites);
	    if ( ! loggedSslInfo && logger.isEnabledFor(TalraNixPriority.TRACE3))
	    {
		logger.trace3("Server socket has these cipher suites:");
		final String[] ciphers = sock.getEnabledCipherSuites();
		for ( int i = 0; i < ciphers.length; i++ )
		    logger.trace3("  Enabled:   " + ciphers[i]);
		final String[] ciphers2 = sock.getSupportedCipherSuites();
		for ( int i = 0; i < ciphers2.length; i++ )
		    logger.trace3("  Supported: " + ciphers2[i]);
		logger.trace3("End of cipher suites.");
		loggedSslInfo = true;
	    }
	    return sock;
	}
	else return null;
    }

    /**
     * Context for each message on one connection. It carries the namespace that the instance and
     * class handlers resolve names against.
     */
    public class AgentContext extends MessageDispatcher.Context {
	private CxNamespace namespace;

	/**
	 * Used by makeContext. The namespace stays null until a set-namespace message (code -126)
	 * arrives, so until then handlers that read it get null.
	 */
	protected AgentContext(MessageWriter out) {
	    super(out);
	}

	public AgentContext(CxNamespace namespace, MessageWriter out) {
	    super(out);

	    this.namespace = namespace;
	}
	public CxNamespace getNamespace() {
	    return namespace;
	}
	private void setNamespace(CxNamespace ns) {
	    namespace = ns;
	}
    };


    /**
     * Checks the user name and password sent in hello. Requests other than hello depend on the
     * authenticated flag set there.
     */
    private GatekeeperImpl.Authenticator auth;
    private String nativeCodeVersion;

    /**
     * The writer is always an AgentMessageWriter, and the handlers rely on that when they cast
     * getMessageWriter().
     */
    protected AgentMessageDispatcher(Socket socket,
				     GatekeeperImpl.Authenticator auth,
				     String nativeCodeVersion)
	    throws IOException {
	super(socket,
		new AgentMessageWriter(socket.getOutputStream(),
					socket.getInetAddress()
					    .getHostAddress()));
	this.auth = auth;
	this.nativeCodeVersion = nativeCodeVersion;
	// A client that closes its end ends the dispatcher without close(): its listeners go then.
	register(new MessageDispatcher.Listener() {
		public void onClose(MessageDispatcher disp) {
		    unregisterListeners();
		}
	    });
    }

    /**
     * Event listeners created for code -123. They are stopped when close runs, when the peer
     * closes, or when the dispatcher is finalized.
     */
    private List listeners = new ArrayList();

    /**
     * Stops the event listeners before the base close, so no indication is sent to a writer that
     * is closing.
     */
    public void close() 
    {
	unregisterListeners();
	super.close();
    }

    protected void finalize() throws Throwable 
    {
	unregisterListeners();
	super.finalize();
    }

    /**
     * Stops each listener in the list, but does not remove it from the list.
     */
    private void unregisterListeners()
    {
	for ( int i = 0; i < listeners.size(); i++ )
	    CxEventService.stopListeningWith((CxEventListener)listeners.get(i));
    }

    /**
     * Codes -128, -126, -124 and -123 are answered on the calling thread. The request codes from
     * -120 down to -93 are queued on the shared pool, and any other code goes to the base class.
     * An IOException while handling closes the whole connection.
     */
    public void handle(Message msg) {
	try {
	    switch (msg.getCode()) {
	    case -128:
		hello(msg);
		return;
	    // Reads a count followed by that many name segments and joins them with a leading slash
	    // each, so the count 2 with "root" and "cimv2" gives "/root/cimv2".
	    case -126:
		try {
		    StringBuffer sb = new StringBuffer();
		    ByteBuffer buff = msg.getBuffer();
		    int c = ValueReader.readCount(buff);
		    for (int i = 0; i < c; i++) {
			sb.append('/')
			    .append(ValueReader.readString(buff));
		    }
		    msg.consumed();
		    CxNamespace ns =
			CxNamespace.getExistingNamespace(sb.toString());
		    setNamespace(ns);
		    return;
		} catch (NamespaceNotFoundException e) {
		    logger.warnMessage("SetNamespace failed", e);
		    // When the requested namespace is not found, falls back to root/cimv2 if that
		    // namespace exists. Otherwise the current namespace is kept.
		    CxNamespace ns =
			CxNamespace.getExistingNamespaceOrNull("root/cimv2");
		    if (ns != null)
			setNamespace(ns);
		    return;
		}
	    // Replies with eight strings: a summary line, then the version parts and the build user.
	    // The last string is the native code version, which may be null.
	    case -124:
		try {
		    msg.consumed();
		    ((AgentMessageWriter)getMessageWriter())
			.writeValueMessage(msg.getTwo(),
				new String[]
				{ "CXWS version " +
					Version.getVersionStringDotSeparated() +
					(nativeCodeVersion == null ?
						" (no native code)" :
						" (native code: " +
						nativeCodeVersion + ")") +
					    " by " + Version.getBuildUser(),
				  Version.getVersionMajorNumber(),
				  Version.getVersionMinorNumber(),
				  Version.getVersionSmallNumber(),
				  Version.getBuildNumber(),
				  Version.getVersionServicePack(),
				  Version.getBuildUser(),
				  nativeCodeVersion });
		} catch (IOException e) {
		    logger.warn(e);
		    close();
		}
		return;

	    // Subscribes this connection to events. Each indication is written back under the listener
	    // name, and that name is also the reply. The name is the connection name plus the current
	    // time in milliseconds.
	    case -123:
		{
		    final short reqno = msg.getTwo();
		    msg.consumed();
		    final String name = getFullConnectionName() + "/" +
					System.currentTimeMillis();
		    CxEventListener listener = new CxNamedListener()
			    {
				public void receive(CxInstance indication)
				    throws Exception {
				    ((AgentMessageWriter)getMessageWriter())
					.writeIndication(name, indication);
				}
				public String getName() {
				    return name;
				}
			    };
		    // Kept in the list so that close, onClose or finalize can stop the listener.
		    listeners.add(listener);
		    CxEventService.startListeningWith(listener);
		    ((AgentMessageWriter)getMessageWriter())
			    .writeValueMessage(reqno, name);
		    return;
		}
	    // Both codes go to enumerateInstances. That method reads an extra flags word only for -94.
	    case -120:
	    case -94:
		// Each Job records its start time when it begins to run, so status logging can tell how
		// long it has been running. Time spent waiting in the queue is not counted.
		threadPool.execute(new Job(msg) { public void run() {
		    start();
		    enumerateInstances(msg, this);
		} } );
		return;

	    case -93:
		threadPool.execute(new Job(msg) { public void run() {
		    start();
		    associators(msg, this);
		} } );
		return;
	    case -115:
	    case -114:
		threadPool.execute(new Job(msg) { public void run() {
		    start();
		    invokeMethod(msg, this);
		} } );
		return;

	    case -118:
		threadPool.execute(new Job(msg) { public void run() {
		    start();
		    createInstance(msg, this);
		} } );
		return;

	    case -117:
		threadPool.execute(new Job(msg) { public void run() {
		    start();
		    setProperties(msg, this);
		} } );
		return;
	    case -116:
		threadPool.execute(new Job(msg) { public void run() {
		    start();
		    deleteInstance(msg, this); 
		} } );
		return;
	    case -95:
		threadPool.execute(new Job(msg) { public void run() {
		    start();
		    enumerateClasses(msg, this);
		} } );
		return;
	    case -96:
		threadPool.execute(new Job(msg) { public void run() {
		    start();
		    AgentMessageDispatcher.this.getClass(msg, this);
		} } );
		return;
	    default:
		super.handle(msg);
	    }
	} catch (IOException e) {
	    logger.warn(e);
	    close();
	}
    }

    /**
     * Streams every matching instance of the class and then writes message -104 with the request
     * number. A cancel for this request stops further instance writes, but the enumeration itself
     * runs to completion.
     */
    protected void enumerateInstances(Message msg, Job job) {
	AgentContext context = (AgentContext)msg.getContext();
	CxNamespace namespace = context.getNamespace();
	AgentMessageWriter out = (AgentMessageWriter)getMessageWriter();
	MessageDispatcher dispatcher = context.getMessageDispatcher();

	ByteBuffer buff = msg.getBuffer();
	short reqno = buff.getShort();
	int flags = 0;
	// For -120 the flags stay 0 and no flags word is read from the buffer.
	if ( msg.getCode() == -94 )
	    flags = buff.getInt();
	AgentValueReader reader = new AgentValueReader(namespace);
	String classname = AgentValueReader.readString(buff);
	try {
	    CxCondition cond = reader.readCondition(buff);
	    msg.consumed();

	    CancelableInstanceReceiver rcvr =
		new CancelableInstanceReceiver(cond, out,
					dispatcher.getConnectionName(),
					reqno, flags);
	    // The queue sends later messages for this request number to the receiver's cancel handler.
	    // It is registered before the enumeration starts and unregistered in the finally block, so
	    // a cancel can arrive while results are being written.
	    MessageQueue q = new ActiveMessageQueue(reqno, rcvr.handler);

	    register(q);
try {
	    String jobName = getConnectionName() + " " + reqno +
					" enumerateInstances(" + classname +
					", " + cond + ")";
	    job.setJobName(jobName);
	    logger.trace1("=> " + jobName);
	    try {

		CxClass cc = namespace.getClass(classname);

		// Instances reach the receiver's accept and partialFailure callbacks while this call runs.
		cc.getAllInstances(cond, rcvr);

		// Written even if the client cancelled, as long as the writer is still open.
		if ( !out.isClosed() )
		    out.writeMessage((byte) -104, reqno);

	    } catch (Throwable t) {

		logger.warnMessage(" !! " + jobName + " failed", t);

		try {
		    if ( !out.isClosed() )
			out.writeFailure(reqno, t);
		} catch (IOException e) {
		    close();
		}

	    } finally {

		logger.trace1("<= " + jobName);

	    }

	} finally {

	    unregister(q);

	}

} catch ( final IOException t )
{
		logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				    + " enumerateInstances " + classname + " failed (IO)", t);

		close();
} catch ( final Throwable t )
{
		logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				    + " enumerateInstances " + classname + " failed (outer)", t);

		try {
		    if ( !out.isClosed() )
			out.writeFailure(reqno, t);
		} catch (IOException e) {
		    close();
		}
	}
    }

    /**
     * Code -115 reads an instance and makes an instance call. Any other code reads a class name
     * and calls the method on the class without an instance. Output parameters are written
     * together with the values returned by the call.
     */
    protected void invokeMethod(Message msg, Job job) {
	AgentContext context = (AgentContext)msg.getContext();
	ByteBuffer buff = msg.getBuffer();
	short reqno = buff.getShort();

	try{
	    AgentValueReader reader = new AgentValueReader(context.getNamespace());
	    Object receiver = null;
	    CxClass rcvrClass = null;
	    if ( msg.getCode() == -115 ) {
		CxInstance inst = (CxInstance)reader.readValue(buff);
		receiver = inst;
		rcvrClass = inst.getCimClass();
	    }
	    else {
		String classname = AgentValueReader.readString(buff);
		receiver = rcvrClass = context.getNamespace()
						.getClass(classname);
	    }
	    String mname = AgentValueReader.readString(buff);

	    {
		String jobName = getConnectionName() + " " + reqno +
				    " invoke " + mname;
		job.setJobName(jobName);
		logger.trace1("=> " + jobName);
	    }

	    try {
		CxMethod m = rcvrClass.getMethod(mname);

		// Arguments are passed by position. Each argument's name is read only to move past it in
		// the buffer.
		int c = AgentValueReader.readCount(buff);
		Object[] inArguments = new Object[c];

		for ( int i = 0; i < c; i++ ) {
		    // argument name is not used; arguments are positional
		    AgentValueReader.readString(buff);
		    Object value = reader.readValue(buff);

		    inArguments[i] = value;
		}

		msg.consumed();
		// A CxInstance receiver uses invoke. A class receiver uses invokeStatic.
		Object[] outs = receiver instanceof CxInstance ?
		    m.invoke((CxInstance)receiver, inArguments) :
			m.invokeStatic(inArguments);
		if ( !getMessageWriter().isClosed() )
		    ((AgentMessageWriter)getMessageWriter())
			.writeMethodResponse(reqno,
			    m.getOutputParameters(), outs);

	    } finally {

		logger.trace1("<= " + getConnectionName() + " " + reqno
				+ " invoke " + mname);

	    }
	} catch (Throwable t) {
	    logger.warnMessage(" !! " + getConnectionName() + " " + reqno +
				" invoke failed", t);
	    try {
		((AgentMessageWriter)getMessageWriter()).writeFailure(reqno, t);
	    } catch (IOException e) {
		close();
	    }
	}
    }

    /**
     * Reads the class name and then the property assignments checked against that class. Creates
     * the instance and replies with the new instance. Any Throwable becomes a failure reply, and
     * only an IOException while writing that reply closes the connection.
     */
    protected void createInstance(Message msg, Job job) {
	AgentContext context = (AgentContext)msg.getContext();
	ByteBuffer buff = msg.getBuffer();
	short reqno = buff.getShort();

	try{
	    AgentValueReader reader = new AgentValueReader(context.getNamespace());
	    String cname = AgentValueReader.readString(buff);
	    {
		String jobName = getConnectionName() + " " + reqno +
					    " createInstance " + cname;
		job.setJobName(jobName);
		logger.trace1("=> " + jobName);
	    }
	    try {
		CxClass cc = context.getNamespace().getClass(cname);
		// Assignments can be read only after the class is resolved, because they are read against
		// it.
		CxProperty.Assignment[] assignments =
		    reader.readAssignments(cc, buff);
		msg.consumed();
		CxInstance inst = cc.createInstance(assignments);
		if ( !getMessageWriter().isClosed() )
		    ((AgentMessageWriter)getMessageWriter())
			.writeValueMessage(reqno, inst);

	    } finally {

		logger.trace1("<= " + getConnectionName() + " " + reqno
				+ " createInstance " + cname);

	    }
	} catch (Throwable t) {
	    logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				+ " createInstance failed", t);
	    try {
		((AgentMessageWriter)getMessageWriter()).writeFailure(reqno, t);
	    } catch (IOException e) {
		close();
	    }
	}
    }

    /**
     * Finds the instance matching the condition and applies the assignments. Replies with a null
     * value when it succeeds.
     */
    protected void setProperties(Message msg, Job job) {
	AgentContext context = (AgentContext)msg.getContext();
	ByteBuffer buff = msg.getBuffer();
	short reqno = buff.getShort();

	logger.trace1("=> " + getConnectionName() + " " + reqno
			+ " setProperties");

	try{
	    AgentValueReader reader = new AgentValueReader(context.getNamespace());
	    CxCondition cond = reader.readCondition(buff);
	    CxInstance inst = CxInstance.getInstance(cond);
	    CxProperty.Assignment[] assignments =
		reader.readAssignments(inst.getCimClass(), buff);
	    msg.consumed();
	    // force is called before any change, here and in deleteInstance, each time after the
	    // buffer is marked consumed.
	    inst.force();
	    inst.setProperties(assignments);
	    if ( !getMessageWriter().isClosed() )
		((AgentMessageWriter)getMessageWriter())
		    .writeValueMessage(reqno, null);
	} catch (final Throwable t) {
	    logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				+ " setProperties failed", t);
	    try {
		((AgentMessageWriter)getMessageWriter()).writeFailure(reqno, t);
	    } catch (IOException e) {
		close();
	    }

	} finally {

	    logger.trace1("<= setProperties");

	}

    }

    /**
     * Finds the instance from the condition, forces and destroys it, and replies with a null
     * value.
     */
    protected void deleteInstance(Message msg, Job job) {
	AgentContext context = (AgentContext)msg.getContext();
	ByteBuffer buff = msg.getBuffer();
	short reqno = buff.getShort();

	logger.trace1("=> " + getConnectionName() + " " + reqno
			+ " deleteInstance");

	try{
	    AgentValueReader reader = new AgentValueReader(context.getNamespace());
	    CxCondition cond = reader.readCondition(buff);
	    CxInstance inst = CxInstance.getInstance(cond);
	    msg.consumed();
	    inst.force();
	    inst.destroy();
	    if ( !getMessageWriter().isClosed() )
		((AgentMessageWriter)getMessageWriter())
		    .writeValueMessage(reqno, null);
	} catch (final Throwable t) {
	    logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				+ " deleteInstance failed", t);
	    try {
		((AgentMessageWriter)getMessageWriter()).writeFailure(reqno, t);
	    } catch (IOException e) {
		close();
	    }

	} finally {

	    logger.trace1("<= deleteInstance");

	}

    }

    /**
     * An empty class name means the namespace as a whole. Bit 0x10 of the flags picks direct
     * subclasses or top classes instead of all of them. Each class is written with the flags, and
     * message -104 follows after the last one.
     */
    protected void enumerateClasses(Message msg, Job job) {
	AgentContext context = (AgentContext)msg.getContext();
	ByteBuffer buff = msg.getBuffer();
	short reqno = buff.getShort();

	logger.trace1("=> " + getConnectionName() + " " + reqno
					+ " enumerateClasses");

	try{
	    int flags = buff.getInt();
	    String cname = ValueReader.readString(buff);
	    msg.consumed();

	    boolean shallow = (flags & 0x10) != 0;
	    CxClass cc = cname.length() == 0 ? null : context.getNamespace().getClass(cname);
	    // Without a class name: the namespace's top classes, or all of its classes.
	    Iterator subs = cc == null ? (shallow ? context.getNamespace().getTopClasses() :
					  context.getNamespace().getClasses()) :
			    shallow ?  cc.getDirectSubclasses() :
				       cc.getAllSubclasses();
	    while ( subs.hasNext() )
		((AgentMessageWriter)getMessageWriter())
		    .writeValueMessage(reqno, (CxClass)subs.next(), flags);
		
	    // Uses the inherited out field, while the class writes above go through
	    // getMessageWriter().
	    if ( !out.isClosed())
		out.writeMessage((byte) -104, reqno);

	} catch (final Throwable t) {
	    logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				+ " enumerateClasses failed", t);
	    try {
		((AgentMessageWriter)getMessageWriter()).writeFailure(reqno, t);
	    } catch (IOException e) {
		close();
	    }
	} finally {
	    logger.trace1("<= enumerateClasses");
	}
    }

    /**
     * Resolves one class in the current namespace and writes it with the request flags.
     */
    protected void getClass(Message msg, Job job) {
	AgentContext context = (AgentContext)msg.getContext();
	ByteBuffer buff = msg.getBuffer();
	short reqno = buff.getShort();
	logger.trace1("=> " + getConnectionName() + " " + reqno + " getClass");
	try{
	    int flags = buff.getInt();
	    String cname = ValueReader.readString(buff);
	    msg.consumed();
	    CxClass cc = context.getNamespace().getClass(cname);
	    ((AgentMessageWriter)getMessageWriter())
		.writeValueMessage(reqno, cc, flags);
	} catch (final Throwable t) {
	    logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				+ " getClass failed", t);
	    try {
		((AgentMessageWriter)getMessageWriter()).writeFailure(reqno, t);
	    } catch (IOException e) {
		close();
	    }
	} finally {
	    logger.trace1("<= getClass");
	}
    }

    /**
     * Finds the origin instance from a class name and a condition, then streams the objects
     * returned by getReferences. Empty role and result-role strings become null, and empty
     * association or result-class names become null classes.
     */
    protected void associators(Message msg, Job job) {
	AgentContext context = (AgentContext)msg.getContext();
	CxNamespace namespace = context.getNamespace();
	AgentMessageWriter out = (AgentMessageWriter)getMessageWriter();
	MessageDispatcher dispatcher = context.getMessageDispatcher();

	ByteBuffer buff = msg.getBuffer();
	short reqno = buff.getShort();
	int flags = buff.getInt();
	AgentValueReader reader = new AgentValueReader(namespace);
	String assocName = AgentValueReader.readString(buff);
	String roleName = AgentValueReader.readString(buff);
	if (roleName.length() == 0)
	    roleName = null;
	String resultClassName = AgentValueReader.readString(buff);
	String resultRole = AgentValueReader.readString(buff);
	if (resultRole.length() == 0)
	    resultRole = null;
	String classname = AgentValueReader.readString(buff);
	try {
	    CxCondition cond = reader.readCondition(buff);
	    msg.consumed();

	    CxClass oc = namespace.getClass(classname);
	    CxInstance origin = CxInstance.getInstance(oc, cond);
	    CxClass ac = assocName.length() == 0 ? null :
						namespace.getClass(assocName);
	    CxClass rc = resultClassName.length() == 0 ? null :
					namespace.getClass(resultClassName);

	    String connName = dispatcher.getConnectionName();

	    CancelableInstanceReceiver finalReceiver =
		new CancelableInstanceReceiver(CxCondition.ALWAYS, out, connName,reqno, flags);
	    // With flag bit 0x20, results pass through an AssociatorReceiver built from the origin,
	    // the result role and the result class. Otherwise references go straight to the cancelable
	    // receiver.
	    InstanceReceiver rcvr = (flags & 0x20) != 0 ?
		new AssociatorReceiver(origin, resultRole, rc, finalReceiver) :
		(InstanceReceiver)finalReceiver;
	    // The cancel handler always belongs to finalReceiver, so a cancel also stops output that
	    // arrives through the wrapping AssociatorReceiver.
	    MessageQueue q = new ActiveMessageQueue(reqno, finalReceiver.handler);

	    register(q);
try {
	    String jobName = getConnectionName() + " " + reqno +
					" associators(" + classname +
					", " + cond + ")";
	    job.setJobName(jobName);
	    logger.trace1("=> " + jobName);
	    try {

		origin.getReferences(roleName, ac, true, rcvr);

		if ( !out.isClosed() )
		    out.writeMessage((byte) -104, reqno);

	    } catch (Throwable t) {

		logger.warnMessage(" !! " + jobName + " failed", t);

		try {
		    if ( !out.isClosed() )
			out.writeFailure(reqno, t);
		} catch (IOException e) {
		    close();
		}

	    } finally {

		logger.trace1("<= " + jobName);

	    }

	} finally {

	    unregister(q);

	}

} catch ( final IOException t )
{
		logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				    + " associators " + classname + " failed (IO)", t);

		close();
} catch ( final Throwable t )
{
		logger.warnMessage(" !! " + getConnectionName() + " " + reqno
				    + " associators " + classname + " failed (outer)", t);

		try {
		    if ( !out.isClosed() )
			out.writeFailure(reqno, t);
		} catch (IOException e) {
		    close();
		}
	}
    }

    /**
     * Reads the client's protocol number as an unsigned 16-bit value, then a user name and a
     * password. On success it lowers protocol to the client's number if that is smaller. For
     * example, a client that sends 3 to a server at 5 gets 3 back, and all later messages use 3.
     */
    private void hello(Message m) throws IOException {
	ByteBuffer buff = m.getBuffer();
	int t = 0xFFFF&buff.getShort();
	String username = ValueReader.readString(buff);
	String password = ValueReader.readString(buff);
	m.consumed();
	if ( auth.authenticate(username, password) ) {
	    if ( t < protocol )
		protocol = t;
	    out.writeMessage((byte) -111, (short)protocol);
	    authenticated = true;
	} else {
	    logger.getLogger().info("Authentication FAILED");
	    close();
	    // handle catches only IOException, so this exception leaves handle after the connection
	    // has been closed.
	    throw new RuntimeException("Authentication failed");
	}
    }

    /**
     * Every context this dispatcher makes is an AgentContext with no namespace, which is why the
     * handlers can cast msg.getContext() to AgentContext.
     */
    protected MessageDispatcher.Context makeContext()
    {
	return new AgentContext(out);
    }

    public void setNamespace(CxNamespace ns)
    {
	((AgentContext)getContext()).setNamespace(ns);
    }

    /**
     * A pool task that keeps a readable name and a start time, which writeMoreStatusToLog uses.
     */
    protected static abstract class Job implements Runnable
    {
	private String name;
	private long started;

	/**
	 * The default name comes from the connection, the request number and the message. Handlers
	 * replace it with a more detailed name once they have decoded the request.
	 */
	public Job(Message msg)
	{
	    MessageDispatcher.Context ctx = msg.getContext();
	    name = ctx.getMessageDispatcher().getConnectionName() + " " +
		    msg.getRequestNumber() + " " + msg.toString();
	}
	public String getJobName()
	{
	    return name;
	}
	public void setJobName(String name)
	{
	    this.name = name;
	}
	/**
	 * Stays 0 until the task runs, and the status log reports 0 as an indeterminate time.
	 */
	protected void start()
	{
	    started = System.currentTimeMillis();
	}
	public long getWhenStarted()
	{
	    return started;
	}
    }
    protected static ThreadPool getThreadPool()
    {
	return threadPool;
    }

    /**
     * Writes each accepted instance back under one request number. It stops writing once the
     * request is cancelled or a write fails. Failures are recorded by clearing the interested
     * flag, not by throwing.
     */
    private static class CancelableInstanceReceiver extends InstanceReceiver
    {
	private final AgentMessageWriter out;
	private final short reqno;
	private final int flags;
	/**
	 * Set to false only by loseInterest. It is read by stillInterested and checked before every
	 * write.
	 */
	private boolean interested = true;
	private String connName;
	private MessageHandler handler;

	public CancelableInstanceReceiver(CxCondition cond,
					AgentMessageWriter out,
					String connName,
					short reqno,
					int flags)
	{
	    super(cond, logger);
	    this.out = out;
	    this.reqno = reqno;
	    this.flags = flags;
	    this.connName = connName;
	    // Installed as the handler of the request's ActiveMessageQueue, so a cancel message for
	    // this request clears the interested flag.
	    handler = new CancelMessageHandler(reqno, connName)
		{
		    protected void onCancel()
		    {
			loseInterest();
		    }
		};
	}
	public boolean stillInterested()
	{
	    return interested;
	}
	private void loseInterest()
	{
	    logger.infoMessage("Lost interest in request "
					+ reqno + " on " + connName);
	    interested = false;
	}

	/**
	 * An IOException here clears the interested flag, so later instances are skipped and the
	 * enumeration is not aborted.
	 */
	protected void accept(CxInstance inst)
	{
	    try {
		if ( interested )
		    out.writeValueMessageWithoutLogging(reqno, inst, flags);
	    } catch (IOException e) {
		loseInterest();
	    }
	}
	/**
	 * Logs the partial failure and sends it to the client only while the client is still
	 * interested.
	 */
	protected void partialFailure(PartialFailureException pfe)
	{
	    try {
		if ( interested ) {
		    logger.warnMessage(" !! " + connName + " " +
						reqno + " " + pfe);
		    out.writePartialFailure(reqno, pfe);
		}
	    } catch (IOException e) {
		loseInterest();
	    }
	}
    }

    private static abstract class CancelMessageHandler implements MessageHandler
    {
	private short reqno;
	private String connName;
	public CancelMessageHandler(short reqno, String connName)
	{
	    this.reqno = reqno;
	    this.connName = connName;
	}
	protected abstract void onCancel();
	/**
	 * The only message accepted on a running request is -125, which triggers onCancel. Any other
	 * code throws.
	 */
	public void handle(Message m)
	{
	    if ( m.getCode() == -125 ) {
		onCancel();
		logger.infoMessage(" XX " + connName + " " + reqno);
	    }
	    else
		throw new RuntimeException("Unexpected message on request "
						+ reqno);
	}
    }

    /**
     * Write status about this dispatcher to the log.
     * This prints how many jobs are queued in the thread pool,
     * how many are running, and which threads are running
     * which jobs.
     */
    public synchronized void writeMoreStatusToLog()
    {
	logger.infoMessage("");

	// Reports tasks waiting in the queue, then tasks currently running, with how long each one has
	// run.
	int ntasks = threadPool.getTaskCount();
	logger.infoMessage(" " + ntasks + " AgentMessageDispatcher job"
			    + (ntasks == 1 ? "" : "s")
			    + " queued in thread pool "
			    + threadPool.getPoolName());
	logger.infoMessage("");

	Runnable[] jobs = threadPool.getCurrentTasks();
	String[] threads = threadPool.getThreadNames();
	int njobs = countNonNull(jobs);

	logger.infoMessage(" " + njobs + " AgentMessageDispatcher job"
			    + (njobs == 1 ? "" : "s")
			    + " running in thread pool "
			    + threadPool.getPoolName()
			    + (njobs > 0 ? ":" : "."));

	// Assumes jobs[i] is being run by the thread named threads[i], so both arrays must come from
	// the same pool in the same order. Tasks that are not Jobs are left out.
	for ( int i = 0; i < jobs.length; i++ )
	    if ( jobs[i] instanceof Job ) {
		Job job = (Job)jobs[i];
		// The age is shown in whole seconds. For example, a Job started 4500 ms ago appears as 4
		// second(s).
		long s = job.getWhenStarted();
		logger.infoMessage("  For "
			+ (s == 0 ? "an indeterminate time" :
				((System.currentTimeMillis() - s) / 1000)
					+ " second(s)")
			+ " " + threads[i] + " has been running job "
			+ job.getJobName());
	    }
    }

    /**
     * Lets startAccepting build dispatchers of other types. DefaultFactory builds an
     * AgentMessageDispatcher.
     */
    public interface Factory
    {
	MessageDispatcher makeDispatcher(Socket socket,
					 GatekeeperImpl.Authenticator auth,
					 String nativeCodeVersion)
		throws IOException;
    }

}
