/*
 * One server with device-providers.mof and the RMI adapter serves the class. ConfigAdder runs
 * through its main with its output captured, while the test's own cim-xml client reads the
 * TALRANIX_Config instances it leaves behind. Before each test, ConfigAdder -x with no address
 * after it removes every configuration, so each test starts from none and the expected lists hold
 * in any test order.
 */
package com.talranix.wbemext.apps.configAdder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.wbemext.apps.AppServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConfigAdder over cim-rmi (its only protocol) against the TALRANIX_Provider instances "disk" and
 * "switch" of device-providers.mof (only "disk" knows user "admin") and "plain", whose provider has no
 * methods (the server answers CIM_ERR_NOT_SUPPORTED).
 */
public class ConfigAdderTest {

    private static AppServer server;
    private static CIMClient client;

    @BeforeClass
    public static void start() throws Exception {
        server = AppServer.start(new String[] { "/mof/device-providers.mof" }).withRmi();
        client = new CIMClient(new CIMNameSpace(server.host(), "root/cimv2"), new UserPrincipal("guest"),
                new PasswordCredential("guest"), "cim-xml");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void noConfigs() throws Exception {
        AppServer.run(ConfigAdder::main, new String[] { "-x" });
    }

    private static List configs() throws Exception {
        List names = new ArrayList();
        // Names are sorted so the comparison does not depend on the server's order.
        for (Enumeration e = client.enumerateInstanceNames(new CIMObjectPath("TALRANIX_Config")); e.hasMoreElements();)
            names.add(e.nextElement().toString());
        Collections.sort(names);
        return names;
    }

    /** Every provider is asked in its own thread; the created configuration is printed. */
    @Test
    public void addsConfigurations() throws Exception {
        String out = AppServer.run(ConfigAdder::main, new String[] { "-u", "admin", "-p", "pw", "127.0.0.1" });
        // Only disk knows admin, so it alone creates a configuration, with Enable false; the other
        // two providers print failed.
        assertTrue(out, out.contains("instance of TALRANIX_Config\n{\n    Name = \"disk:127.0.0.1\";\n    HostAddress = \"127.0.0.1\";\n    Username = \"admin\";\n    Enable = false;\n};"));
        assertTrue(out, out.contains(": TALRANIX_Provider: failed"));
        assertTrue(out, out.contains(": TALRANIX_PlainProvider: failed"));
        // Printed when the calling thread waits for the per-provider threads.
        assertTrue(out, out.contains("Joining thread"));
        assertEquals("[root/cimv2:TALRANIX_Config.Name=\"disk:127.0.0.1\"]", configs().toString());
    }

    /** -1 runs in the calling thread, -e sets Enable on the new configuration. */
    @Test
    public void enablesInOneThread() throws Exception {
        String out = AppServer.run(ConfigAdder::main, new String[] { "-1", "-e", "-u", "admin", "127.0.0.2" });
        // With -1 each line is prefixed with the calling thread, here the test's main thread.
        assertTrue(out, out.contains("Thread[main,5,main]:instance of TALRANIX_Config\n"));
        assertTrue(out, out.contains("    Enable = true;"));
    }

    /** -t calls TestConnection and prints summary and detail (-1 keeps the providers' output apart). */
    @Test
    public void testsConnections() throws Exception {
        String out = AppServer.run(ConfigAdder::main, new String[] { "-1", "-t", "-u", "admin", "127.0.0.3" });
        // Each provider's return value is printed, then Summary and the Detail elements, or No
        // Summary and No Detail when they are absent. The plain provider returns null because the
        // call is not supported.
        assertTrue(out, out.contains("TALRANIX_Provider returned 1\nSummary = reached 127.0.0.3\nDetail[0] = login ok\nDetail[1] = firmware 2\n"));
        assertTrue(out, out.contains("TALRANIX_Provider returned 0\nSummary = unknown device\nNo Detail\n"));
        assertTrue(out, out.contains("TALRANIX_PlainProvider returned null\nNo Summary\nNo Detail\n"));
        // -t only tests connections, so no configuration is left.
        assertEquals("[]", configs().toString());
    }

    /** -x removes the old configurations before the addresses that follow it are discovered. */
    @Test
    public void expungesBeforeDiscovering() throws Exception {
        AppServer.run(ConfigAdder::main, new String[] { "-u", "admin", "127.0.0.4" });
        AppServer.run(ConfigAdder::main, new String[] { "-u", "admin", "-x", "127.0.0.5" });
        assertEquals("[root/cimv2:TALRANIX_Config.Name=\"disk:127.0.0.5\"]", configs().toString());
    }

    /** The discovery dialog's way: one address on the GUI's connection, enabled, in one thread. */
    @Test
    public void discoversOnAGivenConnection() throws Exception {
        final boolean[] found = new boolean[1];
        // The lambda ignores the null arguments; the one-element array carries doDiscover's result
        // out of the lambda.
        String out = AppServer.run(args -> found[0] = new ConfigAdder(client, "127.0.0.6", "admin", "pw").doDiscover(), null);
        assertTrue(out, found[0]);
        assertEquals("[root/cimv2:TALRANIX_Config.Name=\"disk:127.0.0.6\"]", configs().toString());
        // This way enables the new configuration without any flag.
        assertEquals(Boolean.TRUE, client.getInstance(new CIMObjectPath("TALRANIX_Config.Name=\"disk:127.0.0.6\""),
                false, false, false, null).getProperty("Enable").getValue().getValue());
    }
}
