/*
 * Runs two command-line tools, MofDumper and WbemOp, each in a child JVM against one agent shared
 * by all tests. The class rule's temporary folder holds the repository; agent() starts the agent
 * once and stores its port, which the tests put into each tool's host argument. run starts the
 * child with the current class path and clear agent sockets and returns its merged output, which
 * the tests then search.
 */
package com.talranix.cxws.agency;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MofDumper and WbemOp as commands (their own JVMs) against an agent. */
public class AgentToolsTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set once by agent() before any test runs; every tool call addresses this port.
   */
  private static int port;

  @BeforeClass
  public static void agent() throws Exception {
    port = AgencySchema.agentPort(tmp.newFolder("repository"));
  }

  private static String run(String mainClass, String... args) throws Exception {
    List cmd = new ArrayList();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    // Clear sockets, so the child needs no security properties file to log in.
    cmd.add("-Dcxws.agent.inclear=true");
    cmd.add(mainClass);
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    // The output has already been read to its end, so this mostly checks that the child exits
    // within 30 seconds.
    assertTrue(out, p.waitFor(30, TimeUnit.SECONDS));
    return out;
  }

  @Test
  public void mofDumperDumpsInstances() throws Exception {
    String out = run("com.talranix.wbemext.apps.mofDumper.MofDumper",
                     "-l", AgencySchema.USER + ":" + AgencySchema.PASSWORD,
                     "-h", "cxws:localhost:" + port, "AgencyTest_Element");
    // The dump of AgencyTest_Element must also hold an AgencyTest_Disk instance next to element
    // "b".
    assertTrue(out, out.indexOf("instance of AgencyTest_Element") >= 0
               && out.indexOf("Name = \"b\";") >= 0
               && out.indexOf("instance of AgencyTest_Disk") >= 0);
  }

  @Test
  public void wbemOpEnumeratesGetsFollowsAndInvokes() throws Exception {
    // One WbemOp run does four operations in turn: enumerate the class, get "a", list the
    // associators of "a", and invoke Resize on "b" with the argument 2.
    String out = run("com.talranix.wbemext.apps.wbemop.WbemOp", "-talranix",
                     "-l", AgencySchema.USER + ":" + AgencySchema.PASSWORD,
                     "-h", "cxws://localhost:" + port,
                     "AgencyTest_Element",
                     "-inst", "AgencyTest_Element.Name=\"a\"",
                     "-assoc", "AgencyTest_Element.Name=\"a\"",
                     "-invoke", "AgencyTest_Element.Name=\"b\"", "Resize", "2");
    // Keeps only the text from the associators header on, so "d" must appear there and not just in
    // the earlier enumeration; if the header is missing, substring(-1) throws and the test fails.
    String assoc = out.substring(out.indexOf("// Associators"));
    // The invoke must report its OUT parameter OldSize as 2.
    assertTrue(out, out.indexOf("// EnumerateInstances(AgencyTest_Element)") >= 0
               && out.indexOf("// GetInstance(AgencyTest_Element.Name=\"a\")\ninstance of AgencyTest_Element") >= 0
               && assoc.indexOf("Name = \"d\";") >= 0
               && out.indexOf("uint32 OUT parameter OldSize = 2") >= 0);
  }
}
