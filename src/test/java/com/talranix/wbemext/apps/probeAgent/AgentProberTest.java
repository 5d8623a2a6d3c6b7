/*
 * Swaps System.out and System.err for buffers, runs AgentProber.main against host1 and restores
 * both streams. It then checks that the failure went to err only.
 */
package com.talranix.wbemext.apps.probeAgent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AgentProberTest {

    @Test
    public void reportsAnUnreachableHostAgent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        // Autoflush is on for both, so all printed text is in the buffers when they are read.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            AgentProber.main(new String[] { "host1", "user1", "pw" });
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        assertFalse(out.toString(), out.toString().contains("Agent on host"));
        String s = err.toString();
        // The err text must name WMIException and give the RPC message with the path built from
        // host1.
        assertTrue(s, s.contains("WMIException"));
        assertTrue(s, s.contains("The RPC server is unavailable: no host agent answers at \\\\host1\\root\\cimv2"));
    }
}
