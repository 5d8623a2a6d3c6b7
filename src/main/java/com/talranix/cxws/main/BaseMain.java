/*
 * Starts a CIM extension server from a list of options made by putting the entries of a parameters
 * file ahead of the command-line arguments. The constructor copies an optional properties file
 * into system properties and reads the HTTP flags from them. init() then walks the options in
 * order: it sets flags, ports and listeners, parses any MOF files named, and may run one-off tools
 * that print and return. After that, initialMofLoad() loads the default MOF if no file was loaded
 * and purges unused classes if asked. The agent RMI and binary listeners and the HTTP(S) service
 * start last, with subclasses supplying the authenticator, native version, class-name setup and
 * hooks.
 */
package com.talranix.cxws.main;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxEventService;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.agency.agent.AgentMessageDispatcher;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.cxws.mofcompiler.MofParser;
import com.talranix.cxws.providers.WrappedJavaExceptionProviderInterface;
import com.talranix.cxws.providers.repository.RepositoryProvider;
import com.talranix.cxws.query.Query;
import com.talranix.cxws.query.QueryParser;
import com.talranix.cxws.utils.MofDistiller;
import com.talranix.version.Version;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.BindException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.PropertyConfigurator;

abstract class BaseMain extends StartCXWS
{
    /**
     * Name handed to getURL by initialMofLoad; that MOF is parsed only when no MOF file argument
     * has already been loaded.
     */
    private String m_mofName;
    /**
     * Noise level passed to every MofParser.parse call; -moftrace raises it from 1 to 3.
     */
    private int m_mofParserNoise = 1;
    /**
     * Set once any MOF parse succeeds, which makes initialMofLoad skip the default MOF.
     */
    private boolean m_mofLoaded = false;
    /**
     * Set by -purge and -distill and consumed by the next initialMofLoad call, which clears it so
     * classes are purged at most once per request.
     */
    private boolean m_purge = false;
    private boolean m_nodescription = false;
    /**
     * Cleared by -http, -https, -distill or the enableHttp/enableHttps properties; if it is still
     * true after the options are parsed, the agent service is forced on.
     */
    protected boolean assumeAgent = true;
    protected boolean startAgentService = false;
    protected boolean useInet6Addresses = false;
    protected boolean startAgentBinary = true;
    protected boolean startAgentRmi = false;
    protected boolean startHttp = false;
    protected boolean startHttps = false;

    private final static String CIMOM_PROPERTIES = "cxws.properties";
    /**
     * Relative paths resolve against the working directory: on non-Windows systems this file is
     * tried first, with the OLD name as fallback when it is unreadable, while Windows always uses
     * the WIN path.
     */
    private final static String CXWS_PARAMETERS_NEW = ".." + File.separator + "conf" + File.separator + "cim.extension.parameters";
    private final static String CXWS_LOG4J_PROPERTIES_FILE = ".." + File.separator + "conf" + File.separator + "cxlog4j.properties";
    private final static String CXWS_PARAMETERS_OLD = "cxws.host.parameters";
    private final static String CXWS_PARAMETERS_WIN = "conf" + File.separator + "cim.extension.parameters";

    protected abstract void initializeClassNames();
    protected abstract String getNativeCodeVersion();
    protected abstract GatekeeperImpl.Authenticator makeAuthenticator();

    static {
       initializeLogging();
    }

    public BaseMain(String mofName) {
       this(mofName,true);
    }
    /**
     * The properties file must be copied into system properties before setCimomProperties reads
     * enableHttp and enableHttps from them.
     */
    public BaseMain(String mofName, boolean initializeLogging) {
	m_mofName = mofName;

	readCimomProperties();
	setCimomProperties();
    }

    /**
     * The log4j.properties system property takes priority over the conf file; if neither gives a
     * URL, url stays null and is still passed to PropertyConfigurator.configure.
     */
    private static void initializeLogging() {
	URL url = null;
	String propfile = System.getProperty("log4j.properties");
	if (propfile != null) {
	    try {
		url = (new File(propfile)).toURL();
	    } catch (MalformedURLException e) {
		logger.warnMessage("Can't get cxlog4j.properties file " + propfile, e);
	    }
	} else {
	    // Try to get the properties file from the config directory if it is there.
	    File file = new File(CXWS_LOG4J_PROPERTIES_FILE);
	    if (file.canRead()) {
		try {
		    url = file.toURL();
		} catch (MalformedURLException e) {
		    logger.warnMessage("Can't get cxlog4j.properties file " + file.getAbsolutePath(), e);
		}
	    } else {
		logger.trace2("Cannot find " + CXWS_LOG4J_PROPERTIES_FILE + ".");
	    }
	}
	PropertyConfigurator.configure(url);
    }

    //  -on <ipaddr>         Listen on specified ip address
    //  -on <ipaddr>:<port>  Listen on specified ip address, port
    private static class ListenerPort {
	InetAddress addr;
	int port;
	public ListenerPort(InetAddress addr, int port) {
	    this.addr = addr;
	    this.port = port;
	}
	public ListenerPort(String address, int defaultPort) 
	    throws UnknownHostException
	{
	    int colon = address.lastIndexOf(':');
	    if (colon >= 0) {
		defaultPort = Integer.parseInt(address.substring(colon+1));
		address = address.substring(0, colon);
	    }
	    port = defaultPort;
	    addr = InetAddress.getByName(address);
	}
    }

    protected void init(String[] args)
	throws Exception
    {
	// Default binary agent port, matching the 4673 shown by usage(false); a gatekeeper or agent
	// interface port of 0 is passed to GatekeeperImpl unchanged.
	int agentPort = 4673;
	List listeners = null;
	List mgmtServerIP = null;
	int rmiPort = getDefaultPort();
	int gatekeeperPort = 0;
	int agentInterfacePort = 0;

	GatekeeperImpl.Authenticator authenticator = makeAuthenticator();

	int a = 0;
	boolean needToReadConfigFile = true;

	String [] print_args = args;

	// Pre-scan of the raw arguments: -version prints and returns before any file is read, and
	// -authenticate stops the parameters file from being merged, so only command-line credentials
	// take part.
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-version")) {
		System.out.println("CXWS for " + m_mofName);
		System.out.println("CXWS version " + 
				   Version.getVersionStringDotSeparated() +
				   ", built on " + Version.getBuildTime() + " by " +
				   Version.getBuildUser());
		return;
	    }
	    if (args[i].equals("-authenticate")) {
		needToReadConfigFile = false;
		break;
	    }
	}

	// Mark the server startup in the log.
	logger.infoMessage("####################################");


	// Concats command line arguments with contents of the parameters file.
	if (needToReadConfigFile) {
	    // Parameter-file entries come first and command-line arguments after them, so a later
	    // value of the same option is applied last.
	    print_args = readConfigFile(args);
	}

	// Each branch consumes its option; branches that take values advance a by one or two more, and
	// the a++ at the bottom moves to the next option.
	while (a < print_args.length) {
	    // Big if/else if structure.  Ugly.

	    if (print_args.length > a
		&& print_args[a].equals("-authenticate")) 
	    {
		// Prints "true" or "false" and returns without starting anything; a credential with no
		// colon, or any exception thrown while authenticating, prints "false". Only -credentials
		// options that come earlier in the list have wrapped the authenticator by this point.
		String creds = print_args[a+1];
		String chk = "false";
		try {
		    int col = creds.indexOf(':');
		    if (col != -1) {
			String username = creds.substring(0,col);
			String password = creds.substring(col+1);
			boolean result = authenticator.authenticate(username,password);
			chk = result ? "true" : "false";
		    }
		} catch (Exception e) { }
		System.out.println(chk);
		return;
	    } else if (print_args.length > a+1
	       && print_args[a].equals("-D")) 
	    {
		String sysParam = print_args[a+1];
		// The split limit of 2 keeps later equals signs in the value, so "a=b=c" sets a to "b=c";
		// with no equals sign the property is set to "1".
		String[] elements = sysParam.split("=",2);
		if(elements.length>1)
		    System.setProperty(elements[0],elements[1]);
		else
		    System.setProperty(elements[0],"1");
		a++;			//skip other arg
            } else if (print_args.length > a+1
                && print_args[a].equals("-U"))
            {
                System.getProperties().remove(print_args[a+1]);
		a++;	//skip other arg

	    } else if (print_args.length > a+1
                && print_args[a].equals("-port"))
            {
                agentPort = Integer.parseInt(print_args[a+1]);
		a++;
            } else if (print_args.length > a+1
                && print_args[a].equals("-on"))
            {
		// Repeated -on options add up; any -on stops the -agentnic address from being used as the
		// sole listener.
		if (listeners == null) listeners = new ArrayList();
		listeners.add(new ListenerPort(print_args[a+1], agentPort));
		a++;
	    } else if (print_args.length > a && 
		       print_args[a].equals("-agentrmi")) 
	    {
		startAgentRmi = true;
	    } else if (print_args.length > a && 
		       print_args[a].equals("-noport")) 
	    {
		startAgentBinary = false;
	    } else if (print_args.length > a+1 &&
		print_args[a].equals("-port1"))
	    {
		rmiPort = Integer.parseInt(print_args[a+1]);
		a++;	//skip other arg
	    } else if (print_args.length > a+1 &&
		print_args[a].equals("-port2"))
	    {
		gatekeeperPort = Integer.parseInt(print_args[a+1]);
		a++;	//skip other arg
	    } else if (print_args.length > a+1 &&
		print_args[a].equals("-port3"))
	    {
		agentInterfacePort = Integer.parseInt(print_args[a+1]);
		a++;	//skip other arg
	    } else if (print_args.length > a && print_args[a].equals("-purge")) {
		m_purge = true;
	    } else if (print_args.length > a && print_args[a].equals("-moftrace")) {
		setMofParserNoise(3);
	    } else if (print_args.length > a && print_args[a].equals("-help") ||
		       print_args.length > a && print_args[a].equals("-h")) {
		usage(false);
		return;
	    } else if (print_args.length > a && print_args[a].equals("-helpall")) {
		usage(true);
		return;
	    } else if (print_args.length > a && print_args[a].equals("-events")) {
		startGeneratingEvents();
	    } else if (print_args.length > a+1 && print_args[a].equals("-query")) {
		processQueries(print_args[a+1]);
		a++;
	    } else if (print_args.length > a && print_args[a].equals("-agent")) {
		startAgentService = true;
	    } else if (print_args.length > a && print_args[a].equals("-http")) {
		assumeAgent = false;
		startHttp = true;
	    } else if (print_args.length > a && print_args[a].equals("-https")) {
		assumeAgent = false;
		startHttps = true;
	    } else if (print_args.length > a+1 &&
		       print_args[a].equals("-agentnic")) {
		nicAddress = InetAddress.getByName(print_args[a+1]);
		a++;
	    } else if (print_args.length > a+1 &&
		       print_args[a].equals("-credentials")) {
		// Each -credentials wraps the current authenticator, so repeated options chain: a pair is
		// accepted if it matches any given pair or the base authenticator accepts it. A value with
		// no colon makes substring throw, which aborts init.
		String creds = print_args[a+1];
		int col = creds.indexOf(':');
		String uname = creds.substring(0,col);
		String pword = creds.substring(col+1);
		final GatekeeperImpl.Authenticator original = authenticator;
		authenticator = new GatekeeperImpl.Authenticator() {
			public boolean authenticate(String username,String password) {
			    return (uname.equals(username)) && (pword.equals(password))
				|| original.authenticate(username,password);
			}
		    };
		a++;
	    } else if (print_args.length > a && print_args[a].equals("-reloading")) {
		RepositoryProvider.setReloading(true);
	    } else if (print_args.length > a+2
		       && print_args[a].equals("-distill"))
	    {
		// Forces a purge and turns off the default agent start, loads the MOF now (the default one
		// if none is loaded yet), then writes the named namespace as MOF to the output file; it
		// consumes two values.
		m_purge = true;
		assumeAgent = false;
			
		if ((initialMofLoad()))
		{
		    CxNamespace ns = CxNamespace.getExistingNamespace(print_args[a+1]);
		    
		    String outputName = print_args[a+2];
		    File outputFile = new File(outputName);
		    PrintStream out = new PrintStream(new FileOutputStream(outputFile));
		    MofDistiller mof = new MofDistiller(ns,out,m_nodescription);
		    mof.distill();
		    out.close();
		}
		a+=2;
	    } else if (print_args.length > a &&
		       print_args[a].equals("-nodescr")) {
		m_nodescription = true;
	    } else if (print_args.length > a &&
                       print_args[a].equals("-where")) {
		CxClass.addWhereQualifiers(true);
	    } else if (print_args.length > a+1 &&
                       print_args[a].equals("-mgmtServerIP")) {
		if (mgmtServerIP == null) mgmtServerIP = new ArrayList();
		// The comma-separated list replaces any list given by an earlier -mgmtServerIP.
		mgmtServerIP = getMgmtServerIP(print_args[a+1]);
		a++;
	    } else {
		// A subclass hook returns the index of the next unconsumed argument; a larger index skips
		// the a++ below, so a hook at a=3 that uses arguments 3 and 4 returns 5.
		int newA = commandLineHook(print_args,a);
		if (newA > a)
		{
		    a = newA;
		    continue;
		}

		// Any argument left unclaimed is treated as a MOF file path; a missing file or failed
		// parse returns without starting any service.
		File file = new File(print_args[a]);

		if (!file.isFile()) {
		    System.err.println("File could not be opened: " + 
				       print_args[a]);
			
		    System.err.println("CIM Extension not started (Use -help option for usage information.)");
		    return;
		}
		URL url = file.toURL();

		if (!MofParser.parse(url, getMofParserNoise())) {
		    System.err.println("CIM Extension not started (Use -help option for usage information.)");
		    return;
		}
		m_mofLoaded = true;
	    }

	    a++;
	}

	// Unless an HTTP, HTTPS or distill option cleared assumeAgent, the agent service starts even
	// without -agent.
	if (assumeAgent) startAgentService = true;

	// Loads the default MOF if no file argument did, and runs a purge still pending from -purge;
	// purges and loads already done by -distill, -events or -query are not repeated.
	if (!initialMofLoad()) return;

	afterInitialMofHook();

	{
	    if (startAgentService) {
		// The RMI gatekeeper is started only with -agentrmi; the herald is printed only when
		// startService returns an address.
		if (startAgentRmi) {
		    InetAddress localhost =
			startService(new GatekeeperImpl(gatekeeperPort, agentInterfacePort, authenticator, getNativeCodeVersion()), rmiPort);
		    
		    if (localhost != null)
			printHerald(localhost);
		}
		
		if (startAgentBinary) {
		    // -agentnic restricts the listeners to its address unless -on names them.
		    if (listeners == null && nicAddress != null) {
			listeners = new ArrayList();
			listeners.add(new ListenerPort(nicAddress, agentPort));
		    }
		    try {
			startAgentService(listeners, agentPort, authenticator,mgmtServerIP);
		    } catch (BindException e) {
			// startAgentService has already logged and printed the bind failure, so the process
			// just exits with status 1.
			System.exit(1);
		    }
		}
		    
		initializeClassNames();
	    }
	    
	    if (startHttp || startHttps) {
		startHttpService(startHttp, startHttps, authenticator);
	    }
	}
	afterStartHook();
    }
    
    /**
     * With no listener list, one listener is made for every address of every network interface at
     * defaultPort; if that still leaves none, the local host address is used. IPv6 addresses are
     * skipped. The first bind failure is rethrown, so listeners later in the list are not started
     * while earlier ones keep accepting.
     */
    public void  startAgentService(List listeners, int defaultPort, GatekeeperImpl.Authenticator authenticator, List mgmtServerIP)
	throws IOException, UnknownHostException
    {
	if (listeners == null) {
	    listeners = new ArrayList();
	    // Bind to all interfaces and addresses.
	    for (Enumeration nics = NetworkInterface.getNetworkInterfaces();
		 nics != null && nics.hasMoreElements();)
	    {
		NetworkInterface nic = (NetworkInterface)nics.nextElement();
		for (Enumeration addrs = nic.getInetAddresses();
		     addrs.hasMoreElements();)
		{
		    InetAddress addr = (InetAddress)addrs.nextElement();
		    listeners.add(new ListenerPort(addr, defaultPort));
		}
	    }
	}
	if (listeners.isEmpty())
	    listeners.add(new ListenerPort(InetAddress.getLocalHost(),defaultPort));

	for (Iterator listeneriter = listeners.iterator();
	     listeneriter.hasNext();)
	{
	    ListenerPort lp = (ListenerPort)listeneriter.next(); 
	    // IPv6 addresses are skipped.
	    if (lp.addr instanceof Inet6Address) continue;

	    try {
		AgentMessageDispatcher.startAccepting(lp.addr,lp.port,authenticator,getNativeCodeVersion(), getDispatcherFactory(),mgmtServerIP);
		printHerald(lp.addr + ":" + lp.port);
	    } catch (BindException e) {
		String report = e.getMessage() + ": Unable to accept connections on " + lp.addr + " port " + lp.port;
		logger.infoMessage("### " + report);
		System.out.println();
		System.out.println((new Date()).toString());
		System.out.println(report);
		System.out.println();
		throw e;
	    }
	}
    }

    protected AgentMessageDispatcher.Factory getDispatcherFactory()
    {
	return new AgentMessageDispatcher.DefaultFactory();
    }

    /**
     * The default hook returns a unchanged, so unknown arguments fall through to MOF file
     * handling.
     */
    protected int commandLineHook(String[] args,int a)
	throws Exception
    {
	return a;
    }

    protected void afterInitialMofHook()
	throws Exception
    {
	// Do nothing
    }
	
    protected void afterStartHook()
	throws Exception
    {
	// Do nothing
    }

	
    public String getMofName() {
	return m_mofName;
    }

    public int getMofParserNoise()
    {
	return m_mofParserNoise;
    }

    public void setMofParserNoise(int mofParserNoise)
    {
	m_mofParserNoise = mofParserNoise;
    }

    /**
     * A failed default MOF parse exits the process with status 1, so whenever this method returns
     * it returns true. Reloading is always switched off afterwards, so -reloading affects only the
     * initial load.
     */
    protected boolean initialMofLoad()
	throws Exception
    {
	if (!m_mofLoaded) {
	    if (!MofParser.parse(getURL(getMofName()), getMofParserNoise())) {
		System.out.println("CIM Extension not started.");
		System.exit(1);
	    }
	    m_mofLoaded = true;
	}

	if (m_purge) {
	    purgeClasses();
	    m_purge = false;
	}
	
	RepositoryProvider.setReloading(false);

	return m_mofLoaded;
    }

    /**
     * The short form lists only -help, -helpall, -version and -port; the full form adds every
     * option that init parses.
     */
    protected void usage(boolean uberparam) {
	System.out.println("CIM Extension not started.");
	System.out.println("Command arguments:");
	System.out.println("  -help: Print normal usage options.");
	System.out.println("  -helpall: Print all options.");
	System.out.println("  -version: Display version information and quit.");

	if (uberparam) {
	    System.out.println("  <mof file>: Load the specified MOF file.  If any <mof file> arguments are used,");
	    System.out.println("              the default MOF file will NOT be loaded.");
	    System.out.println("  -D property=value: Set java system property. NOTE: there is a space after the -D");
	    System.out.println("  -U property: Undefine java system property.");
	    System.out.println("  -port <portno>: Use <portno> as the CIM Extension's default listening port");
	    System.out.println("  -on <ipaddr>         Listen on specified ip address (default port)");
	    System.out.println("  -on <ipaddr>:<port>  Listen on specified ip address and port");
	    System.out.println("  -agentrmi: Enables RMI interface for CIM Extension");
	    System.out.println("  -port1 <portno>: Use <portno> as the RMI registry port. (default is 1099)");
	    System.out.println("  -port2 <portno>: Use <portno> as the gatekeeper port (arbitrarily assigned by default)");
	    System.out.println("  -port3 <portno>: Use <portno> as the agent interface port (arbitrarily assigned by default)");
	    System.out.println("  -purge: Purge unused classes before starting [experimental capability].");
	    System.out.println("  -moftrace: Enable tracing of MOF file processing");
	    System.out.println("  -events: Generate a test indication every ten seconds");
	    System.out.println("  -query <namespace>: Start query processing in the specified namespace");
	    System.out.println("  -agent: Start RMI service for host agent (default, unless other services requested");
	    System.out.println("  -http: Launch http server for CIM operations");
	    System.out.println("  -https: Launch https server for secure CIM operations");
	    System.out.println("  -credentials <uname>:<pword> : Accept uname and pword as acceptable credentials");
	    System.out.println("  -agentnic <ip address>: Restrict CIM Extensions to listen only on designated");
	    System.out.println("                          ip address (for multihomed systems)");
	    System.out.println("  -reloading: Ignore 'already exists' errors during initial MOF load.");
	    System.out.println("  -distill <namespace> < file>: Generate mof output to < file> for contents of <namespace>");
	    System.out.println("  -where: Add WHERE qualifiers to classes");
	} else {
	    System.out.println("  -port <portno>: Use <portno> as the CIM Extension's default listening port (default is 4673)");
	}
    }

    /**
     * Removes classes per namespace until none qualify. Each pass rebuilds the set of classes used
     * as reference parameter types and destroys at most one class, then starts again, because
     * destroying a class can leave its superclass or a referenced class eligible. A class is kept
     * if it has a provider, is an Indication, has direct subclasses or direct references, or is a
     * parameter type.
     */
    protected void purgeClasses() {
	System.out.println("Purging of CIM classes begins...");

	int purgeCount = 0;
	for (Iterator nsi = CxNamespace.getNamespaces(); nsi.hasNext();) {
	    CxNamespace ns = (CxNamespace) nsi.next();

	    boolean found = true;
	    while (found) {
		found = false;

		// Make a set of all classes that are used as parameter types.
		Set paramRefd = new HashSet();
		for (Iterator classIterator = ns.getClasses();
		     classIterator.hasNext();) 
		{
		    CxClass cc = (CxClass) classIterator.next();
		    for (Iterator methodIterator = cc.getMethods();
			 methodIterator.hasNext();) 
		    {
			CxMethod m = (CxMethod) methodIterator.next();
			CxParameter[] params = m.getParameters();
			// Only reference-typed parameters are collected; primitive parameter types do not keep
			// any class alive.
			for (int i = 0; i < params.length; i++) 
			    if (params[i].getType().isReferenceType())
				paramRefd.add(params[i].getType().getReferenceClass());
		    }
		}

		for (Iterator classIterator = ns.getClasses();
		     !found && classIterator.hasNext();) 
		{
		    CxClass c = (CxClass) classIterator.next();

		    if (c.getProvider() == null
			&& !ns.getQualifierDefinition("Indication").getBoolean(c)
			&& !c.getDirectSubclasses().hasNext()
			&& !c.getDirectReferences().hasNext()
			&& !paramRefd.contains(c)
			) {
			System.out.println(c.getMofWhere() + ": " + ns.getName() + ":" + c.getName() + " purged.");
			c.destroy();
			found = true;
			purgeCount++;
		    }
		}
	    }
	}

	System.out.println();
	int rmc = 0;
	// Second walk over the namespaces that lists and counts every class the purge left in place.
	for (Iterator nsi = CxNamespace.getNamespaces(); nsi.hasNext();) {
	    CxNamespace ns = (CxNamespace) nsi.next();

	    for (Iterator classIterator = ns.getClasses();
		 classIterator.hasNext();) 
	    {
		CxClass c = (CxClass) classIterator.next();
		rmc++;

		System.out.println(c.getMofWhere() + ": " + ns.getName() + ":" + c.getName() + " retained.");
	    }
	}

	System.out.println();
	System.out.println("Class purge complete; " + purgeCount + " classes purged.");
	System.out.println("Total of " + rmc + " classes retained.");
    }

    protected void setCimomProperties()
    {
	// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
	startHttp = Boolean.getBoolean("enableHttp");
	startHttps = Boolean.getBoolean("enableHttps");
	if (startHttp || startHttps)
	    assumeAgent = false;
    }

    protected static void readCimomProperties()
    {
	// The properties file name comes from the cxws.properties system property; without it nothing
	// is read.
	String fileName = System.getProperty(CIMOM_PROPERTIES,null);
	if (fileName != null) {
	    try
		{
		    InputStream stream =
			new FileInputStream(fileName);
		    Properties props = new Properties();
		    props.load(stream);
		    
		    for (Iterator it = props.entrySet().iterator();
			 it.hasNext();)
		    {
			Map.Entry entry = (Map.Entry)it.next();
			String propertyName = (String)entry.getKey();
			String value = (String)entry.getValue();
			// Trims each value and strips one pair of surrounding double quotes, so "\"abc\""
			// becomes abc, then stores it as a system property.
			value = value.trim();
			int len = value.length();
			if (len >= 2 &&
			    value.charAt(0) == '"' && value.charAt(len-1) == '"')
			    value = value.substring(1,len-1);
			System.setProperty(propertyName,value);
		    }
		} catch (IOException ioe) {
		    // A missing file is a FileNotFoundException and so is handled here too, logged only at
		    // debug level.
		    logger.debug("Error reading " + fileName + ": ",ioe);
		}
		
	}
    }

    /**
     * Loads the MOF first, because the event class and its properties must exist before instances
     * are built. The thread then loops forever, waiting ten seconds on itself before each event.
     */
    protected void startGeneratingEvents()
    {
	try
	    {
		if (!initialMofLoad()) return;
		System.out.println("Beginning test event generation...");
		(new Thread() {
			public void run() {
			    int in = 0;
			    for (;;) {
				synchronized (this) {
				    try { wait(10000); } catch (InterruptedException e) { }
				}
				
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss.000000-300");		
				String now = df.format(new Date());
				CxClass cc = WrappedJavaExceptionProviderInterface._class;
				// Starts from the class defaults and fills in the identifier, time and
				// descriptions before building the instance.
				Object[] values = cc.getDefaultValues();
				WrappedJavaExceptionProviderInterface.indicationIdentifier.set(values,"Test indication " + in);
				WrappedJavaExceptionProviderInterface.indicationTime.set(values,now);
				WrappedJavaExceptionProviderInterface.description.set(values,"Test indication at " + now);

				WrappedJavaExceptionProviderInterface.detailedDescription.set(values,"(Detail) Test indication at " + now);
				CxInstance inst = new CxInstance(cc,values);

				System.out.println("Delivering event #" + in + " at " + now);
				
				// A delivery failure is printed and the loop continues, so one bad delivery does
				// not stop later events.
				try { CxEventService.deliver(inst); } catch (Throwable t) { t.printStackTrace(); }

				in++;
			    }
			}
		    }).start();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
    }

    /**
     * Reads queries from standard input, each ended by a blank line, and prints every result row;
     * an empty query or end of input returns. A carriage return is turned into a newline, so a CR
     * LF pair counts as a line end followed by a blank line.
     */
    private void processQueries(String ns)
	throws Exception
    {
	if (!initialMofLoad()) return;

	CxNamespace namespace = CxNamespace.getExistingNamespace(ns);
	// May be null; the SourceInstance analysis below then never runs, but queries still execute.
	CxClass CIM_InstIndication = namespace.getClassOrNull("CIM_InstIndication");

	Reader in = new InputStreamReader(new BufferedInputStream(System.in));

	for (;;) {
	    System.out.println("Query (end with blank line):");
	    StringBuffer sb = new StringBuffer();
	    boolean bol = true;
	    
	    try {
		int c;
		while (true) {
		    // The end of input ends a pending query as a blank line does, then ends the queries.
		    if ((c = in.read()) < 0) {
			c = '\n';
			bol = true;
		    }
		    if (c == '\r') {
			System.out.println("(Return)");
			c = '\n';
		    }
		    if (c == '\n' && bol) {
			if (sb.length() == 0) {
			    System.out.println("So long!");
			    return;
			}

			Query.Receiver pr = new Query.Receiver() {
				public void accept(Object[] row) {
				    System.out.println("Result:");
				    for (int i = 0; i < row.length; i++)
					System.out.println("    " + row[i]);
				}
			    };
			System.out.println("Parsing query");
			Query q = QueryParser.parse(sb.toString(),ns);
			if (q != null) {
			    // For single-variable queries over CIM_InstIndication or a subclass, the necessary
			    // condition is carried through the SourceInstance reference to report which class
			    // is sought; the query runs either way.
			    if (q.isForSingleVariable() &&
				CIM_InstIndication != null &&
				q.getDomain().derivesFrom(CIM_InstIndication)) 
			    {
				System.out.println("Querying for CIM_InstIndication instances...");
				CxCondition cond = q.getNecessaryCondition();
				CxProperty SourceInstance = CIM_InstIndication.getExpectedProperty("SourceInstance");
				CxCondition derived = cond.forReference(SourceInstance);
				CxClass d = derived.getDomain();
				System.out.println(d == null ? "  ** Can't infer SourceInstance type" : "  You're looking for instances of " + d.getName());
			    }
			    System.out.println(q);
			    System.out.println("Query execution begins");
			    q.execute(pr);
			    System.out.println("Query execution complete.");
			}
			// Clears the buffer so the next query starts empty.
			sb.setLength(0);
		    } else {
			sb.append((char)c);
		    }
		    // Tracks whether the previous character ended a line, so a newline right after another
		    // ends the query.
		    bol = (c == '\n');
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Each line not starting with # is split at its first space into an option and a value; a line
     * with no space adds nothing. The value is trimmed and loses one pair of surrounding quotes,
     * so "-D a=\"b c\"" yields "-D" and "a=b c". A missing file is skipped and only the
     * command-line arguments are returned.
     */
    public static String[] readConfigFile(String args[])
    {

	ArrayList ret = new ArrayList();
	String cxws_param_file = CXWS_PARAMETERS_NEW;

	try
	    {
		String OS = System.getProperty("os.name");
		// Any os.name beginning with "Window" selects the conf path under the working directory,
		// with no fallback.
		if (OS.startsWith("Window")) {
		    cxws_param_file = CXWS_PARAMETERS_WIN;
		} else {
		    // For backwards compatibility 
		    File file = new File(cxws_param_file);
		    if (!file.canRead()) {
			logger.trace2("Cannot find " + CXWS_PARAMETERS_NEW + "  Loading parameters from ." + CXWS_PARAMETERS_OLD);
			cxws_param_file = CXWS_PARAMETERS_OLD;
		    }
		}

		logger.trace2(cxws_param_file + " file read on startup:");

		BufferedReader chp = new BufferedReader(new FileReader(cxws_param_file));
		
		String param = "";
		while((param = chp.readLine()) != null)
		    {
			if (!param.startsWith("#"))
			    {
				String[] elements = param.split(" ",2);
				
				if (elements.length > 1) {
				    ret.add(elements[0].trim());
				    logger.trace2(elements[0].trim());

				    // Trim quotes
				    String value = elements[1].trim();
				    int len = value.length();
				    if (len >= 2 &&
					value.charAt(0) == '"' && value.charAt(len-1) == '"')
					value = value.substring(1,len-1);
				    ret.add(value);
				    // Credentials are not written to the log.
				    logger.trace2(elements[0].trim().equals("-credentials") ? "********" : value);
				}
			    }
		    }
		
	    } catch (FileNotFoundException e) {
		logger.trace2("Cannot find " + cxws_param_file + " file.  Skipping.");
        }  catch (IOException e) {
	    logger.debug("Cannot read file: " + cxws_param_file,e);
	}


	logger.trace2(cxws_param_file + " end");

	// Then concatenate arguments from command line.  Command line ones are later in list so override
	// anything from param file.
	logger.trace2("args passed in:");
	// Command-line arguments follow the file entries; the value after each -credentials is logged
	// as asterisks.
	for (int i = 0; i < args.length; i++) 
	    {
	    	ret.add(args[i]);
		logger.trace2(i > 0 && args[i-1].equals("-credentials") ? "********" : args[i]);
	    }

	return (String[])ret.toArray(new String[ret.size()]);
    }

    private List getMgmtServerIP(String ipAddresses)
    {
        List ipAddressList = new ArrayList();
	StringTokenizer st = new StringTokenizer(ipAddresses,",");

	while (st.hasMoreTokens())
	    ipAddressList.add(st.nextToken().trim());

	return ipAddressList;
    }
}
