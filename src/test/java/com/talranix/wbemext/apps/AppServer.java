/*
 * A test calls start, optionally chains withRmi, points clients at url or host, and calls stop at
 * the end. Parsed MOFs and system properties are shared by the whole JVM, so later starts reuse
 * the schema and test MOFs already loaded. Each start still gets its own HTTP port and stops only
 * the HTTP servers it added. run and file are helpers for tools driven through their main and for
 * their input files.
 */
package com.talranix.wbemext.apps;

import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.cxws.jws.CxwsCimomHandle;
import com.talranix.cxws.jws.CxwsCimomRmiImpl;
import com.talranix.cxws.jws.CxwsCimomServer;
import com.talranix.cxws.mofcompiler.MofParser;
import com.talranix.cxws.wbem.http.StartJetty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.wbem.cim.CIMInstance;

import org.junit.rules.TemporaryFolder;
import org.mortbay.http.HttpServer;
import org.wbemservices.wbem.cimom.adapters.client.rmi.CIMOMRMIImpl;

import static org.junit.Assert.assertTrue;

/**
 * The server started in this JVM the way Main does it on Linux (no authorization, every login
 * accepted): the default schema plus test MOFs, CIM-XML over HTTP on a free port and,
 * when asked, the RMI adapter on another free port. Tools run in this JVM through their main,
 * with System.out captured.
 */
public class AppServer {

    /**
     * MOF resource paths already parsed in this JVM, shared by every instance; a path is parsed
     * only on its first add.
     */
    private static final Set parsed = new HashSet();
    /**
     * The HttpServers this instance's start added, which are the only ones stop ends.
     */
    private final List servers = new ArrayList();
    /**
     * Null until withRmi; stop checks it.
     */
    private CIMOMRMIImpl rmi;
    public final int port;
    public int rmiPort;

    private AppServer(int port) {
        this.port = port;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port; the socket is closed again so the server can
        // bind that port.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** Loads the default schema (once per JVM) and the test MOFs (resources, once each), starts HTTP. */
    public static synchronized AppServer start(String[] mofs) throws Exception {
        // Synchronized because every step sets or reads JVM-wide state: system properties, the
        // parsed set and the HTTP server list. Two starts at once could read each other's port or
        // servers.
        System.setProperty("cxws.noAuthorization", "true");
        System.setProperty("cxws.eventloggingFactory", "com.talranix.cxws.eventlogging.standin.Log4jEventloggerFactory");
        System.setProperty("org.mortbay.util.ThreadPool.daemon", "true");
        if (System.getProperty("cxws.repository.root") == null) {
            // the indication providers of the default schema keep their instances there; the
            // first root set holds for the JVM, so the folder goes when the JVM ends
            final TemporaryFolder repository = new TemporaryFolder();
            repository.create();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    repository.delete();
                }
            });
            System.setProperty("cxws.repository.root", repository.getRoot().getAbsolutePath());
        }
        // The existence of root/reflection is taken as the sign that the default schema is already
        // loaded.
        if (CxNamespace.getExistingNamespaceOrNull("root/reflection") == null)
            assertTrue(MofParser.parse(AppServer.class.getResource("/mof/cxws/cxws-generic.mof"), 0));
        for (int i = 0; i < mofs.length; i++) {
            // Set.add returns false for a path parsed by an earlier start, so that path is
            // skipped; the path is the assertion message when parsing fails.
            if (parsed.add(mofs[i]))
                assertTrue(mofs[i], MofParser.parse(AppServer.class.getResource(mofs[i]), 0));
        }
        AppServer s = new AppServer(freePort());
        System.setProperty(StartJetty.HTTPPORTPROP, String.valueOf(s.port));
        // Snapshot of the HTTP servers before starting. The difference after StartJetty.start is
        // exactly what this start created, even when servers of earlier starts still run.
        List before = new ArrayList(HttpServer.getHttpServerList());
        // The authenticator accepts every user and password, so clients may log in with any
        // credentials, such as guest/guest.
        StartJetty.start(true, false, new GatekeeperImpl.Authenticator() {
            public boolean authenticate(String user, String password) {
                return true;
            }
        });
        List now = new ArrayList(HttpServer.getHttpServerList());
        now.removeAll(before);
        s.servers.addAll(now);
        return s;
    }

    /** Starts the RMI adapter (cim-rmi) on a free port; rmiport tells the clients. */
    public AppServer withRmi() throws Exception {
        rmiPort = freePort();
        System.setProperty("org.wbemservices.wbem.rmiport", String.valueOf(rmiPort));
        System.setProperty("rmiport", String.valueOf(rmiPort));
        // The same handle backs both the CxwsCimomServer and the RMI adapter.
        CxwsCimomHandle handle = new CxwsCimomHandle();
        rmi = new CxwsCimomRmiImpl();
        rmi.initialize(new CxwsCimomServer(handle), handle);
        rmi.startService(new CIMInstance());
        return this;
    }

    /** http://localhost:port/ns */
    public String url(String ns) {
        return "http://localhost:" + port + "/" + ns;
    }

    /** localhost:port, the host form of CIMNameSpace(host, ns). */
    public String host() {
        return "localhost:" + port;
    }

    public void stop() throws Exception {
        // RMI goes first, then each HTTP server of this start.
        if (rmi != null)
            rmi.stopService();
        for (Iterator it = servers.iterator(); it.hasNext();)
            ((HttpServer) it.next()).stop();
    }

    /** Runs a tool's main and returns what it printed on System.out. */
    public static String run(Main main, String[] args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            main.main(args);
        } finally {
            // Restored in finally, so a throwing main leaves System.out as it was; the exception
            // reaches the caller and the captured text is lost.
            System.setOut(out);
        }
        // Decoded with the platform's default charset, the same one the PrintStream encoded with.
        return captured.toString();
    }

    /**
     * Matches a static main, so a method reference such as ConfigAdder::main fits.
     */
    public interface Main {
        void main(String[] args) throws Exception;
    }

    public static File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Overwrites an existing file; the text is stored as UTF-8.
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }
}
