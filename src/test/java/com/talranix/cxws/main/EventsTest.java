/*
 * Runs the server as a separate process through ServerProcess and talks CIM-XML to it with a
 * CIMClient in the interop namespace. The create helper builds an instance from parallel name and
 * value arrays, and filter, subscribe and subscriptions are built on it. One test restarts the
 * server several times on the same folder to see which subscriptions are stored. The other opens a
 * loopback socket as the listener destination and reads the indication that the server delivers to
 * it. Each start replaces server, and @After stops whichever one is running.
 */
package com.talranix.cxws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.TreeSet;

import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * -events with -http: a listener subscribed through CIM-XML gets the test indication.
 */
public class EventsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerProcess server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private static CIMClient connect(ServerProcess server) throws Exception {
		// The user and password must match the "-credentials u:p" argument that every start
		// passes.
		return new CIMClient(new CIMNameSpace("http://127.0.0.1:" + server.httpPort, "interop"),
				new UserPrincipal("u"), new PasswordCredential("p"));
	}

	/**
	 * names and values are paired by index and must be the same length; the result is the path
	 * that createInstance returns.
	 */
	private static CIMObjectPath create(CIMClient client, String className, String[] names, Object[] values) throws Exception {
		CIMInstance ci = new CIMInstance(className);
		for (int i = 0; i < names.length; i++) {
			ci.setProperty(names[i], new CIMValue(values[i]));
		}
		return client.createInstance(new CIMObjectPath(className, "interop"), ci);
	}

	private static CIMObjectPath filter(CIMClient client, String name) throws Exception {
		// The system and creation-class keys are left empty, and only Name tells the filters
		// apart; every filter selects CIM_AlertIndication from root/cimv2.
		return create(client, "CIM_IndicationFilter",
				new String[] { "SystemCreationClassName", "SystemName", "CreationClassName", "Name", "SourceNamespace", "Query", "QueryLanguage" },
				new Object[] { "", "", "", name, "root/cimv2", "SELECT * FROM CIM_AlertIndication", "WQL" });
	}

	private static void subscribe(CIMClient client, CIMObjectPath filter, CIMObjectPath handler) throws Exception {
		create(client, "CIM_IndicationSubscription", new String[] { "Filter", "Handler" }, new Object[] { filter, handler });
	}

	/** The subscriptions as "filter>handler" names, sorted. */
	private static String subscriptions(CIMClient client) throws Exception {
		// A TreeSet sorts the entries and drops duplicates, so the string does not depend on
		// enumeration order, for example "[f1>l1, f2>l1]".
		TreeSet names = new TreeSet();
		for (Enumeration e = client.enumerateInstanceNames(new CIMObjectPath("CIM_IndicationSubscription", "interop")); e.hasMoreElements();) {
			CIMObjectPath s = (CIMObjectPath) e.nextElement();
			// Each subscription key is itself a path, so the Name key is read from the Filter path
			// and from the Handler path.
			names.add(((CIMObjectPath) s.getKey("Filter").getValue().getValue()).getKey("Name").getValue().getValue() + ">"
					+ ((CIMObjectPath) s.getKey("Handler").getValue().getValue()).getKey("Name").getValue().getValue());
		}
		return names.toString();
	}

	private CIMClient restart(File dir) throws Exception {
		if (server != null) {
			server.stop();
		}
		// Each restart reuses the same folder, and so the same repository under it. Waiting for
		// the RepositoryLoader marker makes sure the stored instances are loaded before the client
		// connects.
		server = new ServerProcess(dir).start("The thread RepositoryLoader is completed", "-http", "-credentials", "u:p");
		return connect(server);
	}

	/** A deleted filter takes its subscription's stored entry along; the others outlive restarts. */
	@Test
	public void subscriptionsOutliveRestartsAfterAFilterIsDeleted() throws Exception {
		File dir = tmp.newFolder("restarts");
		CIMClient client = restart(dir);
		CIMObjectPath f1 = filter(client, "f1"), f2 = filter(client, "f2");
		CIMObjectPath l1 = create(client, "CIM_ListenerDestinationCIMXML", new String[] { "Name", "Destination" }, new Object[] { "l1", "http://127.0.0.1:9/" });
		CIMObjectPath l2 = create(client, "CIM_ListenerDestinationCIMXML", new String[] { "Name", "Destination" }, new Object[] { "l2", "http://127.0.0.1:9/" });
		subscribe(client, f1, l1);
		subscribe(client, f2, l2);
		// Deleting f2 must also remove the stored f2>l2 subscription; l2 itself stays, but nothing
		// subscribes to it.
		client.deleteInstance(f2);

		client = restart(dir);
		assertEquals("[f1>l1]", subscriptions(client));
		// A new filter, again named f2, now goes to l1, and the next restart must keep this
		// subscription as well as f1>l1.
		subscribe(client, filter(client, "f2"), l1);

		client = restart(dir);
		assertEquals("[f1>l1, f2>l1]", subscriptions(client));
	}

	@Test
	public void subscribedListenerGetsTheTestIndications() throws Exception {
		File dir = tmp.newFolder("bin");
		// Port 0 lets the system choose a free port, with a backlog of 5, bound to loopback only.
		try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// -events makes the server generate test events, which the next line confirms from the
			// output.
			server = new ServerProcess(dir).start("HTTP service started", "-http", "-events", "-credentials", "u:p");
			assertTrue(server.output(), server.output().contains("Beginning test event generation..."));
			CIMClient client = connect(server);
			CIMObjectPath filter = create(client, "CIM_IndicationFilter",
					new String[] { "SystemCreationClassName", "SystemName", "CreationClassName", "Name", "SourceNamespace", "Query", "QueryLanguage" },
					new Object[] { "", "", "", "EventsTest", "root/cimv2", "SELECT * FROM TALRANIX_WrappedJavaException", "WQL" });
			CIMObjectPath handler = create(client, "CIM_ListenerDestinationCIMXML",
					new String[] { "Name", "Destination" },
					new Object[] { "EventsTest", "http://127.0.0.1:" + listener.getLocalPort() + "/" });
			create(client, "CIM_IndicationSubscription", new String[] { "Filter", "Handler" }, new Object[] { filter, handler });

			// accept waits at most 30 seconds for the server to connect, and a timeout there fails
			// the test.
			listener.setSoTimeout(30000);
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			try (Socket c = listener.accept()) {
				// The loop ends only when the server closes its side. If the server keeps the
				// connection open instead, the read times out after 5 seconds and throws, which
				// fails the test.
				c.setSoTimeout(5000);
				InputStream in = c.getInputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					got.write(buf, 0, n);
				}
			}
			String request = got.toString("UTF-8");
			// The request must be a CIM-XML ExportIndication that carries the filtered class and
			// the "Test indication " text.
			assertTrue(request, request.contains("ExportIndication") && request.contains("TALRANIX_WrappedJavaException")
					&& request.contains("Test indication "));
		}
	}
}
