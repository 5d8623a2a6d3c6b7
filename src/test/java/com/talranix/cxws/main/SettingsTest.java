/*
 * Writes conf/cim.extension.parameters under the temp root and starts the server in tmp/bin, so
 * that ../conf resolves to that file. The test checks that the HTTP port and the credentials come
 * from the file, that -U removed the setting that waived authorization, and that the agent listens
 * only on the -agentnic address.
 */
package com.talranix.cxws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings at start: cxws.properties, the parameters file ../conf/cim.extension.parameters before
 * the command line, -D and -U at their place in the arguments, and -agentnic.
 */
public class SettingsTest {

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
	public void parametersFileAndCommandLineSetTheServer() throws Exception {
		// port is written only into the parameters file, so a reply on it shows that the file's -D
		// wins over the cxws.http.port property that ServerProcess passes to the JVM.
		int port = ServerProcess.freePort();
		int agentPort = ServerProcess.freePort();
		// A comment line, a -D with a space before the name, and credentials in quotes.
		Files.write(new File(tmp.newFolder("conf"), "cim.extension.parameters").toPath(),
				("# read before the command line\n-D cxws.http.port=" + port + "\n-credentials \"a:b\"\n")
						.getBytes(StandardCharsets.UTF_8));
		server = new ServerProcess(tmp.newFolder("bin")).start("HTTP service started",
				"-http", "-U", "cxws.noAuthorization", "-agent", "-agentnic", "127.0.0.1", "-port", "" + agentPort);

		// The port comes from -D, the sign-in from -credentials in the file; -U took away the
		// cxws.noAuthorization that cxws.properties set, so the Windows authorizer refuses.
		String reply = MainTest.post(port, "a:b", "EnumerateClassNames", "interop");
		// The refusal arrives as CIM error code 2 inside a normal reply, not as an HTTP failure.
		assertTrue(reply, reply.contains("<ERROR CODE=\"2\" DESCRIPTION=\"User a is not authorized"));

		String out = server.output();
		// The agent herald is printed once for each address it listens on: only the -agentnic one.
		assertTrue(out, out.contains("\nCXWS 5.1.0.179 on /127.0.0.1:" + agentPort + " now accepting connections\n"));
		// Two pieces mean that exactly one herald was printed.
		assertEquals(out, 2, out.split("\nCXWS 5.1.0.179 on ", -1).length);
	}
}
