/*
 * Command-line tool that runs CIM operations against a CIMOM and prints each result as MOF or as
 * an object path. The arguments are read left to right by process(String[]): option flags change
 * the fields below, and each operation word runs at once using whatever settings were given before
 * it. Connections are opened lazily through getCimom() and getStreamingCimom(), and any option
 * that changes the host, namespace, login or debug level sets cimom to null so the next operation
 * reconnects. When streaming is on, enumerate, associator and reference calls go through a
 * separate RMI streaming interface whose results are wrapped in EnumerationByChunks. In that mode
 * handlePartialFailure() is checked before each element is taken.
 */
package com.talranix.wbemext.apps.wbemop;

import com.talranix.cxws.cimom.StreamingCimom;
import com.talranix.cxws.exceptions.ExceptionUtils;
import com.talranix.cxws.exceptions.RemotePartialFailureException;
import com.talranix.cxws.transport.Negotiator;
import com.talranix.cxws.transport.StreamingRmiIterator;
import com.talranix.cxws.utils.ThreadPool;
import com.talranix.elementManager.cim.SNIAClient.SNIAClient;
import com.talranix.wbemext.client.TalranixCimClient;
import com.talranix.wbemext.client.EnumerationByChunks;
import com.talranix.wbemext.client.ObjectPathUtils;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMMethod;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMParameter;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;
import javax.wbem.cim.UnsignedInt8;
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

import org.snia.wbemcmd.cimom.DebugXMLPropertyOwner;

/**
 * Holds all connection and option state in instance fields, so one instance serves a whole command
 * line, and later operations see the settings left by earlier arguments.
 */
public class WbemOp {
    /**
     * Name of the system property read for the streaming RMI port when the namespace carries no
     * port of its own.
     */
    private static final String RMIPORTPROP = "rmiport";
    /**
     * Main CIM connection, built lazily by connect(); null means the next getCimom() call opens a
     * fresh connection with the current settings.
     */
    private CIMOMHandle cimom;
    /**
     * Optional streaming connection, set only by connect() when streamIt is on and the lookup
     * succeeds; it stays null otherwise.
     */
    private StreamingCimom streamingCimom;

    public static void main(String[] args) {
        new WbemOp().process(args);
    }
    
    /**
     * Default namespace; the Java literal holds a single backslash, giving root\cimv2. It is also
     * used to fill in paths that carry no namespace before streaming calls.
     */
    private String namespaceName = "root\\cimv2";
    private String hostName = "localhost";
    private String username = "guest";
    private String password = "guest";
    private String connectionType = "cim-xml";
    /**
     * Debug level; in the SNIA branch any value above zero turns XML debugging on, and in the
     * other branch the number is copied as-is into the wbem.debug.xml system property.
     */
    private int debug = 0;
    private boolean useSNIA = false;
    private boolean useTalraNix = false;
    /**
     * When true, operations use their names-only form (for example EnumerateInstanceNames instead
     * of EnumerateInstances); set by -names and cleared by -nonames.
     */
    private boolean names = false;
    /**
     * Routes enumerate, associators and references through the streaming interface instead of the
     * plain CIMOM handle.
     */
    private boolean streamIt = false;
    private boolean deep = true;
    private boolean localOnly = false;
    private boolean includeQualifiers = true;
    private boolean includeClassOrigin = true;
    /**
     * Property list handed to every call that accepts one; nothing in this class assigns it, so
     * each such call receives null.
     */
    private String[] props = null;
    private String assocClass = null;
    private String resultClass = null;
    private String role = null;
    private String resultRole = null;
    /**
     * Set by -nonulls (setFlag inverts the flag for this name); when true, process(CIMInstance)
     * drops properties whose value is null before printing.
     */
    private boolean removeNulls = false;
    /**
     * Chooses how makePath parses object path strings: true uses ObjectPathUtils, false uses the
     * CIMObjectPath string constructor.
     */
    private boolean parsePaths = true;
    
    /**
     * The system property is read with Boolean.getBoolean, so only the text "true" (any case)
     * switches the default host to an RMI-style URL; a later -h still overrides it.
     */
    public WbemOp() {
        if (Boolean.getBoolean("wbemOp.useRmiConnection"))
            hostName = "rmi://localhost";
    }

    /**
     * Opens the main connection from the current fields and, when requested, the streaming one. A
     * CIMException here ends the process with status 1, but a failed streaming lookup only prints
     * a message and leaves streamingCimom null.
     */
    private void connect() {
        // Cleared first so a failed or skipped streaming lookup on reconnect cannot leave an older
        // streaming connection in place.
        streamingCimom = null;
        try {
            if (useSNIA) {
                DebugXMLPropertyOwner dbg = new DebugXMLPropertyOwner();
                try {
                    // The SNIA client takes its XML debugging switch from this property object,
                    // not from the wbem.debug.xml system property used in the other branch.
                    dbg.updateProperty("DEBUG_XML", debug > 0 ?"TRUE" : "FALSE");
                } catch (Exception e) {
                    // Any failure to set the debug property is rethrown as an Error, which is not
                    // caught here and ends the run.
                    throw new Error(e);
                }
                cimom = new SNIAClient(new CIMNameSpace(hostName, namespaceName), 
                                       username, password);
            }
            else {
                // Set before the client is constructed, so the client created just below sees the
                // current debug level.
                System.setProperty("wbem.debug.xml", String.valueOf(debug));
                CIMNameSpace nameSpace = new CIMNameSpace(hostName, namespaceName);
                // Both client classes take the same four arguments; useTalraNix only selects which
                // class is built, and connectionType (cim-xml or cim-rmi) is passed through
                // unchanged.
                cimom = useTalraNix 
                        ? (CIMOMHandle)new TalranixCimClient(
                            nameSpace, 
                            new UserPrincipal(username), 
                            new PasswordCredential(password),
                            connectionType)
                        : new CIMClient(
                            nameSpace, 
                            new UserPrincipal(username), 
                            new PasswordCredential(password),
                            connectionType);
                        
                if (streamIt) {
                    try {
                        // The streaming port comes from the namespace host string if it has one,
                        // otherwise from the rmiport system property, otherwise 5986.
                        String rmiport = nameSpace.getPort();
                        if (rmiport == null)
                            rmiport = System.getProperty(RMIPORTPROP, "5986");
                        // For example, host server1 with no port and no rmiport property gives
                        // //server1:5986/Gatekeeper.
                        String gatekeeperName = 
                                "//"+nameSpace.getHost()+":"+rmiport+"/Gatekeeper";
                        streamingCimom = (StreamingCimom)Negotiator.get(
                                gatekeeperName,
                            username, password, "Streaming");
                    }
                    catch (NotBoundException e) {
                        // A missing binding is reported briefly; the run continues, and
                        // getStreamingCimom() later throws CIM_ERR_NOT_SUPPORTED when a streaming
                        // call is made.
                        System.err.println("!! Streaming CIMOM not available from "+hostName);
                    }
                    catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (CIMException e) {
            e.printStackTrace();
            System.exit(1);
        }

    }

    
    /**
     * Lazily connects on first use or after an option reset cimom to null; each operation method
     * obtains its handle through here.
     */
    public CIMOMHandle getCimom() {
        if (cimom == null)
            connect();
        return cimom;
    }

    /**
     * Reconnects when either connection is missing, because connect() replaces both together. It
     * prints a banner line on every call, so each streaming operation announces itself in the
     * output.
     */
    private StreamingCimom getStreamingCimom() throws CIMException {
        if (streamingCimom == null || cimom == null)
            connect();
        // connect() can finish with streamingCimom still null (streaming off or lookup failed), so
        // this turns that case into a CIM error the caller's existing catch already handles.
        if (streamingCimom == null)
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Streaming CIMOM not available from " + hostName);
        System.out.println("// Using streaming cimom interface...");
        return streamingCimom;
    }
    
    /**
     * Interprets the command line in order, so placement matters: in "-names -assoc X" the names
     * form runs, while in "-assoc X -names" the full form runs and -names affects only later
     * operations. usage() exits the JVM, so the "++arg past the end" checks never fall through to
     * read a missing argument.
     */
    private void process(String[] args) {
        if (args.length == 0)
            usage();
        
        for (int arg=0; arg<args.length; arg++) {
            if (args[arg].equals("-assoc")) {
                // Pre-increments arg so the operand is consumed and the for loop's own increment
                // moves past it.
                if (args.length <= ++arg)
                    usage();
                if (names)
                    associatorNames(args[arg]);
                else
                    associators(args[arg]);
            }
            else if (args[arg].equals("-classes")) {
                if (args.length <= ++arg)
                    usage();
                if (names)
                    enumerateClassNames(args[arg]);
                else
                    enumerateClasses(args[arg]);
            }
            else if (args[arg].equals("-del")) {
                if (args.length <= ++arg)
                    usage();
                deleteInstance(args[arg]);
            }
            else if (args[arg].equals("-create")) {
                if (args.length <= ++arg)
                    usage();
                // createInstance consumes every remaining argument and returns args.length, so the
                // loop ends after it.
                arg = createInstance(args, arg);
            }
            else if (args[arg].equals("-refs")) {
                if (args.length <= ++arg)
                    usage();
                if (names)
                    referenceNames(args[arg]);
                else
                    references(args[arg]);
            }
            else if (args[arg].equals("-invoke")) {
                // Needs at least the receiver path and method name after -invoke; the remaining
                // arguments are all taken as method arguments.
                if (args.length <= arg+2)
                    usage();
                String rcvr = args[arg+1];
                String method = args[arg+2];
                invoke(rcvr, method, args, arg+3);
                // Forces the loop to end, because invoke() consumes all remaining arguments.
                arg = args.length;
            }
            else if (args[arg].equals("-inst")) {
                if (args.length <= ++arg)
                    usage();
                getInstance(args[arg]);
            }
            else if (args[arg].equals("-l")) {
                if (args.length <= ++arg)
                    usage();
                // Splits at the first colon, so the password may itself contain colons: "-l
                // admin:a:b" gives user admin and password a:b.
                int colon = args[arg].indexOf(':');
                username = args[arg].substring(0, colon);
                password = args[arg].substring(colon+1);
                // Dropping the handle makes the next operation reconnect with the new credentials;
                // the same pattern follows -d, -n and -h.
                cimom = null;
            }
            else if (args[arg].equals("-d")) {
                if (args.length <= ++arg)
                    usage();
                debug = Integer.decode(args[arg]).intValue();
                cimom = null;
            }
            else if (args[arg].equals("-n")) {
                if (args.length <= ++arg)
                    usage();
                namespaceName = args[arg];
                cimom = null;
            }
            else if (args[arg].equals("-h")) {
                if (args.length <= ++arg)
                    usage();
                hostName = args[arg];
                cimom = null;
            }
            else if (args[arg].equals("-rmi")) {
                // Unlike -l, -n, -h and -d, the connection type and client-choice flags do not
                // reset cimom, so they apply only if given before the first operation or before an
                // option that forces a reconnect.
                connectionType = "cim-rmi";
            }
            else if (args[arg].equals("-xml")) {
                connectionType = "cim-xml";
            }
            else if (args[arg].equals("-snia")) {
                useSNIA = true;
            }
            else if (args[arg].equals("-talranix")) {
                useTalraNix = true;
            }
            else if (args[arg].equals("-d")) {
                if (args.length <= ++arg)
                    usage();
                System.setProperty("wbem.debug.xml", args[arg]);
            }
            else if (args[arg].startsWith("-no")) {
                // Checked before the plain "-" branch so "-nodeep" becomes setFlag("deep", false);
                // setFlag returns the index of the last argument it consumed.
                arg = setFlag(args[arg].substring(3), false, args, arg);
            }
            else if (args[arg].startsWith("-")) {
                arg = setFlag(args[arg].substring(1), true, args, arg);
            }
            else {
                // Any argument without a leading dash is taken as a class name to enumerate.
                if (names)
                    enumerateInstanceNames(args[arg]);
                else
                    enumerateInstances(args[arg]);
            }
        }
        
        // Only the handle held at the end is closed here.
        if (cimom != null)
            try {
                cimom.close();
            }
            catch (CIMException e) {
                e.printStackTrace();
            }
            
        // Called once after all operations finish.
        ThreadPool.closeAll();
    }

    /**
     * Maps a flag name to its field and returns the possibly advanced argument index. The four
     * parameterized flags (aclass, rclass, role, rrole) consume the next argument only in their
     * positive form: "-aclass CIM_Foo" returns arg+1, while "-noaclass" clears the field and
     * returns arg unchanged. An unknown name calls usage(), which exits.
     */
    private int setFlag(String varName, boolean value, String[] args, int arg) {
        if (varName.equals("deep")) deep = value;
        else if (varName.equals("local")) localOnly = value;
        else if (varName.equals("quals")) includeQualifiers = value;
        else if (varName.equals("origin")) includeClassOrigin = value;
        else if (varName.equals("names")) names = value;
        else if (varName.equals("nulls")) removeNulls = !value;
        else if (varName.equals("parse")) parsePaths = value;
        else if (varName.equals("aclass")) {
            if (!value) 
                assocClass = null;
            else if (args.length <= ++arg)
                usage();
            else
                assocClass = args[arg];
        }
        else if (varName.equals("rclass")) {
            if (!value) 
                resultClass = null;
            else if (args.length <= ++arg)
                usage();
            else
                resultClass = args[arg];
        }
        else if (varName.equals("role")) {
            if (!value) 
                role = null;
            else if (args.length <= ++arg)
                usage();
            else
                role = args[arg];
        }
        else if (varName.equals("rrole")) {
            if (!value) 
                resultRole = null;
            else if (args.length <= ++arg)
                usage();
            else
                resultRole = args[arg];
        }
        else if (varName.equals("stream")) streamIt = value;
        else
            usage();
        return arg;
    }

    /**
     * Prints the option summary and always exits with status 1, so callers can treat a usage()
     * call as ending the run.
     */
    private void usage() {
        System.err.println("Arguments:");
        System.err.println(" <classname>: enumerate instances of <classname>");
        System.err.println("-inst <objectpath>: get instance");
        System.err.println("-assoc <objectpath>: get associators");
        System.err.println("-refs <objectpath>: get references (classes or instances)");
        System.err.println("-classes <classname>: get classes (or class names)");
        System.err.println("-del <objectpath>: delete instance");
        System.err.println("-create <classname> <prop>=<value>...: create instance");
        System.err.println("-invoke <objectpath> <methodname> <arg1> <arg2>...: invoke method");
        System.err.println("-[no]names: use xxxNames operation instead of xxx");
        System.err.println();
        System.err.println("-l <user>:<pass> : set username and password");
        System.err.println("-n <namespace>: set namespace name");
        System.err.println("-h <hostaddr>: set host address");
        System.err.println("-d N: jws client debug level N");
        System.err.println("-snia: Use SNIA client");
        System.err.println("-d <n>: Set debug level for connection");
        System.err.println();
        System.err.println("-[no]deep: set Deep parameter on or off (default on)");
        System.err.println("-[no]local: set LocalOnly parameter on or off (default off)");
        System.err.println("-[no]quals: set IncludeQualifiers parameter on or off (default on)");
        System.err.println("-[no]origin: set IncludeClassOrigin parameter on or off (default on)");
        System.err.println();
        System.err.println("-[no]aclass <classname>: set the AssocClass parameter for associators and references (default null)");
        System.err.println("-[no]rclass <classname>: set the ResultClass parameter for associators (default null)");
        System.err.println("-[no]role <propname>: set the Role parameter for associators and references (default null)");
        System.err.println("-[no]rrole <propname>: set the ResultRole parameter for associators (default null)");
        System.err.println();
        System.err.println("-[no]stream: use the streaming RMI version (enumerate, associators, references)");
        System.err.println("-[no]nulls: suppress display of null-valued properties");
        System.err.println("-[no]parse: When parsing object path strings, -parse uses ObjectPathUtils, -noparse uses CIMObjectPath");
        System.err.println();
        System.err.println("ObjectPath syntax examples:");
        System.err.println("  wbemop -refs TALRANIX_Win32ComputerSystem");
        System.err.println("  wbemop -refs TALRANIX_Win32ComputerSystem.Name=\"workstation1.example\",CreationClassName=\"TALRANIX_Win32ComputerSystem\"");
        System.err.println("  wbemop -refs TALRANIX_Win32ComputerSystem.Name=\"workstation1.example\",CreationClassName=\"TALRANIX_Win32ComputerSystem\"");
        System.err.println("  wbemop -refs \"TALRANIX_Win32ComputerSystem.Name=\\\"workstation1.example\\\",CreationClassName=\\\"TALRANIX_Win32ComputerSystem\\\"\"");
        System.err.println("  wbemop -refs \"root/cimv2:TALRANIX_Win32ComputerSystem.Name=\\\"workstation1.example\\\",CreationClassName=\\\"TALRANIX_Win32ComputerSystem\\\"\"");
        System.exit(1);
    }
    
    /**
     * Filters an instance before printing; with removeNulls set, every property whose value is
     * null is removed through the iterator so the traversal stays valid, and the same instance
     * object is returned.
     */
    private CIMInstance process(CIMInstance result) {
        if (removeNulls) {
            Iterator props = result.getProperties().iterator();
            while (props.hasNext()) {
                CIMProperty prop = (CIMProperty)props.next();
                if (prop.getValue() == null)
                    props.remove();
            }
        }
        return result;
    }

    private void getInstance(String path) {
        System.out.println("// GetInstance("+path+")");
        
        try {
            // Path parsing and the fetch share one try, so a malformed path string is reported by
            // the ParseException catch without contacting the server.
            CIMInstance x = getCimom().getInstance(makePath(path),
                localOnly, includeQualifiers, includeClassOrigin,
                props);
            System.out.println(process(x).toMOF());
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Used by every path-taking operation except enumerateInstances and enumerateInstanceNames,
     * which build their paths with the CIMObjectPath constructor regardless of parsePaths.
     */
    private CIMObjectPath makePath(String path) throws ParseException {
        return parsePaths ? ObjectPathUtils.makeObjectPath(path) : new CIMObjectPath(path);
    }
    
    private void referenceNames(String path) {
        System.out.println("// ReferenceNames("+path+
                (assocClass!=null ? ", aclass="+assocClass : "")+
                (role!=null ? ", role="+role : "")+")");
        try {
            CIMObjectPath op = makePath(path);
            // In streaming mode the names form is the references call with pathsOnly true and
            // every instance option off; otherwise the plain referenceNames call is used. Either
            // way o is later treated as an Enumeration.
            Object o = streamIt ?
                    new EnumerationByChunks(referencesByChunks(
                            op,
                            assocClass,
                            role, 
                            true, false, false, false, false, null)) :
                    getCimom().referenceNames(
                            op,
                            assocClass,
                            role);
            // The chunked enumeration has recognized() called once, before any hasMoreElements or
            // nextElement call.
            if (streamIt)
                ((EnumerationByChunks)o).recognized();
            while (((Enumeration)o).hasMoreElements()) {
                // When a pending exception is reported, no element is taken on that pass and the
                // loop goes back to hasMoreElements.
                if (!handlePartialFailure((Enumeration)o)) {
                    System.out.println();
                    System.out.println(((Enumeration)o).nextElement());
                }
            }
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
   }


    private void references(String path) {
        System.out.println("// References("+path+
                (assocClass!=null ? ", aclass="+assocClass : "")+
                (role!=null ? ", role="+role : "")+")");
        try {
            CIMObjectPath op = makePath(path);
            // The streaming form passes true for deep and forwards localOnly, while the plain
            // references call takes neither option.
            Object o = streamIt ?
                    new EnumerationByChunks(referencesByChunks(
                                op, assocClass, role, false, true, localOnly,
                            includeQualifiers, includeClassOrigin,
                            props)) :
                    getCimom().references(
                                op, 
                                assocClass, 
                                role,
                            includeQualifiers, includeClassOrigin,
                            props);
            if (streamIt)
                ((EnumerationByChunks)o).recognized();
            while (((Enumeration)o).hasMoreElements()) {
                if (!handlePartialFailure((Enumeration)o)) {
                    Object o1 = ((Enumeration)o).nextElement();
                    // Results can be instances or classes depending on the path given; only
                    // instances go through the null-property filter.
                    System.out.println(o1 instanceof CIMInstance ?
                            process((CIMInstance)o1).toMOF() :
                            ((CIMClass)o1).toMOF());
                }
           }
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared streaming entry for references and referenceNames. It writes the configured namespace
     * into the caller's path object when the path has none, so the CIMObjectPath passed in is
     * changed.
     */
    private StreamingRmiIterator referencesByChunks(CIMObjectPath path, String assocClass,
            String role, boolean pathsOnly, boolean deep, boolean localOnly, 
            boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyNames) throws CIMException {
        // fall back to the configured namespace when the path has none
        if (path.getNameSpace() == null || path.getNameSpace().length() == 0)
            path.setNameSpace(namespaceName);
        try {
            // The fixed false sits between pathsOnly and deep in the streaming signature; none of
            // this tool's options controls it.
            return getStreamingCimom().references(path, assocClass, role, pathsOnly, false,
                deep, localOnly, includeQualifiers, 
                includeClassOrigin, propertyNames);
        }
        catch (RemoteException e) {
            // The RemoteException's detail is not kept; callers only see a generic CIM_ERR_FAILED.
            throw new CIMException(CIMException.CIM_ERR_FAILED);
        }
    }
    
    private void associatorNames(String path) {
        System.out.println("// AssociatorNames("+path+
                (assocClass!=null ? ", aclass="+assocClass : "")+
                (resultClass!=null ? ", rclass="+resultClass : "")+
                (role!=null ? ", role="+role : "")+
                (resultRole!=null ? ", resultRole="+resultRole : "")+")");
        try {
            CIMObjectPath op = makePath(path);
            // Streaming names form sets pathsOnly true and deep true with every other instance
            // option off.
            Object o = streamIt ? 
                    new EnumerationByChunks(associatorsByChunks(
                            op,
                            assocClass,
                            resultClass,
                            role,
                            resultRole,
                            true, true, false, false, false, null)) :
                    
                getCimom().associatorNames(
                            op,
                            assocClass,
                            resultClass,
                            role,
                            resultRole);
           if (streamIt)
                ((EnumerationByChunks)o).recognized(); 
            while (((Enumeration)o).hasMoreElements()) {
                if (!handlePartialFailure((Enumeration)o)) {
                    System.out.println();
                    System.out.println(((Enumeration)o).nextElement());
                }
           }
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
   }
    
    private void associators(String path) {
        System.out.println("// Associators("+path+
                (assocClass!=null ? ", aclass="+assocClass : "")+
                (resultClass!=null ? ", rclass="+resultClass : "")+
                (role!=null ? ", role="+role : "")+
                (resultRole!=null ? ", resultRole="+resultRole : "")+")");
        try {
            CIMObjectPath op = makePath(path);
            // The streaming form fixes deep to true and localOnly to false, while
            // includeQualifiers, includeClassOrigin and props come from the current settings.
            Object o = streamIt ?
                    new EnumerationByChunks(associatorsByChunks(
                            op,
                            assocClass,
                            resultClass,
                            role,
                            resultRole,
                            false, true, false, 
                            includeQualifiers, includeClassOrigin,
                            props)) :
                    getCimom().associators(
                            op,
                            assocClass,
                            resultClass,
                            role,
                            resultRole,
                            includeQualifiers, includeClassOrigin,
                            props);
            if (streamIt)
                ((EnumerationByChunks)o).recognized();
            while (((Enumeration)o).hasMoreElements()) {
                if (!handlePartialFailure((Enumeration)o)) {
                    Object o1 = ((Enumeration)o).nextElement();
                    // Same output rule as references: instances are filtered for nulls and classes
                    // are printed as their MOF.
                    System.out.println(o1 instanceof CIMInstance ?
                            process((CIMInstance)o1).toMOF() :
                            ((CIMClass)o1).toMOF());
                }
           }
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is parsed as a path so a namespace prefix can be given; deep decides whether
     * subclasses below direct children are included.
     */
    private void enumerateClassNames(String superclass) {
        System.out.println("// EnumerateClassNames("+superclass+")");
        try {
            CIMObjectPath op = makePath(superclass);
            // Partial-failure checking runs here too, but it only acts on EnumerationByChunks,
            // which this plain enumeration is not, so it always returns false.
            Enumeration e = getCimom().enumerateClassNames(op, deep);
            while (e.hasMoreElements()) {
                if (!handlePartialFailure(e)) {
                    System.out.println();
                    System.out.println(e.nextElement());
                }
            }
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void enumerateClasses(String superclass) {
        System.out.println("// EnumerateClasses("+superclass+")");
        try {
            CIMObjectPath op = makePath(superclass);
            // All four class options come from the current flags; props is not passed because this
            // call has no property list parameter.
            Enumeration e = getCimom().enumerateClasses(op, deep, localOnly, includeQualifiers, includeClassOrigin);
            while (e.hasMoreElements()) {
                if (!handlePartialFailure(e)) {
                    System.out.println();
                    System.out.println(e.nextElement());
                }
            }
            
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void deleteInstance(String path) {
        System.out.println("// DeleteInstance("+path+")");
        try {
            CIMObjectPath op = makePath(path);
            getCimom().deleteInstance(op);
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new instance from "prop=value" arguments, all sent as CIM string values whatever
     * the class declares. Each argument splits at its first '=', so "Caption=a=b" gives property
     * Caption with value a=b. The path is just the class name with no namespace, and the return
     * value is args.length, which ends the caller's loop.
     */
    private int createInstance(String[] args, int arg) {
        // Post-increment takes the class name and leaves arg pointing at the first assignment.
        String classname = args[arg++];
        CIMInstance ci = new CIMInstance();
        ci.setClassName(classname);
        Vector props = new Vector();
        CIMDataType stringType = CIMDataType.getPredefinedType(CIMDataType.STRING);
        for (; arg<args.length; arg++) {
            String assignment = args[arg];
            int eq = assignment.indexOf('=');
            String prop = assignment.substring(0, eq);
            String value = assignment.substring(eq+1);
            props.add(new CIMProperty(prop, new CIMValue(value, stringType)));
        }
        ci.setProperties(props);
        CIMObjectPath op = new CIMObjectPath(classname);
        try {
            getCimom().createInstance(op, ci);
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
        
        return args.length;
    }

    /**
     * Streaming entry for associators and associatorNames; like referencesByChunks it fills in the
     * namespace on the caller's path object and maps RemoteException to CIM_ERR_FAILED.
     */
    private StreamingRmiIterator associatorsByChunks(CIMObjectPath path, String assocClass,
            String resultClass, String role, String resultRole,
            boolean pathsOnly, boolean deep, boolean localOnly, 
            boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyNames) throws CIMException {
        // fall back to the configured namespace when the path has none
        if (path.getNameSpace() == null || path.getNameSpace().length() == 0)
            path.setNameSpace(namespaceName);
        try {
            return getStreamingCimom().associators(path, assocClass, resultClass, role, resultRole, 
                pathsOnly, false, deep, localOnly, includeQualifiers, includeClassOrigin, propertyNames);
        }
        catch (RemoteException e) {
            throw new CIMException(CIMException.CIM_ERR_FAILED);
        }
        
    }

    /**
     * Invokes an extrinsic method, turning the remaining command-line words into IN arguments by
     * matching them in order against the method's declared parameters. The class is fetched first,
     * with qualifiers, because the IN and OUT qualifiers and parameter types decide which words
     * are consumed and how each is converted. Any conversion problem or shortage of arguments
     * stops the call from being made.
     */
    private void invoke(String rcvr, String meth, String[] args, int i) {
        try {
            System.out.println();
            CIMObjectPath rcvrPath = makePath(rcvr);
            // Fetches the class named by the receiver path, keeping the receiver's namespace, with
            // localOnly false, includeQualifiers true and includeClassOrigin false.
            CIMClass cc = getCimom().getClass(new CIMObjectPath(rcvrPath.getObjectName(), rcvrPath.getNameSpace()),
                false, true, false, null);
            CIMMethod m = cc.getMethod(meth);
            if (m == null) {
                System.err.println("No method named "+meth+" available for "+rcvr);
                return;
            }
            ArrayList inArgList  = new ArrayList();
            ArrayList outArgList = new ArrayList();
            boolean ok = true;
            boolean first = true;
            System.out.print("Invoking "+meth+"(");
            Iterator params = m.getParameters().iterator();
            while (params.hasNext()) {
                CIMParameter p = (CIMParameter)params.next();
                CIMQualifier inq = p.getQualifier("IN");
                CIMQualifier outq = p.getQualifier("OUT");
                // A parameter counts as IN unless it carries an IN qualifier whose value is false,
                // so one with no qualifiers at all is [IN]. OUT is the reverse: false when the
                // qualifier is absent, true when present with a null or true value.
                boolean in = inq == null  ||  inq.getValue()  == null ||  ((Boolean)inq.getValue().getValue()).booleanValue();
                boolean out = outq != null  &&  (outq.getValue() == null ||  ((Boolean)outq.getValue().getValue()).booleanValue());
                CIMDataType type = p.getType();
                if (!first)
                    System.out.print(", ");
                first = false;
                System.out.print(in && out ? "[IN,OUT]" : (in ? "[IN]" : (out ? "[OUT]" : "[]")));
                System.out.print(" "+type+" "+p.getName());
                // Once arguments run out, ok stays false, later parameters are still printed for
                // the signature line, but no more arguments are read.
                if (in && i >= args.length)
                    ok = false;
                if (in && ok) {
                    // Arguments are matched by position, one command-line word per IN parameter in
                    // declaration order.
                    String raw = args[i++];
                    CIMValue v = null;
                    // The literal word null sends a null value for that parameter instead of
                    // converting the text.
                    if (!raw.equals("null")) {
                        if (type.getType() == CIMDataType.STRING)
                            v = new CIMValue(raw, type);
                        else if (type.isReferenceType())
                            v = new CIMValue(makePath(raw), type);
                        else if (type.getType() == CIMDataType.UINT64)
                            v = new CIMValue(new UnsignedInt64(raw), type);
                        else if (type.getType() == CIMDataType.UINT32)
                            v = new CIMValue(new UnsignedInt32(raw), type);
                        else if (type.getType() == CIMDataType.UINT16)
                            v = new CIMValue(new UnsignedInt16(raw), type);
                        else if (type.getType() == CIMDataType.UINT8)
                            v = new CIMValue(new UnsignedInt8(raw), type);
                        else if (type.getType() == CIMDataType.BOOLEAN)
                            v = new CIMValue(Boolean.valueOf(raw), type);
                        else {
                            System.err.println();
                            // Types other than string, reference, the four unsigned integers and
                            // boolean are not converted; ok is cleared so the method is not
                            // invoked.
                            System.err.println("Can't handle "+type+" argument "+raw+" for "+p.getName());
                            ok = false;
                        }
                    }
                    // Still added after a failed conversion (with a null value), but it is never
                    // sent because ok is now false.
                    inArgList.add(new CIMArgument(p.getName(), v));
                }
                if (out)
                    outArgList.add(new CIMArgument(p.getName()));
            }
            System.out.println(")");
            System.out.println("  on "+rcvr);
            // The call is made only when every IN parameter received a convertible argument;
            // otherwise only the signature line is printed.
            if (ok) {
                CIMArgument[] inArgs = (CIMArgument[])inArgList.toArray(new CIMArgument[inArgList.size()]);
                CIMArgument[] outArgs = (CIMArgument[])outArgList.toArray(new CIMArgument[outArgList.size()]);
                System.out.println();
                CIMValue result = getCimom().invokeMethod(rcvrPath, meth, inArgs, outArgs);
                System.out.println(m.getType()+(m.getType().isArrayType() ? "[]" : "")+" return value = "+(result == null ? "null" : result.toMOF()));
                for (int j=0; j<outArgs.length; j++) {
                    CIMArgument outArg = outArgs[j];
                    // A missing type on a returned OUT argument is printed with an array marker.
                    boolean isArray = outArg.getType() == null ? true : outArg.getType().isArrayType();
                    System.out.println(outArg.getType()+(isArray ? "[] " : " ")+"OUT parameter "+outArg.getName()+" = "+(outArg.getValue() == null ? "null" : outArg.getValue().toMOF()));
                }
            }
        } catch (CIMException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Returns true when the chunked enumeration holds a pending exception, after printing it;
     * callers then skip nextElement for that pass. For a partial failure it also lists every
     * affected system path with the affected class name. Any enumeration that is not an
     * EnumerationByChunks returns false at once.
     */
    private boolean handlePartialFailure(Enumeration e) {
        if (e instanceof EnumerationByChunks ) {
            EnumerationByChunks chunker = (EnumerationByChunks)e;
            Throwable t = chunker.getPendingException();
            if (t != null) {
                if (t instanceof RemotePartialFailureException) {
                    RemotePartialFailureException rpfe = (RemotePartialFailureException)t;
                    System.out.println("** Partial failure: "+t);
                    CIMObjectPath[] paths = ExceptionUtils.getAffectedSystemPaths(rpfe);
                    for (int i=0; i<paths.length; i++)
                        System.out.println("... affecting "+rpfe.getAffectedClassName()+
                                " on "+paths[i]);
                }
                else {
                    System.out.println("** Pending exception from EnumerationByChunks: "+t);
                    t.printStackTrace();
                }
                return true;
            }
        }
        return false;
    }
    
    private void enumerateInstances(String className) {
        System.out.println("// EnumerateInstances("+className+")");
        try {
            CIMObjectPath op = new CIMObjectPath(className);
            // Plain and streaming forms get the same deep, localOnly, qualifier, origin and
            // property settings; the streaming form also has pathsOnly set to false.
            Object o = streamIt ? 
                new EnumerationByChunks(enumerateByChunks(op, false, deep, localOnly,
                        includeQualifiers, includeClassOrigin, props)) :
                getCimom().enumerateInstances(op, deep, localOnly,
                        includeQualifiers, includeClassOrigin, props);

            if (streamIt)
                ((EnumerationByChunks)o).recognized();

           
            while (((Enumeration)o).hasMoreElements()) {
                if (!handlePartialFailure(((Enumeration)o))) {
                    // Each element is cast to CIMInstance and filtered for nulls before printing.
                    CIMInstance inst = (CIMInstance) ((Enumeration)o).nextElement();
                    System.out.println(process(inst).toMOF());
                }
           }
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
   }


    private void enumerateInstanceNames(String className) {
        System.out.println("// EnumerateInstanceNames("+className+")");
        try {
            CIMObjectPath op = new CIMObjectPath(className);
            // Names form in streaming mode: pathsOnly true with all instance options off; the
            // plain names call takes only the path.
            Object o = streamIt ? 
                new EnumerationByChunks(enumerateByChunks(op, true, false, false, false,
                        false, null)) :
                getCimom().enumerateInstanceNames(op);

            if (streamIt)
                ((EnumerationByChunks)o).recognized();

           
            while (((Enumeration)o).hasMoreElements()) {
                if (!handlePartialFailure(((Enumeration)o))) {
                    CIMObjectPath path = (CIMObjectPath) ((Enumeration)o).nextElement();
                    System.out.println();
                    System.out.println(path);
                }
           }
        }
        catch (CIMException e) {
            e.printStackTrace();
        }
   }


    /**
     * Streaming enumerate entry; like the other *ByChunks methods it fills in the namespace on the
     * caller's path object and passes the namespace and class name separately.
     */
    private StreamingRmiIterator enumerateByChunks(CIMObjectPath path, boolean pathsOnly, 
            boolean deep, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin, String[] propertyNames)
                throws CIMException {
        // fall back to the configured namespace when the path has none
        if (path.getNameSpace() == null || path.getNameSpace().length() == 0)
            path.setNameSpace(namespaceName);
        try {
            // Namespace and class name are passed as separate strings taken from the path, so any
            // key values on the path are not used.
            return getStreamingCimom().enumerate(path.getNameSpace(), path.getObjectName(),
                pathsOnly, false, deep, localOnly, includeQualifiers, includeClassOrigin, propertyNames);
        }
        catch (RemoteException e) {
            // As in the other streaming helpers, the remote failure's detail is not kept.
            throw new CIMException(CIMException.CIM_ERR_FAILED);
        }
    }

}
