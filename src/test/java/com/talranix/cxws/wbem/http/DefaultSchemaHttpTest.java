package com.talranix.cxws.wbem.http;

import static com.talranix.cxws.wbem.http.CimXmlHttp.cls;
import static com.talranix.cxws.wbem.http.CimXmlHttp.envelope;
import static com.talranix.cxws.wbem.http.CimXmlHttp.imethod;
import static com.talranix.cxws.wbem.http.CimXmlHttp.instanceName;
import static com.talranix.cxws.wbem.http.CimXmlHttp.namespace;
import static com.talranix.cxws.wbem.http.CimXmlHttp.p;
import static com.talranix.cxws.wbem.http.CimXmlHttp.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.main.ServerProcess;
import com.talranix.cxws.wbem.http.CimXmlHttp.Reply;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CIM-XML over HTTP and HTTPS from the server started as Main -http -https -credentials
 * user:secret, against the default schema (mof/cxws/cxws-generic.mof).
 */
public class DefaultSchemaHttpTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String R = "root/reflection";
	private static ServerProcess server;
	private static int httpsPort;
	private static CimXmlHttp http;

	@BeforeClass
	public static void setUp() throws Exception {
		File ks = new File(tmp.getRoot(), "keystore.jks");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "cxws", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "storepass",
				"-keypass", "keypass").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		httpsPort = ServerProcess.freePort();
		server = new ServerProcess(tmp.getRoot())
				.jvm("-D" + StartJetty.HTTPSPORTPROP + "=" + httpsPort)
				.jvm("-D" + StartJetty.HTTPS_KEY_STORE_LOCATION + "=" + ks.getPath())
				.jvm("-D" + StartJetty.HTTPS_KEY_STORE_PASSWORD + "=storepass")
				.jvm("-D" + StartJetty.HTTPS_KEY_PASSWORD + "=keypass")
				.start("HTTP service started", "-http", "-https", "-credentials", "user:secret");
		http = new CimXmlHttp(server.httpPort);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (server != null)
			server.stop();
	}

	private static String nsName(String name) {
		return instanceName("Cxws_Namespace", new String[] { "Name", name });
	}

	@Test
	public void classOperations() throws Exception {
		Reply r = http.ok(imethod(R, "EnumerateClassNames", ""));
		assertTrue(r.body, r.body.contains("<CLASSNAME NAME=\"Cxws_Namespace\"></CLASSNAME>"));
		r = http.ok(imethod(R, "EnumerateClasses", ""));
		assertTrue(r.body, r.body.contains("<CLASS NAME=\"Cxws_ClassToProvider\"><QUALIFIER NAME=\"Association\""));
		r = http.ok(imethod(R, "GetClass", p("ClassName", cls("Cxws_Namespace"))));
		assertTrue(r.body, r.body.contains("<METHOD NAME=\"GetClassNames\" TYPE=\"sint8\">"));
		assertTrue(r.body, r.body.contains("<PARAMETER.ARRAY NAME=\"Names\" TYPE=\"string\">"));
	}

	@Test
	public void instanceOperations() throws Exception {
		Reply r = http.ok(imethod(R, "EnumerateInstanceNames", p("ClassName", cls("Cxws_Namespace"))));
		assertTrue(r.body, r.body.contains(nsName("interop")));
		r = http.ok(imethod(R, "EnumerateInstances", p("ClassName", cls("Cxws_Namespace"))));
		assertTrue(r.body, r.body.contains("<VALUE.NAMEDINSTANCE>" + nsName("root/cimv2") + "<INSTANCE CLASSNAME=\"Cxws_Namespace\">"));
		r = http.ok(imethod(R, "GetInstance", p("InstanceName", nsName(R))));
		assertTrue(r.body, r.body.contains("<PROPERTY NAME=\"Name\" TYPE=\"string\"><VALUE>root/reflection</VALUE></PROPERTY>"));
	}

	@Test
	public void namespaceClassIsSynthesized() throws Exception {
		Reply r = http.ok(imethod("root/cimv2", "EnumerateInstanceNames", p("ClassName", cls("__NAMESPACE"))));
		assertTrue(r.body, r.body.contains(instanceName("__NAMESPACE", new String[] { "Name", "interop" })));
		r = http.ok(imethod("root/cimv2", "GetClass", p("ClassName", cls("__NAMESPACE"))));
		assertTrue(r.body, r.body.contains("<CLASS NAME=\"__NAMESPACE\"><PROPERTY NAME=\"Name\" TYPE=\"string\">"));
	}

	@Test
	public void createInstanceMakesNamespace() throws Exception {
		Reply r = http.ok(imethod(R, "CreateInstance", p("NewInstance",
				"<INSTANCE CLASSNAME=\"Cxws_Namespace\"><PROPERTY NAME=\"Name\" TYPE=\"string\"><VALUE>root/byhttp</VALUE></PROPERTY></INSTANCE>")));
		assertTrue(r.body, r.body.contains("<IRETURNVALUE>" + nsName("root/byhttp") + "</IRETURNVALUE>"));
		r = http.ok(imethod(R, "EnumerateInstanceNames", p("ClassName", cls("Cxws_Namespace"))));
		assertTrue(r.body, r.body.contains(nsName("root/byhttp")));
	}

	@Test
	public void namespacesAreNotModifiable() throws Exception {
		String inst = "<INSTANCE CLASSNAME=\"Cxws_Namespace\"><PROPERTY NAME=\"ClassInfo\" TYPE=\"uint16\"><VALUE>2</VALUE></PROPERTY></INSTANCE>";
		assertEquals("7", http.post(imethod(R, "ModifyInstance", p("ModifiedInstance",
				"<VALUE.NAMEDINSTANCE>" + nsName("interop") + inst + "</VALUE.NAMEDINSTANCE>"))).code());
		assertEquals("7", http.post(imethod(R, "SetProperty", p("InstanceName", nsName("interop"))
				+ p("PropertyName", v("ClassInfo")) + p("NewValue", v("2")))).code());
		assertEquals("7", http.post(imethod(R, "DeleteInstance", p("InstanceName", nsName("interop")))).code());
	}

	@Test
	public void associationOperations() throws Exception {
		String cc = p("ObjectName", instanceName("Cxws_Class", new String[] { "NamespaceName", R, "Name", "Cxws_Namespace" }));
		String provider = instanceName("Cxws_Provider", new String[] { "JavaName", "com.talranix.cxws.providers.reflection.NamespaceProvider" });
		Reply r = http.ok(imethod(R, "Associators", cc));
		assertTrue(r.body, r.body.contains("<VALUE.OBJECTWITHPATH><INSTANCEPATH>"));
		assertTrue(r.body, r.body.contains(provider + "</INSTANCEPATH><INSTANCE CLASSNAME=\"Cxws_Provider\">"));
		r = http.ok(imethod(R, "AssociatorNames", cc));
		assertTrue(r.body, r.body.contains(provider + "</INSTANCEPATH></OBJECTPATH>"));
		r = http.ok(imethod(R, "References", cc));
		assertTrue(r.body, r.body.contains("<INSTANCE CLASSNAME=\"Cxws_ClassToProvider\">"));
		r = http.ok(imethod(R, "ReferenceNames", cc));
		assertTrue(r.body, r.body.contains("<INSTANCENAME CLASSNAME=\"Cxws_ClassToProvider\">"));
	}

	@Test
	public void enumerateQualifiers() throws Exception {
		Reply r = http.ok(imethod(R, "EnumerateQualifiers", ""));
		assertTrue(r.body, r.body.contains("<QUALIFIER.DECLARATION NAME=\"Key\" TYPE=\"boolean\" ISARRAY=\"false\" OVERRIDABLE=\"false\" TOSUBCLASS=\"true\" TRANSLATABLE=\"false\">"
				+ "<SCOPE CLASS=\"false\" ASSOCIATION=\"false\" REFERENCE=\"true\" PROPERTY=\"true\" METHOD=\"false\" PARAMETER=\"false\" INDICATION=\"false\"></SCOPE><VALUE>false</VALUE>"));
	}

	@Test
	public void getClassNamesWithOutParameter() throws Exception {
		Reply r = http.ok(envelope("<METHODCALL NAME=\"GetClassNames\"><LOCALINSTANCEPATH>" + namespace(R)
				+ nsName(R) + "</LOCALINSTANCEPATH></METHODCALL>"));
		assertTrue(r.body, r.body.contains("<RETURNVALUE PARAMTYPE=\"sint8\"><VALUE>0</VALUE></RETURNVALUE>"
				+ "<PARAMVALUE NAME=\"Names\" PARAMTYPE=\"string\"><VALUE.ARRAY>"));
		assertTrue(r.body, r.body.contains("<VALUE>Cxws_Namespace</VALUE>"));
	}

	@Test
	public void basicAuthenticationWithCredentials() throws Exception {
		String body = imethod(R, "EnumerateClassNames", "");
		String url = "http://127.0.0.1:" + server.httpPort + "/";
		assertEquals(200, CimXmlHttp.post(url, body, "user", "secret", "MethodCall").status);
		assertEquals(401, CimXmlHttp.post(url, body, "user", "wrong", "MethodCall").status);
	}

	@Test
	public void https() throws Exception {
		Reply r = CimXmlHttp.post("https://localhost:" + httpsPort + "/", imethod(R, "EnumerateClassNames", ""),
				"user", "secret", "MethodCall");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("<CLASSNAME NAME=\"Cxws_Namespace\"></CLASSNAME>"));
	}

	// ------------------------------------------------------------------ an independent client

	@Test
	public void sblimWbemcli() throws Exception {
		Assume.assumeTrue(new File("/usr/bin/wbemcli").canExecute());
		String base = "http://user:secret@127.0.0.1:" + server.httpPort + "/root/reflection";
		String classes = run("wbemcli", "-nl", "ecn", base);
		assertTrue(classes, classes.contains("/root/reflection:Cxws_ClassToProvider"));
		String insts = run("wbemcli", "-nl", "ei", base + ":Cxws_Namespace");
		assertTrue(insts, insts.contains("Cxws_Namespace.Name=\"interop\""));
		assertTrue(insts, insts.contains("-ClassInfo=202"));
	}

	private static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		assertEquals(out.toString(), 0, p.waitFor());
		return out.toString();
	}
}
