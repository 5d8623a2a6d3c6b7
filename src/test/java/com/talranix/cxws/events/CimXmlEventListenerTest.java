/*
 * Checks how CimXmlEventListener sends an indication to a CIM-XML destination. Over plain HTTP the
 * request is read back from a loopback socket and split into head and body. Over HTTPS with no
 * port in the URL, the listener must connect to the port set in HTTPSPORTPROP. A small namespace
 * with a listener class and an alert class is declared once, and listener builds a destination
 * instance from a URL. The trust-first case generates two key stores with keytool and runs main in
 * a child JVM, which delivers to two TLS servers and prints one line per delivery.
 */
package com.talranix.cxws.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxType;
import com.talranix.utils.ChildJvm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CimXmlEventListenerTest {
    /**
     * Both are declared by schema; main calls schema itself because the child JVM runs no JUnit
     * hooks.
     */
    private static CxClass listenerClass, alertClass;

    @BeforeClass
    public static void schema() throws Exception {
        CxNamespace ns = CxNamespace.getOrCreateNamespace("test/cimXmlEvents");
        listenerClass = new CxClass(ns, "Test_ListenerDestinationCIMXML", null, null);
        listenerClass.declareProperty("Name", CxType.STRING, null, null);
        listenerClass.declareProperty("Destination", CxType.STRING, null, null);
        alertClass = new CxClass(ns, "Test_Alert", null, null);
        alertClass.declareProperty("Description", CxType.STRING, null, null);
    }

    /**
     * Every listener is named l1; only the destination URL differs.
     */
    private static CimXmlEventListener listener(String destination) throws Exception {
        Object[] v = listenerClass.getDefaultValues();
        listenerClass.getExpectedProperty("Name").set(v, "l1");
        listenerClass.getExpectedProperty("Destination").set(v, destination);
        return new CimXmlEventListener(new CxInstance(listenerClass, v));
    }

    /** Accepts one connection on server and keeps what the client sends until it closes (or, if
     *  once, the first bytes). */
    private static Thread reader(final ServerSocket server, final ByteArrayOutputStream got, final boolean once) {
        Thread t = new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    // The five-second read timeout ends the thread if the sender keeps the
                    // connection open. The exception is swallowed, and whatever arrived stays in
                    // got.
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop; with once set, the
                    // first chunk is enough.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        got.write(buf, 0, n);
                        if (once) break;
                    }
                } catch (Exception e) {
                }
            }
        };
        // The thread is a daemon, so one still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void deliversTheIndicationAsAnHttpExportRequest() throws Exception {
        // Port 0 picks a free port, bound on loopback with a backlog of one because a single
        // connection is expected.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            Thread t = reader(server, got, false);

            Object[] v = alertClass.getDefaultValues();
            alertClass.getExpectedProperty("Description").set(v, "disk full");
            listener("http://127.0.0.1:" + server.getLocalPort() + "/cimlistener").receive(new CxInstance(alertClass, v));
            t.join(5000);

            String req = got.toString("UTF-8");
            // The head ends at the first blank line. It keeps its last CRLF (end + 2) so each
            // header can be matched with its own terminator, and the body starts four bytes after
            // end.
            int end = req.indexOf("\r\n\r\n");
            assertTrue(req, end > 0);
            String head = req.substring(0, end + 2);
            String body = req.substring(end + 4);
            assertTrue(head, head.startsWith("POST /cimlistener HTTP/1.1\r\n"));
            // Once every CRLF is removed, no bare LF may be left in the head.
            assertEquals(head, -1, head.replace("\r\n", "").indexOf('\n'));
            assertTrue(head, head.contains("Content-Type: application/xml; charset=\"utf-8\"\r\n"));
            assertTrue(head, head.contains("CIMExport: MethodRequest\r\n"));
            // Content-Length must equal the body's UTF-8 byte count.
            assertTrue(head, head.contains("Content-Length: " + body.getBytes("UTF-8").length + "\r\n"));
            assertTrue(body, body.contains("ExportIndication"));
            assertTrue(body, body.contains("Test_Alert"));
            assertTrue(body, body.contains("disk full"));
        }
    }

    @Test
    public void httpsDestinationWithoutPortUsesTheHttpsPort() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            Thread t = reader(server, got, true);
            // The URL below has no port, so the listener must take it from this property, which is
            // set to the plain socket's port.
            System.setProperty(CimXmlEventListener.HTTPSPORTPROP, "" + server.getLocalPort());
            try {
                // The plain socket answers no TLS handshake, so receive throws. What counts is
                // that bytes reached this port, which is why the reader stops after its first
                // chunk.
                listener("https://127.0.0.1/cimlistener").receive(new CxInstance(alertClass, alertClass.getDefaultValues()));
                fail("no TLS server there");
            } catch (Exception expected) {
            } finally {
                // The property is cleared in finally so later tests see no port set.
                System.clearProperty(CimXmlEventListener.HTTPSPORTPROP);
            }
            t.join(5000);
            assertTrue("the client connected to the https port", got.size() > 0);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Trust-first delivery (the sender's SSL factory is built once, so in a JVM of its own) to
     *  two listeners whose self-signed certificates have the same name, then to the first again. */
    public static void main(String[] args) throws Exception {
        // Runs in the child JVM. args[0] is the folder the test filled with trust.jks, a.jks and
        // b.jks, and the properties are set before any listener sends.
        File dir = new File(args[0]);
        System.setProperty("cxws.events.useMutualAuthentication", "true");
        System.setProperty("cxws.https.event.authenticationMode", "trustFirst");
        System.setProperty("cxws.https.event.truststore.location", new File(dir, "trust.jks").getPath());
        System.setProperty("cxws.https.event.truststore.password", "secret");
        schema();
        ServerSocket a = tlsServer(new File(dir, "a.jks")), b = tlsServer(new File(dir, "b.jks"));
        // Delivers to a, then to b, whose certificate carries the same name, then to a again. Each
        // delivery prints delivered true if its reader saw the POST line.
        ServerSocket[] order = { a, b, a };
        for (int i = 0; i < order.length; i++) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            Thread t = reader(order[i], got, false);
            listener("https://127.0.0.1:" + order[i].getLocalPort() + "/cimlistener")
                .receive(new CxInstance(alertClass, alertClass.getDefaultValues()));
            t.join(5000);
            System.out.println("delivered " + got.toString("UTF-8").startsWith("POST /cimlistener"));
        }
        // Exits explicitly once the three lines are printed.
        System.exit(0);
    }

    /**
     * Returns a TLS server socket on a free loopback port that presents the key from keyStore. No
     * trust managers are given, so the context uses the defaults.
     */
    private static ServerSocket tlsServer(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keyStore), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    public void trustFirstKeepsEachListenersCertificate() throws Exception {
        // Creates an empty trust.jks, then a.jks and b.jks, each holding an RSA key pair under the
        // alias listener with the same name, CN=localhost.
        File dir = tmp.getRoot();
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "trust.jks"))) {
            trust.store(out, "secret".toCharArray());
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        for (String name : new String[] { "a.jks", "b.jks" }) {
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "listener", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-keystore", new File(dir, name).getPath(), "-storepass", "secret",
                "-keypass", "secret", "-storetype", "JKS").redirectErrorStream(true).start();
            // keytool's output is drained before waitFor so the process cannot block on a full
            // pipe; an exit code of 0 is required.
            p.getInputStream().readAllBytes();
            assertEquals(0, p.waitFor());
        }
        // ChildJvm runs main in dir with dir as its argument. All three deliveries must print
        // delivered true, and the child's error output serves as the failure message.
        ChildJvm r = ChildJvm.run(dir, null, null, CimXmlEventListenerTest.class.getName(), dir.getPath());
        assertEquals(r.err, "delivered true\ndelivered true\ndelivered true\n", r.out);
    }
}
