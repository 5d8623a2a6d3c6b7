/*
 * Brings up the RMI adapter with its registry on a free port, then binds a gatekeeper that offers
 * a StreamingCimomImpl under "Streaming". Each test negotiates a fresh stub with this JVM's own
 * client username and password and enumerates Cxws_Namespace in root/reflection, whose instances
 * must match the namespaces present in this JVM. The chunk size is set to 2 before anything
 * starts, so an enumeration of three or more namespaces needs several chunks. tearDown stops and
 * unexports everything and clears the system properties, so later test classes start clean.
 */
package com.talranix.cxws.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.cimom.StreamingCimom;
import com.talranix.cxws.cimom.StreamingCimomImpl;
import com.talranix.cxws.jws.CxwsCimomHandle;
import com.talranix.cxws.jws.CxwsCimomRmiImpl;
import com.talranix.cxws.jws.CxwsCimomServer;
import com.talranix.cxws.main.ServerProcess;
import com.talranix.cxws.mofcompiler.DefaultSchema;
import com.talranix.wbemext.cimom.security.SimplePasswordProvider;
import com.talranix.wbemext.client.EnumerationByChunks;
import com.talranix.wbemext.client.TalranixCimClient;

import java.net.InetAddress;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The streaming gatekeeper of -jws: Negotiator hands out the streaming CIMOM to a client with
 * valid credentials, and enumerations come back in chunks through StreamingRmiIterator.
 */
public class StreamingTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static CxwsCimomRmiImpl rmi;
    private static GatekeeperImpl gatekeeper;
    private static StreamingCimomImpl streaming;
    private static String url;

    /** The RMI adapter of JwsMain.startJwsService, which creates the registry on rmiport. */
    static CxwsCimomRmiImpl startRmi(int port) throws Exception {
        // startService creates the registry on this port, so the property has to be set before it
        // runs.
        System.setProperty("org.wbemservices.wbem.rmiport", String.valueOf(port));
        CxwsCimomHandle handle = new CxwsCimomHandle();
        CxwsCimomRmiImpl r = new CxwsCimomRmiImpl();
        r.initialize(new CxwsCimomServer(handle), handle);
        r.startService(new CIMInstance());
        return r;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // nobody but this JVM's own client credentials gets in (SimplePasswordProvider)
        System.setProperty("cxws.authenticationFactory", "com.talranix.cxws.authenticator.standin.RefusingAuthenticatorFactory");
        // With a chunk size of 2, every chunk the iterator returns holds at most two instances,
        // which the loop below checks.
        System.setProperty("cxws.streaming.chunkSize", "2");
        // The default schema goes into a fresh temporary repository, so no state carries over from
        // earlier runs.
        DefaultSchema.load(tmp.newFolder("repository"));
        int port = ServerProcess.freePort();
        rmi = startRmi(port);
        // as JwsMain.startJwsService does unless -nostream
        gatekeeper = new GatekeeperImpl(new GatekeeperImpl.Authenticator() {
            public boolean authenticate(String username, String password) {
                return new SimplePasswordProvider().authenticateUser(username, password);
            }
        }, null);
        streaming = new StreamingCimomImpl();
        gatekeeper.offer("Streaming", streaming);
        Naming.rebind("//" + InetAddress.getLocalHost().getHostAddress() + ":" + port + "/Gatekeeper", gatekeeper);
        url = "//127.0.0.1:" + port + "/Gatekeeper";
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (rmi != null)
            rmi.stopService();
        if (gatekeeper != null)
            UnicastRemoteObject.unexportObject(gatekeeper, true);
        if (streaming != null)
            UnicastRemoteObject.unexportObject(streaming, true);
        // Clearing the properties keeps the chunk size and the port out of other test classes in
        // the same JVM.
        System.clearProperty("cxws.streaming.chunkSize");
        System.clearProperty("org.wbemservices.wbem.rmiport");
    }

    private static StreamingCimom negotiate() throws Exception {
        return (StreamingCimom) Negotiator.get(url, TalranixCimClient.getUsername(), TalranixCimClient.getPassword(), "Streaming");
    }

    @Test
    public void enumerationComesInChunks() throws Exception {
        // The expected names come straight from the in-process namespaces, and more than two of
        // them means that, at two per chunk, the result spans at least two chunks.
        Set names = new HashSet();
        for (Iterator it = CxNamespace.getNamespaces(); it.hasNext();)
            names.add(((CxNamespace) it.next()).getName());
        assertTrue(names.size() > 2);

        StreamingRmiIterator it = negotiate().enumerate("root/reflection", "Cxws_Namespace", false,
                false, true, false, false, false, null);
        Set got = new HashSet();
        // An empty chunk marks the end of the enumeration.
        for (Object[] chunk = it.nextChunk(); chunk.length > 0; chunk = it.nextChunk()) {
            assertTrue(chunk.length <= 2);
            for (int i = 0; i < chunk.length; i++)
                got.add(((CIMInstance) chunk[i]).getProperty("Name").getValue().getValue());
        }
        assertEquals(names, got);

        // paths only, consumed the way WbemOp -stream -names does
        EnumerationByChunks e = new EnumerationByChunks(negotiate().enumerate("root/reflection",
                "Cxws_Namespace", true, false, true, false, false, false, null));
        e.recognized();
        // Exactly one path per namespace must come back, each naming class Cxws_Namespace.
        int n = 0;
        for (; e.hasMoreElements(); n++)
            assertEquals("Cxws_Namespace", ((CIMObjectPath) e.nextElement()).getObjectName());
        assertEquals(names.size(), n);
    }

    @Test
    public void unknownClassIsReported() throws Exception {
        try {
            // An unknown class is reported by the enumerate call itself with
            // CIM_ERR_INVALID_CLASS, before any chunk is read.
            negotiate().enumerate("root/reflection", "Cxws_Nothing", false, false, true, false, false, false, null);
            fail("enumerated an unknown class");
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_INVALID_CLASS, e.getID());
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            Negotiator.get(url, TalranixCimClient.getUsername(), "wrong", "Streaming");
            fail("wrong password accepted");
        } catch (RemoteException e) {
            // The refusal may arrive as an AccessException or as the cause of another
            // RemoteException, and either form passes.
            assertTrue(e.toString(), e instanceof AccessException || e.getCause() instanceof AccessException);
        }
    }
}
