/*
 * Starts the full server in a separate process, in a temporary folder, with HTTP and basic
 * credentials, and checks through CIM-XML how it describes itself in interop. It covers the single
 * cimom, computer system, registered profile, communication mechanism and software identity, the
 * three namespaces, and the associations between them. It also covers creating profiles and
 * namespaces, the SLP advertisement logged at start, the cimom's thread methods, and shutdown when
 * the cimom instance is deleted. The static helpers here are shared with the other e2e tests in
 * the package.
 */
package com.talranix.providers.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talranix.cxws.main.ServerProcess;

/** The SMI-S Server profile in interop, through CIM-XML against the running server. */
public class ServerProfileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started by each test and stopped afterwards only if it was set.
	 */
	private ServerProcess server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Connects over loopback to the port the process reports, in interop. User "u" and password
	 * "p" match "-credentials u:p".
	 */
	static CIMClient client(ServerProcess server) throws Exception {
		return new CIMClient(new CIMNameSpace("http://127.0.0.1:" + server.httpPort, "interop"),
				new UserPrincipal("u"), new PasswordCredential("p"), "cim-xml");
	}

	static List list(Enumeration e) {
		// Uses up the enumeration, so it can be listed only once.
		return Collections.list(e);
	}

	static Object value(CIMInstance ci, String name) {
		CIMValue v = ci.getProperty(name).getValue();
		// A property without a value gives null, not an empty CIMValue.
		return v == null ? null : v.getValue();
	}

	/** The only instance of the class, checked to be reachable again through GetInstance. */
	static CIMInstance single(CIMClient c, String className) throws Exception {
		// The listed name must also work in GetInstance, and the class must match exactly, so a
		// subclass instance would fail.
		List names = list(c.enumerateInstanceNames(new CIMObjectPath(className, "interop")));
		assertEquals(className + " " + names, 1, names.size());
		CIMInstance ci = c.getInstance((CIMObjectPath) names.get(0), false, false, false, null);
		assertEquals(className, ci.getClassName());
		return ci;
	}

	/** The class names of the objects (paths or instances) in an Associators/References answer. */
	static List classes(Enumeration e) {
		List l = new ArrayList();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			// Associators return instances while AssociatorNames and ReferenceNames return paths,
			// so both are handled. Sorting makes the string comparisons independent of answer
			// order, and duplicates are kept so counts show.
			l.add(o instanceof CIMInstance ? ((CIMInstance) o).getClassName() : ((CIMObjectPath) o).getObjectName());
		}
		Collections.sort(l);
		return l;
	}

	/** The SLP advertisement built from the server profile at start, before anything is created. */
	private void checkSlpAttributes() throws Exception {
		// one registration per non-loopback address; all alike but for the URL
		boolean advertised = false;
		// The loop only looks for any non-loopback address. If none exists, nothing is advertised
		// and the check ends early.
		for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
			for (Enumeration a = ((NetworkInterface) e.nextElement()).getInetAddresses(); a.hasMoreElements();) {
				advertised |= !((InetAddress) a.nextElement()).isLoopbackAddress();
			}
		}
		if (!advertised) {
			return; // SlpRegisterThread registers loopback addresses not at all
		}
		// Waits for the first registration line, then cuts it out of the whole output up to its
		// newline.
		server.waitFor("SLP register service:wbem:http://");
		String out = server.output();
		String line = out.substring(out.indexOf("SLP register service:wbem:http://"));
		line = line.substring(0, line.indexOf('\n'));
		String url = line.substring("SLP register service:wbem:".length(), line.indexOf(' ', "SLP register ".length()));
		// The advertised URL must carry the port the server actually listens on.
		assertTrue(line, url.endsWith(":" + server.httpPort));
		// service-id is matched only as a prefix, since it ends with the address.
		// template-url-syntax must repeat the URL cut out above.
		String[] expected = { "(service-hi-name=[Example Cxws Server])", "(service-id=[Example:CxwsCimom_",
				"(template-url-syntax=[" + url + "])", "(CommunicationMechanism=[CIM-XML])",
				"(InteropSchemaNamespace=[interop])", "(ProtocolVersion=[1.0])",
				"(FunctionalProfilesSupported=[Basic Read, Basic Write, Schema Manipulation, Instance Manipulation, "
						+ "Association Traversal, Query Execution, Qualifier Declaration, Indications])",
				"(MultipleOperationsSupported=[false])", "(AuthenticationMechanismsSupported=[Basic])",
				"(Namespace=[root/reflection, root/cimv2, interop])", "(Classinfo=[11, 11, 11])",
				"(RegisteredProfilesSupported=[SNIA:Server])" };
		// Only containment is checked, so attribute order in the line does not matter.
		for (int i = 0; i < expected.length; i++) {
			assertTrue(expected[i] + " in " + line, line.contains(expected[i]));
		}
	}

	@Test
	public void serverProfileInstancesAssociationsAndSlpAttributes() throws Exception {
		// the version file that the README's start finds in the project root
		Files.copy(new File("versioninfo.txt").toPath(), new File(tmp.getRoot(), "versioninfo.txt").toPath());
		// Only the default schema is loaded, with no test classes, so interop holds just the
		// server's own items counted below.
		server = new ServerProcess(tmp.getRoot()).start("HTTP service started", "-http", "-credentials", "u:p");
		checkSlpAttributes();
		CIMClient c = client(server);

		CIMInstance cimom = single(c, "CXWS_Cimom");
		// The cimom's SystemName is the address that builds its Name and that the system and
		// mechanism must share.
		String ip = (String) value(cimom, "SystemName");
		assertEquals("Example:CxwsCimom_" + ip, value(cimom, "Name"));
		assertEquals("CXWS_ServerComputerSystem", value(cimom, "SystemCreationClassName"));
		// The version has to match the versioninfo.txt copied into the server folder above.
		assertEquals("5.1.0.179", value(cimom, "Version"));
		CIMInstance system = single(c, "CXWS_ServerComputerSystem");
		assertEquals(ip, value(system, "Name"));
		CIMInstance profile = single(c, "CIM_RegisteredProfile");
		assertEquals("Server", value(profile, "RegisteredName"));
		assertEquals(new UnsignedInt16(11), value(profile, "RegisteredOrganization"));
		CIMInstance mechanism = single(c, "CIM_CIMXMLCommunicationMechanism");
		assertEquals(new UnsignedInt16(2), value(mechanism, "CommunicationMechanism"));
		assertEquals(ip, value(mechanism, "SystemName"));
		CIMInstance software = single(c, "CXWS_ServerProviderSoftwareIdentity");
		assertEquals("CXWS Server", value(software, "Name"));
		List namespaces = list(c.enumerateInstances(new CIMObjectPath("CIM_Namespace", "interop")));
		// Three namespaces, the same three named in the SLP Namespace attribute.
		assertEquals(3, namespaces.size());

		CIMObjectPath cimomPath = cimom.getObjectPath();
		// The cimom is linked once to each of the three namespaces, so CIM_Namespace and
		// CXWS_NamespaceInManager each appear three times.
		assertEquals("[CIM_CIMXMLCommunicationMechanism, CIM_Namespace, CIM_Namespace, CIM_Namespace, "
				+ "CIM_RegisteredProfile, CXWS_ServerComputerSystem]", classes(c.associators(cimomPath)).toString());
		assertEquals("[CXWS_CimomConformsToServerProfile, CXWS_CimomHostedByComputerSystem, CXWS_CommMechanismForManager, "
				+ "CXWS_NamespaceInManager, CXWS_NamespaceInManager, CXWS_NamespaceInManager]",
				classes(c.references(cimomPath)).toString());
		// The computer system reaches the cimom that it hosts and the mechanism it provides.
		assertEquals("[CIM_CIMXMLCommunicationMechanism, CXWS_Cimom]", classes(c.associatorNames(system.getObjectPath())).toString());
		assertEquals("[CXWS_CommMechanismForManager, CXWS_CommMechanismForSystem]",
				classes(c.referenceNames(mechanism.getObjectPath())).toString());
		assertEquals("[CIM_RegisteredProfile]", classes(c.associators(software.getObjectPath())).toString());
		assertEquals("[CXWS_CimomConformsToServerProfile, CXWS_RegisteredProfileImplementedByProvider]",
				classes(c.references(profile.getObjectPath())).toString());

		// a created profile is served and implemented by the server's software; a created CIM_Namespace is a namespace
		CIMInstance created = new CIMInstance("CIM_RegisteredProfile");
		// Only the key and RegisteredName are set. The path is rebuilt from the key to read the
		// new profile back.
		created.setProperty("InstanceID", new CIMValue("Test:Profile"));
		created.setProperty("RegisteredName", new CIMValue("Test"));
		c.createInstance(new CIMObjectPath("CIM_RegisteredProfile", "interop"), created);
		CIMObjectPath createdPath = new CIMObjectPath("CIM_RegisteredProfile", "interop");
		createdPath.addKey("InstanceID", new CIMValue("Test:Profile"));
		assertEquals("Test", value(c.getInstance(createdPath, false, false, false, null), "RegisteredName"));
		// The software identity is now associated with both the server profile and the newly
		// created one.
		assertEquals("[CIM_RegisteredProfile, CIM_RegisteredProfile]", classes(c.associatorNames(software.getObjectPath())).toString());
		CIMInstance ns = new CIMInstance("CIM_Namespace");
		ns.setProperty("Name", new CIMValue("test/made"));
		// The created CIM_Namespace is a real namespace: the count grows to four, and the new
		// namespace answers with no classes.
		c.createInstance(new CIMObjectPath("CIM_Namespace", "interop"), ns);
		assertEquals(4, list(c.enumerateInstanceNames(new CIMObjectPath("CIM_Namespace", "interop"))).size());
		assertEquals(0, list(c.enumerateClassNames(new CIMObjectPath("", "test/made"))).size());
	}

	@Test
	public void cimomThreadMethodsAndShutdownByDelete() throws Exception {
		server = new ServerProcess(tmp.getRoot()).start("HTTP service started", "-http", "-credentials", "u:p");
		CIMClient c = client(server);
		CIMObjectPath cimom = single(c, "CXWS_Cimom").getObjectPath();

		// DumpThreads returns a positive thread count.
		long dumped = ((UnsignedInt32) c.invokeMethod(cimom, "DumpThreads", new CIMArgument[0], new CIMArgument[0]).getValue()).longValue();
		assertTrue("" + dumped, dumped > 0);
		// ListThreads logs the same count it returns, plus entries naming each thread's group. The
		// waits check both.
		long listed = ((UnsignedInt32) c.invokeMethod(cimom, "ListThreads", new CIMArgument[0], new CIMArgument[0]).getValue()).longValue();
		server.waitFor("CXWS_Cimom.ListThreads: " + listed + " active threads");
		server.waitFor(" from group \"main\"");

		// Deleting the cimom instance shuts the server down. The answer may be lost, so a
		// CIMException is tolerated, and only a clean exit and the log line are checked.
		try {
			c.deleteInstance(cimom);
		} catch (CIMException e) {
			// the server may end before it answers
		}
		assertEquals(0, server.waitForExit());
		assertTrue(server.output(), server.output().contains("CIMOM is shutting down"));
	}
}
