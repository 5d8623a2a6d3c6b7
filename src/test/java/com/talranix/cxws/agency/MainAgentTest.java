package com.talranix.cxws.agency;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.exceptions.LoginFailureException;
import com.talranix.cxws.main.ServerProcess;
import com.talranix.wbemext.client.ClientForCxwsAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wbem.cim.CIMObjectPath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent port of a server started by Main (clear sockets on both ends). */
public class MainAgentTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ServerProcess server;

  @After
  public void stop() throws Exception {
    if (server != null) server.stop();
  }

  private ServerProcess start(int port, String... more) throws Exception {
    List args = new ArrayList(List.of("-http", "-agent", "-credentials", "u:p",
                                      "-port", String.valueOf(port), "-on", "127.0.0.1"));
    args.addAll(List.of(more));
    return new ServerProcess(tmp.newFolder()).jvm("-Dcxws.agent.inclear=true")
      .start("HTTP service started", (String[])args.toArray(new String[0]));
  }

  @Test
  public void agentServesTheDefaultSchema() throws Exception {
    // The client in this JVM uses clear sockets too, matching the child's setting.
    System.setProperty("cxws.agent.inclear", "true");
    int port = ServerProcess.freePort();
    server = start(port);
    // The agent announces the exact address and port it listens on.
    assertTrue(server.output(), server.output().contains("127.0.0.1:" + port + " now accepting connections"));
    ClientForCxwsAgent client = ClientForCxwsAgent.connect("127.0.0.1:" + port, "u", "p", null);
    List names = Collections.list(client.enumerateClassNames(new CIMObjectPath(""), true));
    // Deep class enumeration from the empty path must reach CIM_AlertIndication in the default
    // schema.
    assertTrue(names.toString(), names.contains(new CIMObjectPath("CIM_AlertIndication", "")));
    client.close();
  }

  @Test
  public void mgmtServerIpAndNoport() throws Exception {
    System.setProperty("cxws.agent.inclear", "true");
    int port = ServerProcess.freePort();
    server = start(port, "-mgmtServerIP", "127.0.0.2");
    try {
      ClientForCxwsAgent.connect("127.0.0.1:" + port, "u", "p", null);
      fail("connected from an address not in -mgmtServerIP");
    } catch (LoginFailureException e) {
    }
    // The first server is stopped before the second starts; the field is then reassigned so @After
    // stops the second one.
    server.stop();
    port = ServerProcess.freePort();
    server = start(port, "-noport");
    // With -noport the agent prints no accepting line, and connecting to that port fails with a
    // login failure.
    assertTrue(server.output(), server.output().indexOf("now accepting connections") < 0);
    try {
      ClientForCxwsAgent.connect("127.0.0.1:" + port, "u", "p", null);
      fail("-noport still listens");
    } catch (LoginFailureException e) {
    }
  }
}
