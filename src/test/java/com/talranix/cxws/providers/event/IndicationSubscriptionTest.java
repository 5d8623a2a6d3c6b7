/*
 * Builds the event schema once, then creates a filter, a CIM-XML listener destination and a
 * subscription as instances. It delivers an alert and reads the HTTP request that arrives on a
 * loopback server socket. Setup loads the MOF files from the classpath only when their effect is
 * missing, because namespaces and providers are JVM-wide and another test may already have loaded
 * them. The second test sends a delete through the subscription class's provider directly, for a
 * filter and handler that were never created.
 */
package com.talranix.cxws.providers.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxEventService;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.mofcompiler.MofParser;
import com.talranix.cxws.providers.repository.RepositoryProvider;
import com.talranix.providers.cxwsServer.ComputerSystemProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Indication subscriptions in interop: filter, CIM-XML listener destination and subscription,
 * created as CIM instances, deliver matching indications to the listener.
 */
public class IndicationSubscriptionTest {
    /**
     * Holds the repository when no repository root property is already set.
     */
    @ClassRule
    public static TemporaryFolder repository = new TemporaryFolder();

    private static CxNamespace interop;
    private static CxClass filterClass, listenerClass, subscriptionClass;

    @BeforeClass
    public static void schema() {
        // A repository root set earlier in the JVM is kept, so this folder is used only when none
        // exists.
        if (System.getProperty(RepositoryProvider.REPOSITORY_PROPERTY) == null) {
            System.setProperty(RepositoryProvider.REPOSITORY_PROPERTY, repository.getRoot().getPath());
        }
        ClassLoader cl = IndicationSubscriptionTest.class.getClassLoader();
        // The generic schema is parsed only when root/reflection is absent, and the event bindings
        // only when the filter class still has no provider. Running setup twice therefore parses
        // nothing twice.
        if (CxNamespace.getExistingNamespaceOrNull("root/reflection") == null) {
            assertTrue(MofParser.parse(cl.getResource("mof/cxws/cxws-generic.mof"), 0));
        }
        interop = CxNamespace.getInteropNamespace();
        if (interop.getExpectedClass("CIM_IndicationFilter").getProvider() == null) {
            assertTrue(MofParser.parse(cl.getResource("mof/cxws/bindings-event.mof"), 0));
        }
        filterClass = interop.getExpectedClass("CIM_IndicationFilter");
        listenerClass = interop.getExpectedClass("CIM_ListenerDestinationCIMXML");
        subscriptionClass = interop.getExpectedClass("CIM_IndicationSubscription");
    }

    /**
     * Looks the property up by name on the given class and pairs it with the value.
     */
    private static CxProperty.Assignment a(CxClass cc, String name, Object value) {
        return new CxProperty.Assignment(cc.getExpectedProperty(name), value);
    }

    /**
     * Creates a filter that selects every CIM_AlertIndication from root/cimv2. The system and
     * creation class names are given as "x".
     */
    private static CxInstance filter(String name) throws Exception {
        return filterClass.createInstance(new CxProperty.Assignment[] {
            a(filterClass, "SystemCreationClassName", "x"), a(filterClass, "SystemName", "x"),
            a(filterClass, "CreationClassName", "x"), a(filterClass, "Name", name),
            a(filterClass, "SourceNamespace", "root/cimv2"),
            a(filterClass, "Query", "SELECT * FROM CIM_AlertIndication"), a(filterClass, "QueryLanguage", "WQL")});
    }

    @Test
    public void subscribedListenerReceivesMatchingIndications() throws Exception {
        // Port 0 takes any free port and the backlog of 1 allows one pending connection. The
        // socket binds to loopback only and is closed by try-with-resources.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CxInstance f = filter("IndicationSubscriptionTest.alerts");
            // The "x" given at creation comes back as CXWS_SERVER_COMPUTER_SYSTEM, so the provider
            // replaces SystemCreationClassName when the filter is created.
            assertEquals(ComputerSystemProvider.CXWS_SERVER_COMPUTER_SYSTEM, f.getExpected("SystemCreationClassName"));
            CxInstance l = listenerClass.createInstance(new CxProperty.Assignment[] {
                a(listenerClass, "Name", "IndicationSubscriptionTest.listener"),
                a(listenerClass, "Destination", "http://127.0.0.1:" + server.getLocalPort() + "/")});
            CxInstance s = subscriptionClass.createInstance(new CxProperty.Assignment[] {
                a(subscriptionClass, "Filter", f), a(subscriptionClass, "Handler", l)});

            // The alert is built from the class's default values with only Description changed,
            // then handed to the event service.
            CxClass alert = CxNamespace.getExistingNamespaceOrNull("root/cimv2").getExpectedClass("CIM_AlertIndication");
            Object[] v = alert.getDefaultValues();
            alert.getExpectedProperty("Description").set(v, "disk full");
            CxEventService.deliver(new CxInstance(alert, v));

            // Both timeouts make accept and read throw after 5 seconds, so the test fails instead
            // of hanging if nothing is sent.
            server.setSoTimeout(5000);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (Socket c = server.accept()) {
                c.setSoTimeout(5000);
                InputStream in = c.getInputStream();
                byte[] buf = new byte[4096];
                // Reads until the stream ends, so the whole request is collected only once the
                // sender closes the connection.
                for (int n; (n = in.read(buf)) > 0; ) got.write(buf, 0, n);
            }
            String req = got.toString("UTF-8");
            assertTrue(req, req.contains("ExportIndication") && req.contains("disk full"));

            s.destroy();
            l.destroy();
        }
    }

    @Test
    public void deletingASubscriptionOfAnUnknownFilterIsNotFound() throws Exception {
        // Key-only filter and listener instances are built from default values, with names that
        // were never created.
        Object[] v = filterClass.getDefaultValues();
        filterClass.getExpectedProperty("Name").set(v, "IndicationSubscriptionTest.unknown");
        Object[] w = listenerClass.getDefaultValues();
        listenerClass.getExpectedProperty("Name").set(w, "IndicationSubscriptionTest.nobody");
        // The condition names the subscription by its two references, in the way an object path
        // would.
        CxCondition path = CxCondition.and(
            CxCondition.equals(subscriptionClass.getExpectedProperty("Filter"), new CxInstance(filterClass, v)),
            CxCondition.equals(subscriptionClass.getExpectedProperty("Handler"), new CxInstance(listenerClass, w)));
        try {
            ((LifecycleProvider) subscriptionClass.getProvider()).deleteInstance(path);
            fail("no such subscription");
        } catch (InstanceNotFoundException expected) {
        }
    }
}
