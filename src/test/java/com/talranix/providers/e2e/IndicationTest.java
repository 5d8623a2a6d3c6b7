/*
 * Starts the server as a separate process with the test classes. Through CIM-XML it then creates
 * in interop a listener destination backed by the client's own indication listener, a WQL filter
 * for creations of Test_Thing in root/cimv2, and a subscription that joins the two. Creating a
 * Test_Thing must bring a CIM_InstCreation indication to the listener. After a restart on the same
 * folder, the subscription must come back exactly once and still deliver to the first client's
 * listener, which stays open across the restart.
 */
package com.talranix.providers.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMEvent;
import javax.wbem.client.CIMListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talranix.cxws.main.ServerProcess;

/**
 * A filter, a CIM-XML listener destination and a subscription made through CIM-XML in interop
 * make the server POST matching indications to the listener, also after a restart.
 */
public class IndicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerProcess server;
	/**
	 * Owns the listener that indications are posted to. It is closed before the server is stopped.
	 */
	private CIMClient listening;

	@After
	public void stop() throws Exception {
		// Each field is checked for null because a test can fail before either is set.
		if (listening != null) {
			listening.close();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Creates a Test_Thing with the given Name in root/cimv2, the namespace that the filter
	 * watches.
	 */
	private static void createThing(CIMClient c, String name) throws Exception {
		CIMInstance thing = new CIMInstance("Test_Thing");
		thing.setProperty("Name", new CIMValue(name));
		c.createInstance(new CIMObjectPath("Test_Thing", "root/cimv2"), thing);
	}

	/**
	 * Waits up to 20 seconds for the next indication queued by the listener. A null from poll
	 * means none arrived and fails the test. The SourceInstance is returned as text so the caller
	 * can look for its Name.
	 */
	private static String sourceInstance(BlockingQueue received) throws Exception {
		CIMInstance indication = (CIMInstance) received.poll(20, TimeUnit.SECONDS);
		assertNotNull("no indication", indication);
		assertEquals("CIM_InstCreation", indication.getClassName());
		return ServerProfileTest.value(indication, "SourceInstance").toString();
	}

	@Test
	public void subscribedInstanceCreationsArePostedToTheListenerAlsoAfterARestart() throws Exception {
		server = JobTest.startWithTestClasses(tmp.getRoot());
		listening = ServerProfileTest.client(server);
		// The listener thread adds to this queue while the test thread polls it, which is why a
		// blocking queue is used.
		final BlockingQueue received = new LinkedBlockingQueue();
		// getIndicationListener returns an instance describing the destination. The test names it
		// and creates it in interop.
		CIMInstance destination = listening.getIndicationListener(new CIMListener() {
			public void indicationOccured(CIMEvent e) {
				received.add(e.getIndication());
			}
		});
		destination.setProperty("Name", new CIMValue("test listener"));
		// The paths returned by creation are reused as the Handler and Filter references of the
		// subscription.
		CIMObjectPath handler = listening.createInstance(new CIMObjectPath("CIM_ListenerDestinationCIMXML", "interop"), destination);
		CIMInstance filter = new CIMInstance("CIM_IndicationFilter");
		filter.setProperty("Name", new CIMValue("test filter"));
		filter.setProperty("SourceNamespace", new CIMValue("root/cimv2"));
		// ISA limits matches to creations whose source is a Test_Thing.
		filter.setProperty("Query", new CIMValue("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA Test_Thing"));
		filter.setProperty("QueryLanguage", new CIMValue("WQL"));
		CIMObjectPath filterPath = listening.createInstance(new CIMObjectPath("CIM_IndicationFilter", "interop"), filter);
		CIMInstance subscription = new CIMInstance("CIM_IndicationSubscription");
		subscription.setProperty("Filter", new CIMValue(filterPath));
		subscription.setProperty("Handler", new CIMValue(handler));
		listening.createInstance(new CIMObjectPath("CIM_IndicationSubscription", "interop"), subscription);

		createThing(listening, "before restart");
		assertTrue(sourceInstance(received).contains("before restart"));

		server.stop();
		// The same folder is used, so the new process starts from the repository the first one
		// wrote.
		server = JobTest.startWithTestClasses(tmp.getRoot());
		// The subscription is counted only after the repository has finished loading, so it is
		// there to find.
		server.waitFor("The thread RepositoryLoader is completed");
		// A fresh client for requests to the new process. The old client still listens for
		// indications.
		CIMClient c = ServerProfileTest.client(server);
		// Exactly one subscription: reloaded, not lost and not duplicated.
		assertEquals(1, ServerProfileTest.list(c.enumerateInstanceNames(new CIMObjectPath("CIM_IndicationSubscription", "interop"))).size());
		createThing(c, "after restart");
		assertTrue(sourceInstance(received).contains("after restart"));
	}
}
