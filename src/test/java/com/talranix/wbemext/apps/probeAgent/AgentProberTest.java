package com.talranix.wbemext.apps.probeAgent;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AgentProberTest {

    @Test
    public void printsWhatTheHostAgentReturns() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            AgentProber.main(new String[] { "host1", "user1", "pw" });
        } finally {
            System.setOut(old);
        }
        String s = out.toString();
        assertTrue(s, s.contains("Agent on host host1:"));
        assertTrue(s, s.contains("User:     user1"));
        assertTrue(s, s.contains("GetAgentVersion"));
    }
}
