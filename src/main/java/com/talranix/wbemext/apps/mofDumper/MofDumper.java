/*
 * Connects to a CIM object manager and writes class definitions or instances as text, sending
 * instance output through one or more pluggable instance dumpers. run reads the arguments left to
 * right: options set fields, and each bare class name or glob is dumped at once with the settings
 * gathered so far. getClient opens the connection lazily and builds the ClassDumper with it, and
 * options that change login, namespace or host set the client back to null so the next dump
 * reconnects. Instances waiting to be dumped sit in a FIFO queue drained by dumpQueue.
 * namesOfInstances both names each instance and marks it as done.
 */
package com.talranix.wbemext.apps.mofDumper;

import com.talranix.cxws.exceptions.LoginFailureException;
import com.talranix.cxws.utils.ThreadPool;
import com.talranix.wbemext.client.ClientForCxwsAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

public class MofDumper implements DumpService
{
    /**
     * Split on ':' by createCimomConnection into user name and password, so both parts must be
     * present; -l replaces it, and so do credentials embedded in a -h URL.
     */
    private String login = "guest:guest";
    
    /**
     * Replaced by -n or by the path of a -h URL; used by the one-argument getCimObjectPath and
     * filled into object paths that have no namespace.
     */
    private String namespace = "/root/cimv2";
    
    /**
     * The constructor switches this to an RMI form when the system property
     * mofDumper.useRmiConnection is true; -h replaces it.
     */
    private String hostname = "localhost";
    
    /**
     * Set by -r; dumpRecursive then queues every association that refers to a dumped instance, so
     * the dump spreads breadth-first through references.
     */
    private boolean traverseAssociations = false;
    
    private boolean dumpClassDefinitions = false;
    
    /**
     * Set by -Cx and passed negated to the ClassDumper constructor in getClient.
     */
    private boolean dumpAllPropertiesForClass = false;
    
    private boolean dumpAllAssociators = false;
    
    /**
     * Set by -i; instances then come from a single enumerateInstances call instead of names
     * followed by one getInstance per name.
     */
    private boolean useEnumerateInstances = false;
    
    /**
     * Null means not connected; getClient connects on demand and rebuilds classDumper at the same
     * time.
     */
    private CIMOMHandle client = null;

    /**
     * Maps a canonicalized object path to its generated name such as "$cim_disk0"; a key present
     * here also means the instance has been dumped or is being dumped.
     */
    private Hashtable namesOfInstances = new Hashtable(); 

    /**
     * Per class name, the next numeric suffix that getInstanceName will hand out.
     */
    private Hashtable numberOfInstanceNames = new Hashtable();

    /**
     * Object paths waiting for dumpRecursive; every add and remove takes copQueueLock.
     */
    private LinkedList copQueue = new LinkedList();
    
    private Object copQueueLock = new Object();

    /**
     * Set by -o; reallyDump then only annotates the object path and fetches nothing.
     */
    private boolean terse;

    private String[] args;

    private PrintStream out;

    /**
     * Association class given with -a; reallyDump lists the associators reached through it.
     */
    private String associatorsToDump;

    /**
     * Either "cim-xml" or "cxws"; -h chooses it from the host prefix or URL protocol, and
     * createCimomConnection branches on it.
     */
    private String connectionType = "cim-xml";

    /**
     * Set by -d and copied into the wbem.debug.xml system property just before each connection is
     * made.
     */
    private int debug = 0;

    private ClassDumper classDumper;

    private boolean removeProviderQualifier;

    /**
     * -Cc sets this and -CC clears it; passed to ClassDumper when it is built.
     */
    private boolean stopAtCim = false;

    /**
     * role, resultRole and resultClass stay null unless the -X options give them; dumpAssociators
     * passes all three to associatorNames.
     */
    private String resultRole;

    private String resultClass;

    private String role;

    /**
     * Taken from the programName system property, default "mofdump"; only the usage text prints
     * it.
     */
    private static String programName =
	System.getProperty("programName", "mofdump");

    private boolean verbose = false;

    /**
     * Set by -makescript; later bare arguments print a dependency-ordered list of class names
     * instead of dumping anything.
     */
    private boolean makescript = false;
    
    /**
     * Set by -C1; selects the short ClassDumper constructor and the single-class branch of
     * dumpClassOrInstance.
     */
    private boolean dumpClassWithoutGenealogy;

    private boolean suppressDescriptions;
    
    private InstanceDumper instanceDumper;

    /**
     * Cache of class name to superclass name filled by getParentClassName.
     */
    private Map parentClassMap = new HashMap();

    /**
     * @return Returns the dumper.
     */
    public InstanceDumper getInstanceDumper() {
        return instanceDumper;
    }

    /**
     * Set the dumper.
     * @param newInstanceDumper The dumper to set.
     */
    public void setInstanceDumper(InstanceDumper newInstanceDumper) {
        // The old dumper is closed before being replaced, so any output it holds is finished
        // first.
        if (instanceDumper != null) {
            instanceDumper.closedown();
        }
        instanceDumper = newInstanceDumper;
    }
    
    /**
     * Add a dumper to the dumpers that will be dumped to with
     * each call
     * @param newInstanceDumper the dumper to add
     */
    public void addInstanceDumper(InstanceDumper newInstanceDumper) {
        if (instanceDumper == null) {
            instanceDumper = newInstanceDumper;
        } else {
            // Each further dumper wraps the current one, so three calls nest as
            // Combined(Combined(a, b), c).
            CombinedInstanceDumper combinedInstanceDumper = new CombinedInstanceDumper(instanceDumper, newInstanceDumper);
            instanceDumper = combinedInstanceDumper;
        }
    }
    
    /**
     * The default dumper is created here, so dumpers added later with -save sit beside it rather
     * than replacing it.
     */
    public MofDumper(String[] args, PrintStream out)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        this.args = args;
        this.out = out;
        if (Boolean.getBoolean("mofDumper.useRmiConnection"))
            hostname = "rmi://localhost";
        createDefaultInstanceDumper();
    }
    
    private void createDefaultInstanceDumper() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // The instanceDumper system property names the class; Class.forName fails with
        // ClassNotFoundException if it cannot be loaded.
        String instanceDumperClassName = System.getProperty("instanceDumper", "com.talranix.wbemext.apps.mofDumper.InstanceDumperMof");
        Class instanceDumperClass = Class.forName(instanceDumperClassName);
        createInstanceDumper(instanceDumperClass);
    }

    private void createInstanceDumper(Class instanceDumperClass) throws InstantiationException, IllegalAccessException {
        // Class.newInstance needs an accessible no-argument constructor; the new dumper writes to
        // out and replaces the current one, closing it.
        InstanceDumper instanceDumper = (InstanceDumper) instanceDumperClass.newInstance();
        instanceDumper.initialize(out);
        setInstanceDumper(instanceDumper);
    }

    /**
     * One class name per line, each taken as is with no glob expansion, dumped immediately with
     * the options set so far.
     */
    private void dumpListedClasses(String filename) throws IOException 
    {
	FileReader fileReader = new FileReader(filename);
	BufferedReader bufferedReader = new BufferedReader(fileReader);
	String className;
	while ((className = bufferedReader.readLine()) != null) 
	{
	    dumpClassOrInstance(className);
	}
    }
    
    /**
     * Depth-first: classes referenced by reference-typed keys are added before the class that
     * holds those keys, and a class already in the list is not added again. Example: an
     * association A whose keys refer to B and C yields B, C, A.
     */
    private void addClassWithDependentClasses(String className, ArrayList list)
	throws CIMException 
    {
	// localOnly is false, so inherited key properties are part of the class that is returned.
	CIMClass cc = getClient().getClass(getCimObjectPath(className), false, true, true, null);
	Vector keys = cc.getKeys();
	Iterator iter = keys.iterator();
	while (iter.hasNext()) 
	{
	    CIMProperty property = (CIMProperty) iter.next();
	    CIMDataType dataType = property.getType();
	    if (dataType.isReferenceType()) 
	    {
		String refClassName = dataType.getRefClassName();
		addClassWithDependentClasses(refClassName, list);
	    }
	}
	// The name returned by the server is stored, so list.contains compares names spelled the way
	// the server spells them.
	className = cc.getName();
	if (!list.contains(className)) 
	{
	    list.add(className);
	}
    }

    /**
     * Writes to System.out, not to out, printing one class name per line. That is the same format
     * -script reads.
     */
    private void makeScript(String glob) throws CIMException 
    {
	ArrayList list = new ArrayList();
	// A name without glob metacharacters is used directly, even if no such class exists; in that
	// case getClass throws.
	if (!GlobCompiler.containsMetacharacters(glob)) {        
	    addClassWithDependentClasses(glob, list);
	} else {
	    // Glob pattern only applies to classes
	    Pattern globPattern =
		GlobCompiler.compileGlob(glob, Pattern.CASE_INSENSITIVE);
            
	    // Get a list of all class names
	    Enumeration en = getClient().enumerateClassNames(getCimObjectPath(""), true);
	    // Enumerating from an empty class name with deep set visits class names across the whole
	    // hierarchy of the namespace.
	    while (en.hasMoreElements()) 
	    {
		CIMObjectPath cop = (CIMObjectPath) en.nextElement();
		String name = cop.getObjectName();
		Matcher matcher = globPattern.matcher(name);
		// matches() must match the whole name, and case is ignored because of the compile flag.
		if (matcher.matches()) 
		{
		    addClassWithDependentClasses(name, list);
		}
	    }
	}
	Iterator iter = list.iterator();
	while (iter.hasNext()) 
	{
	    String className = (String)iter.next();
	    System.out.println(className);
	}
    }

    /**
     * Same selection as makeScript, but each chosen class goes to dumpClassOrInstance, so the -C
     * options decide what is written.
     */
    private void dumpMatchingClasses(String glob) throws CIMException {
        if (!GlobCompiler.containsMetacharacters(glob)) {        
            dumpClassOrInstance(glob);
        } else {
            // Glob pattern only applies to classes
            Pattern globPattern = 
                GlobCompiler.compileGlob(glob, Pattern.CASE_INSENSITIVE);
            
            // Get a list of all class names
            Enumeration en = getClient().enumerateClassNames(getCimObjectPath(""), true);
            while (en.hasMoreElements()) {
                CIMObjectPath cop = (CIMObjectPath)en.nextElement();
    
                // See if it matches pattern
                String name = cop.getObjectName();
                Matcher matcher = globPattern.matcher(name);
                if (matcher.matches()) {
                    dumpClassOrInstance(name);
                }
            }
        }
    }
    
    private CIMObjectPath getCimObjectPath(String elementName, String ns) {
        return new CIMObjectPath(elementName, ns);
    }
    
    private CIMObjectPath getCimObjectPath(String elementName) {
        return new CIMObjectPath(elementName, namespace);
    }
    
    /**
     * Fetches every class in the namespace through the cached getClass and keeps those whose
     * Provider qualifier ends with the argument, case ignored. Example: "-p Disk" matches the
     * values "x.Disk" and "disk" but not "DiskProvider".
     */
    private void dumpAllClassesForProvider(final String provider)
	throws CIMException {
	Enumeration en = getClient().enumerateClassNames(getCimObjectPath(""), true);
	while (en.hasMoreElements()) {
	    CIMObjectPath cop = (CIMObjectPath) en.nextElement();
	    CIMClass cc = getClass(cop);
	    CIMQualifier classProvider = cc.getQualifier("Provider");
	    if (classProvider != null && null != classProvider.getValue()) {
		// The qualifier value is cast to String, so a non-string Provider value throws
		// ClassCastException.
		String providerName = (String) classProvider.getValue().getValue();
		if (providerName.toLowerCase().endsWith(provider.toLowerCase())) {
		    dumpClassOrInstance(cc.getName());
		}
	    }
	}
    }
    
    /**
     * With -C1 or plain -C, only the named class is written, because dumpClass is called with deep
     * false. The two cases differ only in which ClassDumper getClient built.
     */
    private void dumpClassOrInstance(String name) {
	if (dumpClassWithoutGenealogy) {
	    dumpSingleClass(getCimObjectPath(name));
	} else if (dumpClassDefinitions) {
	    dumpClass(name, false);
	} else {
	    dumpAllInstancesOfClass(name);
	}
    }

    /**
     * Prints help and exits with status 1, so no caller code after a usage() call runs.
     */
    private void usage() {
	System.err.println("Usage: " + programName + " [-d N] [-h hostname-uri] [-l username:password] [-C[options]] [-A]  [-o] [-i] [-a association] [-r] {CLASSNAME|-p provider}...");
	System.err.println(" -h hostname-uri: e.g. http://hostname:5988/root/cimv2");
            System.err.println(" -r: traverses all references");
            System.err.println(" -p provider: dumps all instances for a provider");
            System.err.println(" -a association: annotates objects with object paths of associated objects");
            System.err.println(" -o: dumps object paths only");
            System.err.println(" -i: use enumerateInstances call (incompatible with -r, -a, -A, and -o options)");
            System.err.println(" -C: dumps class definitions instead of instances");
            System.err.println(" -Cx: dumps all class properties");
            System.err.println(" -CP: removes class provider qualifier");
            System.err.println(" -Cc: exclude required CIM_ parent classes from class dump");
            System.err.println(" -C1: dumps consolidated class definition");
            System.err.println(" -Cd: removes Description qualifiers");
            System.err.println(" -A: dumps ALL associations");
            System.err.println(" -miner: produce xml output instead of mof output");
            System.err.println(" -save xml filename: save to file as xml (can supply the option several times)");
            System.err.println(" -save mof filename: save to file as mof (can supply the option several times)");
            System.err.println(" -d N: jws client debug level N");
            System.exit(1);
        }

    /**
     * Any Throwable from construction or run ends up in die(Throwable), which prints the stack
     * trace and exits with status 2.
     */
    public static void main(String[] args) {
        // Set a flag that can be tested to verify that we are running 
        // in the mofdump environment
        System.setProperty("mofdump", "true");

        try {
            MofDumper mofDumper = new MofDumper(args,
        	    System.out);
            mofDumper.run();
        } catch (Throwable e) {
            die(e);
        }
    }
    
    private void run()
    throws IOException, CIMException, InstantiationException, IllegalAccessException {
        int arg = 0;

	// With no arguments at all, usage() exits before anything is parsed.
	if (args.length == 0) 
	{
            usage();
        }

        // Options affect only the names that come after them. Example: "CIM_A -C CIM_B" dumps
        // instances of CIM_A and the class definition of CIM_B.
        while (args.length > arg) 
	{
            if (args[arg].equals("-l")) 
	    {
                // The pre-increment moves to the option's value; if there is none, usage() exits.
                if (args.length <= ++arg) usage();
                login = args[arg++];
                // Forces getClient to reconnect with the new settings and to rebuild classDumper.
                client = null;
                continue;
            }

            if (args[arg].equals("-n")) 
	    {
                if (args.length <= ++arg) usage();
                namespace = args[arg++];
                client = null;
                continue;
            }

            if (args[arg].equals("-h")) 
	    {
                if (args.length <= ++arg) usage();
                hostname = args[arg++];
		if (hostname.toLowerCase().startsWith("cxws:")) 
		{
		    hostname = hostname.substring(5);
		    connectionType = "cxws";
		    if (hostname.startsWith("//")) 
		    {
			hostname = hostname.substring(2);
		    }
		}

		String credentials = null;
                URL cimomUrl = null;
                try
                    {
                        cimomUrl = new URL(hostname);
                        String protocol = cimomUrl.getProtocol();
                        if (protocol.equalsIgnoreCase("http") ||
                            protocol.equalsIgnoreCase("https"))
                            connectionType = "cim-xml";

                        namespace = cimomUrl.getPath();
                        String authority = cimomUrl.getAuthority();
                        // Lazy groups: the user is the text before the first ':' and the password
                        // runs to the following '@'.
                        Pattern authorityPattern = 
                            Pattern.compile("(.*?):(.*?)@(.*)");
                        Matcher authorityMatcher =
                            authorityPattern.matcher(authority);
                        if (authorityMatcher.matches()) {
                            credentials = authorityMatcher.group(1) + ":" +
				authorityMatcher.group(2);
                        }

                        String port = "";
                        // getPort returns -1 when the URL has no explicit port, and then no
                        // ":port" part is added.
                        if (cimomUrl.getPort() != -1) {
                            port = port + ":" + cimomUrl.getPort();
                        }

                        hostname = protocol + "://" + cimomUrl.getHost() + port;
                    }
                catch (MalformedURLException e)
                    {
                        // Not a URL; the host name is used as given
                    }

                // Credentials from the URL replace -l only when the URL carries them.
                String userLogin = credentials;
                if (userLogin != null)
                    login = userLogin;

                client = null;
                continue;
            }

            // -r takes no value; it only turns on association traversal for names given after it.
            if (args[arg].equals("-r")) 
	    {
                arg++;
                traverseAssociations = true;
                continue;
            }
            
            if (args[arg].equals("-r")) 
	    {
                arg++;
                traverseAssociations = true;
                continue;
            }

	    // Each letter after -C is checked separately. Example: "-CxP" sets both
	    // dumpAllPropertiesForClass and removeProviderQualifier. Flags set by an earlier -C are
	    // never cleared, except stopAtCim: its 'C' check follows the 'c' check, so "-CcC" ends
	    // with stopAtCim false.
	    if (args[arg].startsWith("-C")) 
	    {
                dumpClassDefinitions = true;
		String options = args[arg].substring(2);
		
		if (options.indexOf("x") > -1) 
		{
		    dumpAllPropertiesForClass = true;
		}
                if (options.indexOf("P") > -1)
                {
                    removeProviderQualifier = true;
                }
		if (options.indexOf("c") > -1) 
		{
		    stopAtCim = true;
		}
		if (options.indexOf("C") > -1) 
		{
		    stopAtCim = false;	
		}
		if (options.indexOf("1") > -1)
		{
		    dumpClassWithoutGenealogy = true;
		}
                if (options.indexOf("d") > -1)
		{
		    suppressDescriptions = true;
		}
		arg++;
		continue;
	    }

            if (args[arg].equals("-A")) 
	    {
                arg++;
                dumpAllAssociators = true;
                continue;
            }

            if (args[arg].equals("-o")) 
	    {
                arg++;
                terse = true;
                continue;
            }

            if (args[arg].equals("-i")) 
	    {
                arg++;
                useEnumerateInstances = true;
                continue;
            }
            
            if (args[arg].equals("-a")) 
	    {
                if (args.length <= ++arg) usage();
                associatorsToDump = args[arg++];
                continue;
            }

            if (args[arg].equals("-Xrole")) 
	    {
                if (args.length <= ++arg) usage();
                role = args[arg++];
                continue;
            }

            if (args[arg].equals("-XresultRole")) 
	    {
                if (args.length <= ++arg) usage();
                resultRole = args[arg++];
                continue;
            }

            if (args[arg].equals("-XresultClass")) 
	    {
                if (args.length <= ++arg) usage();
                resultClass = args[arg++];
                continue;
            }
            
            if (args[arg].equals("-d")) 
	    {
                if (args.length <= ++arg) usage();
                // Integer.decode also accepts forms such as "0x10"; a bad number throws
                // NumberFormatException, which reaches main and exits with status 2.
                debug = Integer.decode(args[arg++]).intValue();
                continue;
            }
            
            // The provider's classes are dumped right away with the options given so far.
            if (args[arg].equals("-p")) 
	    {
                if (args.length <= ++arg) usage();
                String provider = args[arg++];
                // Enumerate classes to find that provider.
                dumpAllClassesForProvider(provider);
                continue;
            }

            if (args[arg].equals("-miner")) 
	    {
                arg++;
                // Replaces the whole dumper chain, closing it, so -save dumpers given before
                // -miner are dropped and only XML goes to out.
                createInstanceDumper(InstanceDumperXml.class);
                continue;
            }
            
            if (args[arg].equals("-save")) 
	    {
                // Needs both a format and a file name after -save, that is two more arguments.
                if (args.length <= arg + 2) usage();
                String format = args[arg + 1];
                String filename = args[arg + 2];
                arg += 3;
                InstanceDumper newInstanceDumper = null;
                if (format.equals("mof")) {
                    newInstanceDumper = new InstanceDumperMof();
                } else if (format.equals("xml")) {
                    newInstanceDumper = new InstanceDumperXml();
                } else {
                    System.err.println("Invalid output format: " + format);
                    usage();
                }
                // Opening the file fails with exit status 1; System.out is only the initial value
                // until the file opens.
                PrintStream printStream = System.out;
                try {
                    printStream = new PrintStream(new FileOutputStream(filename));
                } catch (FileNotFoundException e) {
                    System.err.println("Unable to open " + filename);
                    System.exit(1);
                }
                newInstanceDumper.initialize(printStream);
                // Added beside the existing chain. Example: "-save xml out.xml CIM_X" writes MOF
                // to standard output and XML to out.xml.
                addInstanceDumper(newInstanceDumper);
                continue;
            }
            
            if (args[arg].equals("-v")) 
	    {
	      arg++;
	      verbose = true;
	      continue;
            }

	    if (args[arg].equals("-makescript")) 
	    {
		arg++;
		makescript = true;
		continue;
	    }

	    if (args[arg].equals("-script")) 
	    {
		if (args.length <= ++arg) usage();
		String filename = args[arg++];
		dumpListedClasses(filename);
		continue;
	    }

            // Any other argument is taken as a class name or glob pattern.
            String className = args[arg++];
	    if (makescript) 
	    {
		makeScript(className);
	    }
            else 
	    {
		dumpMatchingClasses(className);
	    }
	}

        // Checked after the loop, when every listed class has already been processed.
        if ((traverseAssociations || dumpAllAssociators || associatorsToDump != null
        	|| terse) && useEnumerateInstances)
        {
            System.err.println("-i is incompatible with -r, -a, -A, and -o");
            usage();
        }
        // Closing the dumper chain lets each dumper finish its output; the client is closed only
        // if a connection was made.
        getInstanceDumper().closedown();
        if(client != null)
            client.close();
        ThreadPool.closeAll();
    }

    /**
     * Writes the named class; when deep is true it also writes each class name returned by
     * enumerateClassNames for it. A failed enumeration is reported through carp and ends the call.
     */
    public void dumpClass(String className, boolean deep) {
	CIMObjectPath cop = getCimObjectPath(className);
	Enumeration enClasses = null;
        dumpSingleClass(cop);
        if (!deep)
            return;
	try 
	{
	    enClasses = getClient().enumerateClassNames(cop, deep);
	} catch (CIMException e) 
	{
	    carp("enumerateClassNames(" + cop + ", deep=" + deep + ")", e);
	    return;
	}
        
	while (enClasses != null && enClasses.hasMoreElements()) 
	{
	    String classNameToDump = ((CIMObjectPath)enClasses.nextElement()).getObjectName();
	    CIMObjectPath classOp = getCimObjectPath(classNameToDump);
	    dumpSingleClass(classOp);
	}
    }
    
    /**
     * Failures are reported through carp instead of being thrown, so a batch of classes continues
     * past a bad one.
     */
    private void dumpSingleClass(CIMObjectPath cop) {
        try {
            CIMClass classToDump = getClass(cop);
            getClassDumper().dumpClass(classToDump, cop.getNameSpace());
        } catch (CIMException e) {
            carp("dumping class " + cop, e);
        }
    }

    /**
     * Indication classes are skipped. With -i, whole instances come in one call, repeated object
     * paths are skipped using a set local to this call, and each instance is dumped with its
     * references. Otherwise the instance names are queued and drained through dumpRecursive.
     */
    public void dumpAllInstancesOfClass(String className) {
        CIMObjectPath cop = getCimObjectPath(className);
        try {
            if (isAnIndication(cop)) {
                return;
            }
            getInstanceDumper().annotate("enumerating " + cop);

            if (useEnumerateInstances) {
                // deep is true and localOnly is false, so subclass instances and inherited
                // properties come back, with qualifiers and class origin included.
                Enumeration instances = getClient().enumerateInstances(cop, true, 
                	false, true, true, null);
                if (instances == null) {
                    die("No instances found for class " + className);
                }
                // Built once per class from its definition and handed to the dumper together with
                // each instance.
                CIMInstance baseline = getBaselineInstance(cop);
                HashSet seen = new HashSet();
                while (instances.hasMoreElements()) {
                    CIMInstance instance = (CIMInstance)instances.nextElement();
                    CIMObjectPath objectPath = instance.getObjectPath();
                    if (!seen.contains(objectPath)) {
                        seen.add(objectPath);
                        String instanceName = getInstanceName(objectPath);
                        String namespaceName = objectPath.getNameSpace();
                        dumpInstanceAndRefs(namespaceName, instanceName,
                                instance, baseline);
                    }
                }
            } else {
                Enumeration instanceNames = getClient().enumerateInstanceNames(cop);
                if (instanceNames == null) {
                    die("No instances found for class " + className);
                }
                while (instanceNames.hasMoreElements()) {
                    CIMObjectPath op = (CIMObjectPath)instanceNames.nextElement();
                    // Forces the configured namespace so that queued paths resolve and
                    // canonicalize in the same namespace.
                    op.setNameSpace(namespace);
                    synchronized (copQueueLock) {
                        copQueue.add(op);
                    }
                }
                dumpQueue();
            }
        } catch (CIMException e) {
            carp(cop.toString(), e);
        }
    }

    /**
     * True when the class carries an Indication qualifier that has no value or whose value is
     * TRUE; an Indication qualifier set to false does not count.
     */
    private boolean isAnIndication(CIMObjectPath cop) throws CIMException {
        CIMClass cc = getClass(cop);
        CIMQualifier indication = cc.getQualifier("Indication");
        boolean isAnIndication = indication != null &&
                (indication.getValue() == null ||
                indication.getValue().equals(CIMValue.TRUE));
        return isAnIndication;
    }
    
    /**
     * Fills an empty namespace into the caller's object path in place, then asks the ClassDumper,
     * which connects first if necessary.
     */
    private CIMClass getClass(CIMObjectPath cop) throws CIMException {
        String ns = cop.getNameSpace();
        if (ns == null || ns.length() == 0) {
            cop.setNameSpace(namespace);
        }
        CIMClass cc = getClassDumper().getClass(cop);
        return cc;
    }

    /**
     * Objects named by reference properties are dumped, through dumpRecursive, before the instance
     * that refers to them. The caller has already registered this instance's name, so a reference
     * cycle back to it stops at the namesOfInstances check.
     */
    private void dumpInstanceAndRefs(
            String namespaceName, String instanceName, CIMInstance instance, CIMInstance baseline) 
    {
        Vector props = instance.getProperties();
        for (int inx = 0; inx < props.size(); inx++) {
            CIMProperty property = (CIMProperty)props.elementAt(inx);
            CIMDataType dataType = property.getType();
            CIMValue value = property.getValue();
            if (dataType.isReferenceType()) {
                CIMObjectPath refOp = (CIMObjectPath)value.getValue();
                dumpRecursive(refOp);
            }
        }
        getInstanceDumper().dumpInstance(this, namespaceName, instanceName, instance, baseline);
    }

    /**
     * Each path is removed under the lock but dumped outside it, so dumpRecursive can append
     * references while the queue drains; the loop ends once the queue is empty.
     */
    private void dumpQueue() {
        while (true) {
            CIMObjectPath op;
	    synchronized (copQueueLock) {
                if (copQueue.size() == 0)
                    return;
                op = (CIMObjectPath)copQueue.removeFirst();
            }
            
            dumpRecursive(op);
        }
    }
    
    /**
     * Dump the instance unless it was already dumped, and queue its
     * associations when traversing them.
     */
    public void dumpRecursive(CIMObjectPath op) {
        // Dedupes by canonical path, so spellings of the same namespace that differ only in
        // slashes count as one instance.
        if (namesOfInstances.containsKey(canonicalize(op))) {
            return;
        }
        reallyDump(op);
        if (traverseAssociations) {
            addAssociationsToQueue(op);
        }
    }

    /**
     * Queues every association instance that refers to op; dumpRecursive checks the canonical path
     * again when each entry is taken off the queue.
     */
    private void addAssociationsToQueue(CIMObjectPath op) {
        Enumeration references = null;
        try {
            references = getClient().referenceNames(op, "", "");
        } catch (CIMException e) {
            carp("referenceNames(" + op + ")", e);
            return;
        }
        
        while (references.hasMoreElements()) {
            CIMObjectPath refOp = (CIMObjectPath)references.nextElement();
            resetNamespace(refOp);
            if (! namesOfInstances.containsKey(refOp)) {
                synchronized (copQueueLock) {
                    copQueue.add(refOp);
                }
            }
        }
    }

    /**
     * Order matters: the name is registered by getInstanceName before references are followed,
     * which stops a cycle from dumping the same instance twice. Association listings and a blank
     * line follow the instance.
     */
    public void reallyDump(CIMObjectPath cop) {
        getInstanceDumper().annotate(cop.toString());

        if (terse) {
            return;
        }
        
        try {
            CIMInstance baseline = getBaselineInstance(cop);
            // localOnly false with qualifiers and class origin included, matching the
            // enumerateInstances call used by -i.
            CIMInstance ci = getClient().getInstance(cop, false, true, true, null);
            // First get the qualifiers for the resulting instance
            setInstanceQualifiers(ci);
            String name = getInstanceName(cop);
            String namespaceName = cop.getNameSpace();
            dumpInstanceAndRefs(namespaceName, name, ci, baseline);
        } catch (CIMException e) {
	    // The failing path is rendered on several lines with a two-space prefix into the error
	    // message, and the instance is skipped.
	    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
	    display(cop, new PrintStream(outputBuffer), "  ");
	    carp(outputBuffer.toString(), e);
            return;
        }
        
        // A set, so an association class named by -a and also found by -A is listed only once.
        HashSet associatedClasses = new HashSet();
        if (associatorsToDump != null) {
            // -a class dumps a particular role for that class. -A dumps all roles
            associatedClasses.add(associatorsToDump);
        }
        
        if (dumpAllAssociators) {
            Enumeration refNames = null;
            try {
                // Uses the field directly, because getClient() earlier in this method has already
                // connected.
                refNames = client.referenceNames(cop);
                if (refNames != null && refNames.hasMoreElements()) {
                    while (refNames.hasMoreElements()) {
                        CIMObjectPath refCop = (CIMObjectPath)refNames.nextElement();
                        associatedClasses.add(refCop.getObjectName());
                    }
                } 
            } catch (CIMException e) {
                carp("referenceNames(" + cop + ")", e);
            }
        }
        
        // Dump all the associations we have found
        Iterator it = associatedClasses.iterator();
        while (it.hasNext()) {
            // Shadows the field of the same name with the current association class.
            String associatorsToDump = (String) it.next();
            dumpAssociators(cop, associatorsToDump);
        }
        
        out.println();
    }

    public static void display(CIMObjectPath cop, PrintStream stream, String prefix) {
        display(cop, stream, prefix, null, 0);
    }

    public static void display(CIMObjectPath cop, PrintStream stream) {
        display(cop, stream, "");
    }

    /**
     * Prints "namespace:Class" and then one line per key, each nested level indented four more
     * spaces; reference keys recurse as "Name=namespace:Class". Example with prefix "  ": the path
     * prints as "  root/cimv2:CIM_Foo", and a key Name="x" prints as "      Name="x"".
     */
    private static void display(CIMObjectPath cop, PrintStream stream, 
	    String prefix, String keyPrefix, int indent) 
    {
	display1(stream, prefix, indent);
	if (keyPrefix != null) 
	{
	    stream.print(keyPrefix);
	    stream.print("=");
	}
	stream.println(cop.getNameSpace() + ":" + cop.getObjectName());
	Iterator keys = cop.getKeys().iterator();
	while (keys.hasNext()) 
	{
	    CIMProperty key = (CIMProperty)keys.next();
	    if (key.isReference()) {
		display((CIMObjectPath) key.getValue().getValue(), stream, prefix, 
			key.getName(), indent + 1);
	    } else 
	    {
		display1(stream, prefix, indent+1);
		stream.print(key.getName());
		stream.print("=\"");
		stream.print(key.getValue().getValue().toString());
		stream.println("\"");
	    }
	}
    }

    /**
     * Writes the prefix, if any, and then four spaces for each indent level.
     */
    private static void display1(PrintStream stream, String prefix, int indent) 
    {
	if (prefix != null) 
	{
	    stream.print(prefix);
	}
	for (int i = 0; i < indent; i++) 
	{
	    stream.print("    ");
	}
    }

    /**
     * Writes comment lines straight to out, bypassing the dumpers, and writes nothing when no
     * associators come back.
     */
    private void dumpAssociators(CIMObjectPath cop, String associatorsToDump) {
        Enumeration en = null;
        
        try {
            en = client.associatorNames(cop, associatorsToDump, resultClass, role, resultRole);
        } catch (CIMException e) {
            carp("AssociatorNames(" + cop + ", " + associatorsToDump, e);
            return;
        }
        
        if (en != null && en.hasMoreElements()) {
            out.println("  // associates via " + associatorsToDump + " to:");
            while (en.hasMoreElements()) {
                CIMObjectPath op = (CIMObjectPath)en.nextElement();
                out.println("  // " + op);
            }
            out.println();
        }
    }
    
    /**
     * Sends each error both to the dumper as an annotation and to stderr. With -v it prints the
     * stack trace; otherwise it prints the message, plus the description when that differs.
     */
    private void carp(String x, CIMException e) {
        if (e == null) {
            System.err.println(x);
            getInstanceDumper().annotate(x);
        } else {
            String message = e.getMessage();
            getInstanceDumper().annotate(x + ": " + message);
            if (verbose) {
        	System.err.println(x);
        	e.printStackTrace(System.err);
            } else {
        	System.err.println(x + ": " + message);
        	String description = e.getDescription();
        	if (! description.equals(message)) 
        	{
        	    System.err.println(description);
        	}
            }
        }
    }
    
    /**
     * A fresh object path is built so that getClass fills in the namespace on the copy and not on
     * the caller's path.
     */
    private CIMInstance getBaselineInstance(CIMObjectPath example) throws CIMException {
        CIMObjectPath cop = getCimObjectPath(example.getObjectName(), example.getNameSpace());
        CIMClass cc = getClass(cop);
        CIMInstance baseline = cc.newInstance();
        return baseline;
    }

    private void setInstanceQualifiers(CIMInstance ci) throws CIMException {
        CIMObjectPath instanceOp = ci.getObjectPath();
        CIMObjectPath classOp = getCimObjectPath(instanceOp.getObjectName(), instanceOp.getNameSpace());
        CIMClass cc = getClass(classOp);
        Vector qualifiers = cc.getQualifiers();
        ci.setQualifiers(qualifiers);
    }
    
    /**
     * Keeps only the class name and keys, so host details do not affect equality. In the
     * namespace, runs of '/' or '\' collapse, a leading or trailing slash is dropped and one
     * leading '/' is added. Example: "root\cimv2/" becomes "/root/cimv2".
     */
    private CIMObjectPath canonicalize(CIMObjectPath op) {
        CIMObjectPath ret = new CIMObjectPath(op.getObjectName(), op.getKeys());
        String ns = op.getNameSpace();
        // Trim multiple slashes and leading and trailing slashes off
        ns = "/" + ns.replaceAll("[/\\\\]+", "/").replaceAll("/$", "").replaceAll("^/", "");
        ret.setNameSpace(ns);
        return ret;
    }
    
    /**
     * The first time a canonical path is seen it gets "$" plus the lowercased class name plus a
     * per-class counter. Example: two distinct CIM_Disk paths get "$cim_disk0" and "$cim_disk1",
     * and asking again for the first returns "$cim_disk0".
     */
    public String getInstanceName(CIMObjectPath op) {
        // Canonicalize the namespace so the same instance always
        // maps to the same name.
        resetNamespace(op);
        op = canonicalize(op);

        String name = (String)namesOfInstances.get(op);
        if (name != null) {
            return name;
        }
        String objectName = op.getObjectName();
        String instanceName = "$" + objectName.toLowerCase();
        Integer suffixInteger = (Integer)numberOfInstanceNames.get(objectName);
        int suffix = suffixInteger == null ? 0 : suffixInteger.intValue();
        numberOfInstanceNames.put(objectName, new Integer(suffix + 1));
        namesOfInstances.put(op, instanceName + suffix);
        return instanceName + suffix;
    }

    /**
     * Keeps a map of parent class names already retrieved so the
     * class does not have to be fetched again.
     * @param className the name of the class we want
     * @return the name of the parent class
     */
    public String getParentClassName(String className) {
        // Only non-null parents are found in the cache, so a class whose superclass comes back
        // null is fetched again on each call; on failure the error goes through carp and "" is
        // returned.
        String parent = (String)parentClassMap.get(className);
        if (parent != null)
            return parent;
        try {
            CIMClass cc = getClass(getCimObjectPath(className));
            parent = cc.getSuperClass();
            parentClassMap.put(className, parent);
            return parent;
        } catch (CIMException e) {
            carp(className, e);
        }
        return "";
    }

    /**
     * Prints the message and exits with status 2.
     */
    private void die(String e) {
	System.err.println(e);
	System.exit(2);
    }


    private void createCimomConnection() 
    {
	// Needs both tokens; a login without a ':' part makes nextToken throw NoSuchElementException.
	StringTokenizer tok = new StringTokenizer(login, ":");
	String username = tok.nextToken();
	String password = tok.nextToken();

	// Set before the client is created so the debug level applies to this connection.
	System.setProperty("wbem.debug.xml", String.valueOf(debug));
	if (connectionType.equalsIgnoreCase("cxws")) 
	{
	    try 
	    {
                client = ClientForCxwsAgent.connect(
		 hostname, username, password, null);
	    } catch (LoginFailureException e) 
	    {
		// The failure leaves client null, so the check below ends the program with status 1.
		System.err.println("** Login failure **");
	    }
            if (client == null) {
                System.err.println("No connection");
                System.exit(1);
            }
	} else 
	{
	    client = new NamespaceSavvyCimClient(hostname, 
		    new UserPrincipal(username),
		    new PasswordCredential(password), connectionType);
	}
    }

    private static void die(Throwable e) 
    {
	e.printStackTrace(System.err);
	System.exit(2);
    }

    public CIMOMHandle getClient() {
	if (client == null) 
	{
	    createCimomConnection();
            // ClassDumper settings are fixed when the connection is made. Example: in "CIM_A -Cx
            // CIM_B" the ClassDumper is built while CIM_A is processed, so the later -Cx is not
            // passed to it until an option forces a reconnect.
            classDumper = dumpClassWithoutGenealogy 
                ? new ClassDumper(out, client) 
                : new ClassDumper(out, false, terse,
                        ! dumpAllPropertiesForClass, client, stopAtCim);
            classDumper.setRemoveProviderQualifier(removeProviderQualifier);
            classDumper.setRemoveDescriptionQualifier(suppressDescriptions);
        }
        return client;
    }
    
    /**
     * Leaves the namespace of the object path unchanged.
     */
    private static void resetNamespace(CIMObjectPath op) {
        String ns = op.getNameSpace();
        if (!ns.equals("")) {
        }
    }
    
    /**
     * classDumper is only assigned inside getClient, so calling it here makes sure a connection
     * and a dumper exist.
     */
    public ClassDumper getClassDumper() {
        // Make sure we are connected
        if (classDumper == null)
            getClient();
        return classDumper;
    }
}
