/*
 * Extends the base launcher with an optional Java WBEM Services RMI front end and several
 * developer options. The command-line hook sets flags such as startJwsCimom and useStreaming.
 * afterStartHook reads startJwsCimom to bring up the RMI adapter, an optional streaming gatekeeper
 * and an SLP advertisement, all on one resolved port. Static helpers print provider-binding MOF
 * from the reflection namespace, copy cimom.* entries from a properties file into system
 * properties, and log all system properties with an exclusion list.
 */
package com.talranix.cxws.main;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.cimom.StreamingCimomImpl;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.cxws.jws.CxwsCimomHandle;
import com.talranix.cxws.jws.CxwsCimomRmiImpl;
import com.talranix.cxws.jws.CxwsCimomServer;
import com.talranix.cxws.jws.ToJws;
import com.talranix.cxws.providers.reflection.ClassProvider;
import com.talranix.cxws.slp.CimomSlpAccessPoint;
import com.talranix.elementManager.NativeMethods;
import com.talranix.version.Version;
import com.talranix.wbemext.cimom.security.SimplePasswordProvider;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;

import org.wbemservices.wbem.cimom.CIMOMServer;
import org.wbemservices.wbem.cimom.adapters.client.rmi.CIMOMRMIImpl;

public abstract class JwsMain extends BaseMain {

    /**
     * True unless the system property com.talranix.cxws.noStreaming is true (in any case). The
     * -nostream option also clears it, and startJwsService reads it to decide whether to bind the
     * streaming gatekeeper.
     */
    protected static boolean useStreaming = !Boolean.getBoolean("com.talranix.cxws.noStreaming");

    /**
     * Used only when neither the rmiport nor the org.wbemservices.wbem.rmiport system property is
     * set.
     */
    private static final String RMIPORT = "5986";

    private static final String RMIPORTPROP = "rmiport";

    /**
     * Set by -jws and checked once, in afterStartHook.
     */
    protected boolean startJwsCimom = false;

    public JwsMain(String mofName) {
        super(mofName);
    }

    public JwsMain(String mofName, boolean initLogging) {
        super(mofName, initLogging);
    }

    @Override
    protected void usage(boolean displayAll) {
        super.usage(displayAll);
        if (displayAll) {
            System.out.println("  -jws: Start Java WBEM Services-compatible RMI interface");
            System.out
                    .println("  -bindings <substring>: Generate CXWS_ClassToProvider bindings "
                            + "for providers whose names contain <substring>.");
            System.out.println("  -nostream: Disable streaming RMI interface");
            System.out.println("  -threaddump [loop] <n>: "
                    + "Force a thread dump <n> seconds after startup (option may be repeated)");
        }
    }

    @Override
    protected int commandLineHook(String[] args, int index) throws Exception {
        // The base class's options are not consulted here, and only one option is handled per
        // call. An unrecognized argument returns the index unchanged.
        if (args.length > index && args[index].equals("-jws")) {
            assumeAgent = false;
            startJwsCimom = true;
            ++index;
        } else if (args.length > index + 1 && args[index].equals("-bindings")) {
            // Bindings are printed only when the initial MOF load reports success, but both
            // arguments are consumed either way.
            if (initialMofLoad()) {
                assumeAgent = false;
                generateProviderBindings(args[index + 1]);
            }
            index += 2;
        } else if (args.length > index && args[index].equals("-nostream")) {
            useStreaming = false;
            ++index;
        } else if (args.length > index + 1 && args[index].equals("-threaddump")) {
            // The optional word loop shifts the count by one position. For -threaddump loop 30,
            // the index first moves past loop, then 30 is parsed, and index += 2 lands after all
            // three arguments. A non-numeric count makes parseInt throw out of this hook.
            final boolean loop = args[index + 1].equals("loop");
            if (loop) {
                ++index;
            }
            final int seconds = Integer.parseInt(args[index + 1]);
            new Thread() {

                @Override
                @SuppressWarnings("synthetic-access")
                public void run() {
                    // The timed wait on the thread's own monitor serves as the delay, so the count
                    // must be positive: a count of 0 becomes wait(0), which has no timeout.
                    // Without loop there is a single dump; with loop there is a dump every n
                    // seconds indefinitely.
                    synchronized (this) {
                        do {
                            try {
                                this.wait(seconds * 1000);
                            } catch (Throwable t) {
                            }
                            NativeMethods.dumpThreads();
                        } while (loop);
                    }
                }
            }.start();
            index += 2;
        }
        return index;
    }

    @Override
    protected void afterStartHook() throws Exception {
        // Runs only when -jws was given on the command line.
        if (startJwsCimom) {
            startJwsService();
        }
    }

    @Override
    protected GatekeeperImpl.Authenticator makeAuthenticator() {
        return new GatekeeperImpl.Authenticator() {

            @Override
            public boolean authenticate(String username, String password) {
                // A new SimplePasswordProvider is created for each login check.
                SimplePasswordProvider pswdProv = new SimplePasswordProvider();
                return pswdProv.authenticateUser(username, password);
            }
        };
    }

    protected static void startJwsService() throws IOException {
        // One setting serves the RMI adapter, the gatekeeper, the advertisement and the clients.
        String rmiport = System.getProperty(RMIPORTPROP,
                System.getProperty("org.wbemservices.wbem.rmiport", RMIPORT));
        // The port is chosen from rmiport first, then org.wbemservices.wbem.rmiport, then 5986.
        // Writing it back makes the org.wbemservices property carry the rmiport override as well.
        System.setProperty("org.wbemservices.wbem.rmiport", rmiport);
        CxwsCimomHandle handle = new CxwsCimomHandle();
        CIMOMServer server = new CxwsCimomServer(handle);

        CIMOMRMIImpl rmi = new CxwsCimomRmiImpl();
        // The same handle object is given to both the server and the RMI adapter.
        rmi.initialize(server, handle);

        CIMInstance adapter = new CIMInstance();
        rmi.startService(adapter);

        // Sets the password-provider system property before the streaming gatekeeper is built. If
        // propdir names a directory without CIMOM.properties, this throws and the rest of the
        // startup here is skipped.
        forceProperties();
        if (useStreaming) {
            com.talranix.cxws.transport.GatekeeperImpl g = new com.talranix.cxws.transport.GatekeeperImpl(
                    new com.talranix.cxws.transport.GatekeeperImpl.Authenticator() {

                @Override
                public boolean authenticate(String username, String password) {
                    // Prepare user id and password
                    SimplePasswordProvider pswdProv = new SimplePasswordProvider();
                    return pswdProv.authenticateUser(username, password);
                }
            }, null);
            // Naming.rebind replaces any object already bound under that name, so an existing
            // Gatekeeper entry in the registry does not cause a failure.
            g.offer("Streaming", new StreamingCimomImpl()); // offer streaming
            // CIMOM
            Naming.rebind("//" + InetAddress.getLocalHost().getHostAddress() + ":" + rmiport
                    + "/Gatekeeper", g);
        }
        System.out.println();
        System.out.println("CIMOM Now accepting client connections: CIMIQ version "
                + Version.getVersionString());
        // The advertisement uses the same local address and port as the RMI binding, with the
        // service path CIMOM_1.
        new CimomSlpAccessPoint("rmi", InetAddress.getLocalHost().getHostAddress() + ":"
                + rmiport + "/CIMOM_1").register();
    }

    /**
     * Does nothing unless the propdir property is set, and then CIMOM.properties must exist in
     * that directory. The configured password-provider class name, or SimplePasswordProvider when
     * the key is absent, is copied into a system property.
     */
    private static void forceProperties() throws IOException {
        String pdpath = System.getProperty("propdir");
        if (pdpath != null) {
            BufferedInputStream bin = new BufferedInputStream(new FileInputStream(pdpath
                    + "/CIMOM.properties"));
            Properties p = new Properties();
            p.load(bin);
            String pwlibpath = p.getProperty("org.wbemservices.wbem.cimom.pswdprov");
            if (pwlibpath == null) {
                pwlibpath = "com.talranix.wbemext.cimom.security.SimplePasswordProvider";
            }
            System.setProperty("org.wbemservices.wbem.cimom.pswdprov", pwlibpath);
        }
    }

    private static void generateProviderBindings(final String substring) {
        // Keys are padded MOF locations, so the sorted map yields bindings grouped by file and in
        // line order.
        final TreeMap bindings = new TreeMap();
        CxNamespace rootReflection = CxNamespace.getExistingNamespaceOrNull("root/reflection");
        CxClass classToProvider = rootReflection.getExpectedClass("Cxws_ClassToProvider");
        final CxProperty dependent = classToProvider.getExpectedProperty("dependent");
        classToProvider.getAllInstances(CxCondition.ALWAYS, new InstanceReceiver() {

            @SuppressWarnings("synthetic-access")
            protected void accept(CxInstance inst) {
                // Any exception or error while resolving one instance drops only that instance,
                // and the scan continues.
                try {
                    CxInstance ccInst = (CxInstance) dependent.get(inst);
                    ClassProvider provider = (ClassProvider) ccInst.getCimClass().getProvider();
                    CxClass cc = provider.fromInstance(ccInst);
                    Provider provider1 = cc.getProvider();
                    // Only bindings whose class provider's implementation class name contains the
                    // substring are kept; a null provider is skipped.
                    if (provider1 != null && provider1.getClass().getName().indexOf(substring) >= 0) {
                        String where = cc.getMofWhere();
                        int colon = where.lastIndexOf(':');
                        // Pads the text after the last colon to four characters so that string
                        // order matches numeric order. For file.mof:12 the colon is at 8 and the
                        // length is 11, so shim is 5 - 3 = 2 and the key becomes file.mof:0012,
                        // which sorts after file.mof:0009.
                        int shim = 5 - (where.length() - colon);
                        if (shim > 0) {
                            where = where.substring(0, colon + 1) + "00000".substring(0, shim)
                                    + where.substring(colon + 1);
                        }
                        // A later binding with the same location replaces an earlier one.
                        bindings.put(where, inst);
                    }
                } catch (Throwable t) {
                    /* fall through */
                }
            }
        });
        System.out.println();
        System.out.println();
        String trail = null;
        Iterator entries = bindings.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String where = (String) entry.getKey();
            CxInstance binding = (CxInstance) entry.getValue();
            where = where.substring(0, where.lastIndexOf(':'));
            // Each key is cut back to its file part, and a banner is printed whenever that differs
            // from the previous entry's. This works because sorting keeps each file's entries
            // together.
            if (trail == null || !where.equals(trail)) {
                System.out.println();
                System.out
                        .println("// ************* " + where + " ************************* //");
                System.out.println();
                trail = where;
            }
            try {
                // Instances that fail conversion to JWS MOF text are left out silently.
                System.out.println(ToJws.instance(binding));
                System.out.println();
            } catch (CIMException ce) {
            }
        }
    }

    /**
     * Does nothing without the userProperties system property. Each key of the form cimom.X
     * becomes system property X, with its value trimmed and one pair of enclosing double quotes
     * removed: cimom.rmiport = "5990" sets rmiport to 5990. Keys without the prefix are ignored,
     * and a read failure is only logged at debug level.
     */
    protected static void readJbossProperties() {
        String fileName = System.getProperty("userProperties");
        if (fileName == null) {
            return;
        }
        try {
            InputStream stream = new FileInputStream(fileName);
            java.util.Properties props = new Properties();
            props.load(stream);

            Pattern cimomDot = Pattern.compile("^cimom\\.(.*)");

            Iterator it = props.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String longPropertyName = (String) entry.getKey();
                String value = (String) entry.getValue();
                Matcher matcher = cimomDot.matcher(longPropertyName);
                if (matcher.matches()) {
                    String shortPropertyName = matcher.group(1);
                    value = value.trim();
                    int len = value.length();
                    // The len >= 2 test stops a single quote character from counting as both the
                    // opening and the closing quote.
                    if (len >= 2 && value.charAt(0) == '"' && value.charAt(len - 1) == '"') {
                        value = value.substring(1, len - 1);
                    }
                    System.setProperty(shortPropertyName, value);
                }
            }
        } catch (IOException ioe) {
            logger.debug("Error reading " + fileName + ": ", ioe);
        }
    }

    protected static void logSystemProperties() {
        // dontLog holds a comma-separated list of property names whose values are not logged.
        String dontLogString = System.getProperty("dontLog", "");
        StringTokenizer tokenizer = new StringTokenizer(dontLogString, ",");
        HashSet skipSet = new HashSet(tokenizer.countTokens());
        while (tokenizer.hasMoreTokens()) {
            String propertyName = tokenizer.nextToken();
            // Names containing a quote, an apostrophe, a semicolon or a space are reported but
            // still added to the skip set.
            if (propertyName.indexOf('"') != -1 || propertyName.indexOf('\'') != -1
                    || propertyName.indexOf(';') != -1 || propertyName.indexOf(' ') != -1) {
                logger.infoMessage("Invalid property name in the dontLog list (" + propertyName
                        + ")");
            }
            skipSet.add(propertyName);
        }
        // Names are copied and sorted so the log lists properties alphabetically as name=value
        // lines.
        List propertyNames = new ArrayList(System.getProperties().keySet());
        Collections.sort(propertyNames);
        for (Iterator it = propertyNames.iterator(); it.hasNext();) {
            String propertyName = (String) it.next();
            if (skipSet.contains(propertyName)) {
                continue;
            }
            String propertyValue = System.getProperty(propertyName);
            logger.infoMessage(propertyName + "=" + propertyValue);
        }
    }
}
