package com.talranix.cxws.wbem.http;

import static com.talranix.cxws.wbem.http.CimXmlHttp.cls;
import static com.talranix.cxws.wbem.http.CimXmlHttp.envelope;
import static com.talranix.cxws.wbem.http.CimXmlHttp.p;
import static com.talranix.cxws.wbem.http.CimXmlHttp.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.wbem.http.CimXmlHttp.Reply;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.wbem.cim.UnsignedInt32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of CIM-XML over HTTP (StartJetty -> WbemHttpServlet -> WbemHttp -> CxToXml) that the
 * default schema cannot show, against a small schema in root/httptest served by an in-memory
 * provider.
 */
public class WbemHttpTest {

	private static CimXmlHttp http;
	private static CxNamespace ns;
	private static CxClass disk, bigDisk, pair;

	@BeforeClass
	public static void setUp() throws Exception {
		CimXmlHttp.linuxSettings();
		buildSchema();
		http = CimXmlHttp.startHttp();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		http.stop();
	}

	// ------------------------------------------------------------------ schema

	/** In-memory instances of one class. */
	public static class MemProvider implements LifecycleProvider {
		List insts = new ArrayList();
		CxClass cc;

		public MemProvider(CxClass cc) {
			this.cc = cc;
		}

		public synchronized CxInstance createInstance(CxProperty.Assignment[] a) throws AlreadyExistsException {
			CxInstance inst = new CxInstance(cc, a);
			if (insts.contains(inst))
				throw new AlreadyExistsException(inst.shortForm());
			insts.add(inst);
			return inst;
		}

		public synchronized void setProperties(CxInstance inst, CxProperty.Assignment[] a) {
			CxInstance stored = (CxInstance) insts.get(insts.indexOf(inst));
			for (int i = 0; i < a.length; i++)
				a[i].getProperty().set(stored, a[i].getValue());
		}

		public synchronized void deleteInstance(CxCondition cond) {
			for (Iterator it = insts.iterator(); it.hasNext();)
				if (cond.test((CxInstance) it.next()))
					it.remove();
		}

		public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {
			Object[] all;
			synchronized (this) {
				all = insts.toArray();
			}
			for (int i = 0; i < all.length; i++)
				r.test((CxInstance) all[i]);
		}
	}

	private static CxQualifier q(String name) {
		return new CxQualifier(ns.getQualifierDefinition(name), Boolean.TRUE, 0);
	}

	private static void buildSchema() throws Exception {
		ns = CxNamespace.getOrCreateNamespace("root/httptest");
		new CxQualifierDefinition(ns, "Key", CxType.BOOLEAN, Boolean.FALSE, new String[] { "property", "reference" },
								  CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);
		new CxQualifierDefinition(ns, "Association", CxType.BOOLEAN, Boolean.FALSE, new String[] { "association" },
								  CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);

		disk = new CxClass(ns, "Test_Disk", null, new CxQualifier[0]);
		disk.declareProperty("Name", CxType.STRING, new CxQualifier[] { q("Key") }, null);
		disk.declareProperty("Size", CxType.UINT32, new CxQualifier[0], new UnsignedInt32(0));
		disk.declareProperty("Labels", CxType.STRING.getArrayType(), new CxQualifier[0], null);
		disk.declareMethod("Grow", CxType.UINT32, new CxQualifier[0], new CxParameter[] {
				new CxParameter("By", CxType.UINT32, new CxQualifier[0]) });
		disk.setProvider(new MemProvider(disk));
		bigDisk = new CxClass(ns, "Test_BigDisk", disk, new CxQualifier[0]);
		bigDisk.declareProperty("Speed", CxType.UINT16, new CxQualifier[0], null);
		bigDisk.setProvider(new MemProvider(bigDisk));
		pair = new CxClass(ns, "Test_DiskPair", null, new CxQualifier[] { q("Association") });
		pair.declareProperty("First", disk.getReferenceType(), new CxQualifier[] { q("Key") }, null);
		pair.declareProperty("Second", disk.getReferenceType(), new CxQualifier[] { q("Key") }, null);
		pair.setProvider(new MemProvider(pair));

		CxInstance d1 = create(disk, new Object[] { "Name", "d1", "Size", new UnsignedInt32(10), "Labels", new Object[] { "a", "b" } });
		CxInstance big1 = create(bigDisk, new Object[] { "Name", "big1", "Size", new UnsignedInt32(99), "Speed", new Long(7) });
		create(disk, new Object[] { "Name", "d2", "Size", new UnsignedInt32(20) });
		create(pair, new Object[] { "First", d1, "Second", big1 });
	}

	private static CxInstance create(CxClass cc, Object[] nv) throws Exception {
		CxProperty.Assignment[] a = new CxProperty.Assignment[nv.length / 2];
		for (int i = 0; i < a.length; i++) {
			CxProperty p = cc.getProperty((String) nv[2 * i]);
			a[i] = new CxProperty.Assignment(p, p.getType().convertValue(nv[2 * i + 1]));
		}
		return cc.createInstance(a);
	}

	// ------------------------------------------------------------------ client side

	private static String imethod(String name, String params) {
		return CimXmlHttp.imethod("root/httptest", name, params);
	}

	private static String diskName(String cls, String name) {
		return CimXmlHttp.instanceName(cls, new String[] { "Name", name });
	}

	private static Reply post(String body) throws Exception {
		return http.post(body);
	}

	private static Reply ok(String body) throws Exception {
		return http.ok(body);
	}

	// ------------------------------------------------------------------ intrinsic operations

	@Test
	public void getClassHonoursLocalOnly() throws Exception {
		Reply r = ok(imethod("GetClass", p("ClassName", cls("Test_BigDisk"))));
		assertTrue(r.body, r.body.contains("<CLASS NAME=\"Test_BigDisk\" SUPERCLASS=\"Test_Disk\">"));
		assertTrue(r.body, r.body.contains("<PROPERTY NAME=\"Speed\" TYPE=\"uint16\""));
		assertFalse(r.body, r.body.contains("NAME=\"Size\""));
		r = ok(imethod("GetClass", p("ClassName", cls("Test_BigDisk")) + p("LocalOnly", v("false"))));
		assertTrue(r.body, r.body.contains("<PROPERTY NAME=\"Size\" TYPE=\"uint32\" PROPAGATED=\"true\"><VALUE>0</VALUE></PROPERTY>"));
		assertTrue(r.body, r.body.contains("<METHOD NAME=\"Grow\" TYPE=\"uint32\" PROPAGATED=\"true\">"));
	}

	@Test
	public void enumerateInstancesDeepAndShallow() throws Exception {
		Reply r = ok(imethod("EnumerateInstances", p("ClassName", cls("Test_Disk")) + p("LocalOnly", v("false"))));
		assertTrue(r.body, r.body.contains("<VALUE.NAMEDINSTANCE><INSTANCENAME CLASSNAME=\"Test_BigDisk\"><KEYBINDING NAME=\"Name\">"
				+ "<KEYVALUE VALUETYPE=\"string\">big1</KEYVALUE></KEYBINDING></INSTANCENAME><INSTANCE CLASSNAME=\"Test_BigDisk\">"));
		assertTrue(r.body, r.body.contains("<PROPERTY NAME=\"Speed\" TYPE=\"uint16\"><VALUE>7</VALUE></PROPERTY>"));
		assertTrue(r.body, r.body.contains("<KEYVALUE VALUETYPE=\"string\">d2</KEYVALUE>"));
		// DeepInheritance=false leaves out what subclasses declare
		r = ok(imethod("EnumerateInstances", p("ClassName", cls("Test_Disk")) + p("LocalOnly", v("false"))
				+ p("DeepInheritance", v("false"))));
		assertTrue(r.body, r.body.contains("<INSTANCE CLASSNAME=\"Test_BigDisk\">"));
		assertFalse(r.body, r.body.contains("Speed"));
	}

	@Test
	public void createModifySetPropertyDelete() throws Exception {
		String inst = "<INSTANCE CLASSNAME=\"Test_Disk\"><PROPERTY NAME=\"Name\" TYPE=\"string\"><VALUE>new</VALUE></PROPERTY>"
				+ "<PROPERTY NAME=\"Size\" TYPE=\"uint32\"><VALUE>5</VALUE></PROPERTY></INSTANCE>";
		Reply r = ok(imethod("CreateInstance", p("NewInstance", inst)));
		assertTrue(r.body, r.body.contains("<IRETURNVALUE>" + diskName("Test_Disk", "new") + "</IRETURNVALUE>"));
		assertEquals("11", post(imethod("CreateInstance", p("NewInstance", inst))).code());

		ok(imethod("ModifyInstance", p("ModifiedInstance", "<VALUE.NAMEDINSTANCE>" + diskName("Test_Disk", "new")
				+ inst.replace("<VALUE>5</VALUE>", "<VALUE>6</VALUE>") + "</VALUE.NAMEDINSTANCE>")));
		assertEquals("6", String.valueOf(disk.getProperty("Size").get(find("new"))));

		ok(imethod("SetProperty", p("InstanceName", diskName("Test_Disk", "new")) + p("PropertyName", v("Size"))
				+ p("NewValue", v("8"))));
		assertEquals("8", String.valueOf(disk.getProperty("Size").get(find("new"))));

		r = ok(imethod("DeleteInstance", p("InstanceName", diskName("Test_Disk", "new"))));
		assertTrue(r.body, r.body.contains("<IMETHODRESPONSE NAME=\"DeleteInstance\"></IMETHODRESPONSE>"));
		assertNull(find("new"));
		assertEquals("6", post(imethod("DeleteInstance", p("InstanceName", diskName("Test_Disk", "new")))).code());
	}

	private static CxInstance find(String name) {
		CxProperty key = disk.getPropertyOrNull("Name");
		return disk.getUniqueInstance(CxCondition.domain(disk, CxCondition.equals(key, name)), true);
	}

	@Test
	public void deleteClass() throws Exception {
		CxClass temp = new CxClass(ns, "Test_Temp", null, new CxQualifier[0]);
		Reply r = ok(imethod("DeleteClass", p("ClassName", cls("Test_Temp"))));
		assertTrue(r.body, r.body.contains("<IMETHODRESPONSE NAME=\"DeleteClass\"></IMETHODRESPONSE>"));
		assertNull(ns.getClassOrNull("Test_Temp"));
		assertNotNull(temp);
	}

	@Test
	public void classFormReferences() throws Exception {
		// ObjectName a class: the association classes referring to it
		Reply r = ok(imethod("References", p("ObjectName", cls("Test_Disk"))));
		assertTrue(r.body, r.body.contains("<IRETURNVALUE><CLASS NAME=\"Test_DiskPair\">"));
		r = ok(imethod("ReferenceNames", p("ObjectName", cls("Test_Disk"))));
		assertTrue(r.body, r.body.contains("<IRETURNVALUE><CLASSNAME NAME=\"Test_DiskPair\"></CLASSNAME></IRETURNVALUE>"));
	}

	@Test
	public void unsupportedOperationsAnswerError7() throws Exception {
		String[] ops = { "CreateClass", "ModifyClass", "ExecQuery", "GetProperty", "GetQualifier", "SetQualifier", "DeleteQualifier" };
		for (int i = 0; i < ops.length; i++) {
			Reply r = post(imethod(ops[i], ""));
			assertEquals(200, r.status);
			assertTrue(r.body, r.body.contains("<IMETHODRESPONSE NAME=\"" + ops[i] + "\"><ERROR CODE=\"7\""));
		}
		assertEquals(400, post(imethod("Frobnicate", "")).status);
		assertEquals("7", post(imethod("Associators", p("ObjectName", cls("Test_Disk")))).code());
		assertEquals("7", post(imethod("AssociatorNames", p("ObjectName", cls("Test_Disk")))).code());
	}

	@Test
	public void unknownClassOrNamespaceAnswersItsError() throws Exception {
		assertEquals("5", post(imethod("EnumerateInstances", p("ClassName", cls("Nope")))).code());
		assertEquals("6", post(imethod("GetClass", p("ClassName", cls("Nope")))).code());
		assertEquals("3", post(imethod("GetClass", p("ClassName", cls("Test_Disk"))).replace("httptest", "nowhere")).code());
	}

	// ------------------------------------------------------------------ extrinsic methods

	private static String grow(String params) {
		return envelope("<METHODCALL NAME=\"Grow\"><LOCALINSTANCEPATH>" + CimXmlHttp.namespace("root/httptest") + diskName("Test_Disk", "d2")
				+ "</LOCALINSTANCEPATH>" + params + "</METHODCALL>");
	}

	@Test
	public void methodCallWithUnknownParameterIsInvalid() throws Exception {
		Reply r = post(grow("<PARAMVALUE NAME=\"Bogus\"><VALUE>3</VALUE></PARAMVALUE>"));
		assertEquals("4", r.code());
		assertTrue(r.body, r.body.contains("DESCRIPTION=\"Bogus parameter for Grow is invalid\""));
	}

	// ------------------------------------------------------------------ HTTP rules

	@Test
	public void unsupportedCimOperationIsRefusedUnprocessed() throws Exception {
		String inst = "<INSTANCE CLASSNAME=\"Test_Disk\"><PROPERTY NAME=\"Name\" TYPE=\"string\"><VALUE>refused</VALUE></PROPERTY></INSTANCE>";
		Reply r = CimXmlHttp.post("http://127.0.0.1:" + http.port + "/", imethod("CreateInstance", p("NewInstance", inst)), "user", "secret", "MethodReply");
		assertEquals(400, r.status);
		assertEquals("unsupported-operation", r.con.getHeaderField("CIMError"));
		assertNull(find("refused"));
	}

	@Test
	public void replyIsUtf8WithByteLength() throws Exception {
		String text = "gr\u00fc\u00dfe \u20ac";
		create(disk, new Object[] { "Name", "utf", "Labels", new Object[] { text } });
		System.setProperty("cxws.http.disableChunking", "true");
		try {
			Reply r = ok(imethod("GetInstance", p("InstanceName", diskName("Test_Disk", "utf")) + p("LocalOnly", v("false"))));
			assertTrue(r.body, r.body.contains("<VALUE>" + text + "</VALUE>"));
			assertEquals(r.body.getBytes("UTF-8").length, r.con.getContentLength());
			assertTrue(r.con.getContentType(), r.con.getContentType().toLowerCase().contains("utf-8"));
		} finally {
			System.clearProperty("cxws.http.disableChunking");
		}
	}
}
