/*
 * Checks that an agent on its default SSL socket accepts a client only when the JVM is started
 * with the anonymous-SSL security properties file. The test builds a child java command with the
 * current class path and SSL agent sockets, optionally adds the setting, and runs this class's
 * main in it. main builds a schema under the given folder, starts an agent, enumerates
 * AgencyTest_Element names and prints either the count or the failure. The test reads the child's
 * merged output and looks for the expected line.
 */
package com.talranix.cxws.agency;

import static org.junit.Assert.assertTrue;

import com.talranix.wbemext.client.ClientForCxwsAgent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.wbem.cim.CIMObjectPath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's default SSL socket (anonymous Diffie-Hellman) with the documented runtime setting
 * -Djava.security.properties=security/agent-anon-ssl.security. The setting is read when the JVM
 * first uses the security properties, so agent and client run in a JVM of their own (main).
 */
public class AgentSslTest {

  /** Starts an SSL agent, connects to it and prints the number of instance names. */
  public static void main(String[] args) throws Exception {
    // Stays 1 unless every step below succeeds, so the child's exit code also tells the outcome.
    int status = 1;
    try {
      AgencySchema.build(new File(args[0]));
      int port = AgencySchema.startAgent();
      ClientForCxwsAgent client = ClientForCxwsAgent.connect("localhost:" + port, AgencySchema.USER,
                                                             AgencySchema.PASSWORD, null);
      System.out.println("names " + Collections.list(client.enumerateInstanceNames(
                           new CIMObjectPath("AgencyTest_Element"))).size());
      client.close();
      status = 0;
    } catch (Throwable t) {
      System.out.println("failed " + t);
    }
    // System.exit ends the child JVM even while the started agent is still running.
    System.exit(status);
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String run(boolean withSetting) throws Exception {
    List cmd = new ArrayList();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add("-Dcxws.agent.inclear=false");
    if (withSetting) {
      // getResource gives a URL, so the property gets the resource's URL string rather than a
      // plain file path.
      cmd.add("-Djava.security.properties="
              + AgentSslTest.class.getResource("/security/agent-anon-ssl.security"));
    }
    cmd.add(AgentSslTest.class.getName());
    cmd.add(tmp.newFolder().getPath());
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    InputStream in = p.getInputStream();
    // The output is read to its end before waiting, so a child that prints a lot cannot block on a
    // full pipe; readAllBytes returns only when the child closes its output.
    String out = new String(in.readAllBytes(), "UTF-8");
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    return out;
  }

  @Test
  public void sslAgentWorksWithTheSecuritySetting() throws Exception {
    String out = run(true);
    // With the setting, main must have listed exactly three instance names.
    assertTrue(out, out.indexOf("names 3") >= 0);
    out = run(false);
    // Without the setting, login fails and main prints the exception with its class name.
    assertTrue(out, out.indexOf("failed com.talranix.cxws.exceptions.LoginFailureException") >= 0);
  }
}
