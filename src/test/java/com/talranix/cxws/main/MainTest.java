/*
 * Runs Main's one-shot options in their own process and checks the exit code and the printed
 * output. It also provides post, which SettingsTest uses, and which sends a minimal CIM-XML
 * intrinsic method call with Basic authentication to a running server.
 */
package com.talranix.cxws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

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
	public void oneShotOptionsPrintAndEnd() throws Exception {
		server = new ServerProcess(tmp.getRoot()).start(null, "-version");
		// 255 is the exit code the tests expect from options that print their result and end.
		assertEquals(255, server.waitForExit());
		assertTrue(server.output(), server.output().contains("CXWS version 5.1.0.179"));

		server = new ServerProcess(tmp.getRoot()).start(null, "-helpall");
		assertEquals(255, server.waitForExit());
		assertTrue(server.output(), server.output().contains("-jws"));
		assertTrue(server.output(), server.output().contains("-distill <namespace>"));
	}

	@Test
	public void authenticatePrintsWhetherTheSignInAcceptsTheUser() throws Exception {
		server = new ServerProcess(tmp.getRoot()).start(null, "-credentials", "u:p", "-authenticate", "u:p");
		assertEquals(255, server.waitForExit());
		// The result must stand on a line of its own: "true" when the password matches the
		// configured one, "false" for u:x.
		assertTrue(server.output(), server.output().contains("\ntrue\n"));

		server = new ServerProcess(tmp.getRoot()).start(null, "-credentials", "u:p", "-authenticate", "u:x");
		assertEquals(255, server.waitForExit());
		assertTrue(server.output(), server.output().contains("\nfalse\n"));
	}

	/**
	 * getInputStream throws for an HTTP error status, so this returns only replies sent with a
	 * success status, including a CIM ERROR carried in the body.
	 */
	static String post(int port, String credentials, String method, String namespace) throws Exception {
		HttpURLConnection c = open(port, credentials, method, namespace);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static HttpURLConnection open(int port, String credentials, String method, String namespace) throws Exception {
		StringBuffer ns = new StringBuffer();
		// Each path segment becomes its own element, for example "root/cimv2" gives NAMESPACE root
		// followed by NAMESPACE cimv2.
		String[] parts = namespace.split("/");
		for (int i = 0; i < parts.length; i++) {
			ns.append("<NAMESPACE NAME=\"" + parts[i] + "\"/>");
		}
		// The call has no parameters, and method is inserted without escaping, so it must be a
		// plain method name.
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
				+ "<MESSAGE ID=\"1\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ><IMETHODCALL NAME=\"" + method + "\">"
				+ "<LOCALNAMESPACEPATH>" + ns + "</LOCALNAMESPACEPATH></IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// These CIM-XML headers repeat what the body says, and CIMMethod must match the
		// IMETHODCALL name.
		c.setRequestProperty("CIMOperation", "MethodCall");
		c.setRequestProperty("CIMMethod", method);
		c.setRequestProperty("Content-Type", "application/xml; charset=\"utf-8\"");
		// credentials is given as "user:password" and sent Base64-encoded, as Basic authentication
		// requires.
		c.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}
}
