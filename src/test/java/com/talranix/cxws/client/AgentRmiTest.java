/*
 * Starts the server with HTTP and the agent over RMI on three free ports and no plain agent port,
 * then checks through the RMI registry on the first port that the gatekeeper name is bound and the
 * startup herald was printed. The field lets @After stop the server whatever the test outcome.
 */
package com.talranix.cxws.client;

import static org.junit.Assert.assertTrue;

import com.talranix.cxws.main.ServerProcess;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentRmiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerProcess server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void agentRmiBindsTheGatekeeperAndPrintsTheHerald() throws Exception {
		int registryPort = ServerProcess.freePort();
		server = new ServerProcess(tmp.getRoot()).jvm("-Dcom.talranix.cxws.localhost=127.0.0.1")
				.start("HTTP service started", "-http", "-agent", "-noport", "-agentrmi",
						"-port1", String.valueOf(registryPort),
						"-port2", String.valueOf(ServerProcess.freePort()),
						"-port3", String.valueOf(ServerProcess.freePort()));
		assertTrue(server.output(), server.output().contains("now accepting connections"));
		// list gives every name bound in the registry on the -port1 port.
		String[] bound = LocateRegistry.getRegistry("127.0.0.1", registryPort).list();
		assertTrue(Arrays.toString(bound), Arrays.asList(bound).contains("CXWS_Gatekeeper_1"));
	}
}
