/*
 * Drives an agent started by AgencySchema over its binary protocol. A single ClientForCxwsAgent,
 * connected once for the class, runs the instance, class, association, method and create/delete
 * operations. AgentValueReader and a PatronMessageDispatcher are exercised on their own. All tests
 * share the agent's repository and AgencySchema's in-memory data, so the two tests that change it
 * put it back: Resize restores a's Size, and the created instance is deleted. The indication test
 * goes from LISTEN through an interop filter and subscription to an event delivered by
 * CxEventService. It ends by closing the client's stream and checking that the agent unregisters
 * the listener.
 */
package com.talranix.cxws.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxEventListener;
import com.talranix.cxws.CxEventService;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.agency.agent.AgentValueReader;
import com.talranix.cxws.agency.patron.PatronMessageDispatcher;
import com.talranix.cxws.agency.patron.PatronMessageWriter;
import com.talranix.cxws.exceptions.LoginFailureException;
import com.talranix.cxws.providers.event.ListenerDestinationProvider;
import com.talranix.wbemext.client.ClientForCxwsAgent;
import com.talranix.wbemext.client.JwsValueReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent binary protocol end to end: AgentMessageDispatcher served to ClientForCxwsAgent. */
public class AgentProtocolTest {
  /**
   * One temporary folder serves the whole class, because the agent and its repository are set up
   * once and used by every test.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Both are shared by all tests and set once in connect.
   */
  private static int port;
  private static ClientForCxwsAgent client;

  @BeforeClass
  public static void connect() throws Exception {
    // AgencySchema.agentPort is given a repository folder under tmp and returns the port the
    // client then reaches on localhost.
    port = AgencySchema.agentPort(tmp.newFolder("repository"));
    client = ClientForCxwsAgent.connect("localhost:" + port, AgencySchema.USER,
                                        AgencySchema.PASSWORD, null);
    assertNotNull(client);
  }

  @AfterClass
  public static void close() throws Exception {
    // client stays null if connect threw before assigning it, so close must not use it then.
    if (client != null) client.close();
  }

  /**
   * Copies an enumeration into a list, keeping the order in which the client returned the
   * elements.
   */
  private static List list(Enumeration e) {
    return Collections.list(e);
  }

  /**
   * Reduces each element to one comparable name: an instance's Name value, a class's name, a
   * keyless path's object name, or a keyed path's Name key. The list is sorted so the assertions
   * do not depend on the agent's order.
   */
  private static List names(Enumeration e) {
    List l = new ArrayList();
    while (e.hasMoreElements()) {
      Object o = e.nextElement();
      if (o instanceof CIMInstance) l.add(((CIMInstance)o).getProperty("Name").getValue().getValue());
      else if (o instanceof CIMClass) l.add(((CIMClass)o).getName());
      else if (((CIMObjectPath)o).getKeys().isEmpty()) l.add(((CIMObjectPath)o).getObjectName());
      else l.add(((CIMObjectPath)o).getKey("Name").getValue().getValue());
    }
    Collections.sort(l);
    return l;
  }

  /**
   * Builds the path of an AgencyTest_Element keyed by Name alone, the form used below for a, b and
   * new.
   */
  private static CIMObjectPath path(String name) {
    CIMObjectPath op = new CIMObjectPath("AgencyTest_Element");
    op.addKey("Name", new CIMValue(name));
    return op;
  }

  /** A full instance sent with a template (33), then a similar one (35) that carries only values. */
  @Test
  public void similarInstanceOfAFullTemplateIsBuiltFromItsValues() throws Exception {
    // Two messages are written by hand into one buffer. The second names no class and no property,
    // so it can only be decoded from what the reader kept of the first.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The first message holds tag 33, the short 7 that the second message repeats, the class name
    // prefixed by its byte length (18 for AgencyTest_Element), and 2, which matches the two
    // properties that follow.
    out.writeByte(33);
    out.writeShort(7);
    out.writeByte(18);
    out.writeBytes("AgencyTest_Element");
    out.writeByte(2);
    // Each property is its name after a length byte (4), then byte 29 or 22, then the value: the
    // one-byte string x, or the int 5.
    out.writeByte(4);
    out.writeBytes("Name");
    out.writeByte(29);
    out.writeByte(1);
    out.writeBytes("x");
    out.writeByte(4);
    out.writeBytes("Size");
    out.writeByte(22);
    out.writeInt(5);
    // The second message holds tag 35, the same short 7, and then only the two values, y and 6, in
    // the first message's property order.
    out.writeByte(35);
    out.writeShort(7);
    out.writeByte(2);
    out.writeByte(29);
    out.writeByte(1);
    out.writeBytes("y");
    out.writeByte(22);
    out.writeInt(6);
    ByteBuffer buff = ByteBuffer.wrap(bytes.toByteArray());
    AgentValueReader reader = new AgentValueReader(AgencySchema.ns);
    // The first value is read only so that the reader holds its template; the second value is the
    // instance that is checked.
    reader.readValue(buff);
    CxInstance similar = (CxInstance)reader.readValue(buff);
    assertEquals("y", AgencySchema.element.getProperty("Name").get(similar));
    // The int written with writeInt comes back as UnsignedInt32(6), not as an int.
    assertEquals(new UnsignedInt32(6), AgencySchema.element.getProperty("Size").get(similar));
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    try {
      // The same host and user with a wrong password must raise LoginFailureException; any other
      // exception propagates and fails the test.
      ClientForCxwsAgent.connect("localhost:" + port, AgencySchema.USER, "wrong", null);
      fail("logged in with a wrong password");
    } catch (LoginFailureException e) {
    }
  }

  @Test
  public void enumeratesAndGetsInstances() throws Exception {
    CIMObjectPath cls = new CIMObjectPath("AgencyTest_Element");
    // The agent returns a, b and d for this class; names sorts them before the comparison.
    assertEquals(List.of("a", "b", "d"),
                 names(client.enumerateInstances(cls, true, false, false, false, null)));
    List paths = list(client.enumerateInstanceNames(cls));
    assertEquals(3, paths.size());
    CIMObjectPath b = null;
    // b's path is taken from the paths the agent returned, so getInstance receives it exactly as
    // the agent built it.
    for (Object p : paths) {
      if ("b".equals(((CIMObjectPath)p).getKey("Name").getValue().getValue())) b = (CIMObjectPath)p;
    }
    CIMInstance inst = client.getInstance(b, false, false, false, null);
    assertEquals(new UnsignedInt32(2), inst.getProperty("Size").getValue().getValue());
  }

  @Test
  public void enumeratesAndGetsClasses() throws Exception {
    CIMObjectPath cls = new CIMObjectPath("AgencyTest_Element");
    // The only class returned under AgencyTest_Element is AgencyTest_Disk, and it comes back with
    // its Capacity property.
    List classes = list(client.enumerateClasses(cls, true, false, true, false));
    assertEquals(1, classes.size());
    CIMClass d = (CIMClass)classes.get(0);
    assertEquals("AgencyTest_Disk", d.getName());
    assertNotNull(d.getProperty("Capacity"));
    List names = list(client.enumerateClassNames(cls, true));
    assertEquals("AgencyTest_Disk", ((CIMObjectPath)names.get(0)).getObjectName());

    // With this flag set, Name comes back marked as key and the Resize method is present. With
    // every flag false, checked two lines down, the same property carries no qualifiers.
    CIMClass e = client.getClass(cls, false, true, true, null);
    assertEquals("AgencyTest_Element", e.getName());
    assertTrue(e.getProperty("Name").isKey());
    assertNotNull(e.getMethod("Resize"));
    assertTrue(client.getClass(cls, false, false, false, null).getProperty("Name").getQualifiers().isEmpty());
  }

  @Test
  public void noClassNameEnumeratesTheNamespace() throws Exception {
    // An empty class name asks for every class name in the namespace. containsAll allows other
    // classes to be there, and the list is printed if the check fails.
    List all = names(client.enumerateClassNames(new CIMObjectPath(""), true));
    assertTrue(all.toString(), all.containsAll(List.of("AgencyTest_Contains", "AgencyTest_Disk",
                                                       "AgencyTest_Element")));
  }

  @Test
  public void followsAssociatorsAndReferences() throws Exception {
    CIMObjectPath a = path("a");
    // a is the Parent of b and d through AgencyTest_Contains, with Child as the result role.
    assertEquals(List.of("b", "d"),
                 names(client.associators(a, "AgencyTest_Contains", null, "Parent", "Child",
                                          false, false, null)));
    assertEquals(List.of("b", "d"), names(client.associatorNames(a)));
    // references returns the two AgencyTest_Contains instances that name a.
    List refs = list(client.references(a));
    assertEquals(2, refs.size());
    assertEquals("AgencyTest_Contains", ((CIMInstance)refs.get(0)).getClassName());
    // From b in the Child role there is a single association, and its Parent key holds a's whole
    // path.
    List refNames = list(client.referenceNames(path("b"), "AgencyTest_Contains", "Child"));
    assertEquals(1, refNames.size());
    CIMObjectPath parent = (CIMObjectPath)((CIMObjectPath)refNames.get(0)).getKey("Parent")
      .getValue().getValue();
    assertEquals("a", parent.getKey("Name").getValue().getValue());
  }

  @Test
  public void invokesMethodWithOutParameters() throws Exception {
    // Resize takes NewSize and fills the OldSize out argument in place. a starts at Size 1, so
    // setting 7 returns 0 with OldSize 1.
    CIMArgument[] in = { new CIMArgument("NewSize", new CIMValue(new UnsignedInt32(7))) };
    CIMArgument[] out = { new CIMArgument("OldSize") };
    CIMValue r = client.invokeMethod(path("a"), "Resize", in, out);
    assertEquals(new UnsignedInt32(0), r.getValue());
    assertEquals(new UnsignedInt32(1), out[0].getValue().getValue());
    // Setting 1 again reports OldSize 7 and leaves a as the other tests expect it.
    r = client.invokeMethod(path("a"), "Resize", new CIMArgument[] {
        new CIMArgument("NewSize", new CIMValue(new UnsignedInt32(1))) }, out);
    assertEquals(new UnsignedInt32(7), out[0].getValue().getValue());
  }

  /** The agent's exception comes back rebuilt (class not found) or with its message (method). */
  @Test
  public void failuresAreDecoded() throws Exception {
    // A missing class comes back as a CIMException whose id is CIM_ERR_INVALID_CLASS, so the error
    // id survives the trip.
    try {
      client.getClass(new CIMObjectPath("AgencyTest_Nothing"), false, false, false, null);
      fail();
    } catch (CIMException e) {
      assertEquals(CIMException.CIM_ERR_INVALID_CLASS, e.getID());
    }
    try {
      // Fail on b throws in the agent; only its message, which must contain refuses, is checked.
      client.invokeMethod(path("b"), "Fail", new CIMArgument[0], new CIMArgument[0]);
      fail();
    } catch (CIMException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("refuses") >= 0);
    }
  }

  @Test
  public void createsAndDeletesAnInstance() throws Exception {
    // AgencySchema.elements holds two instances beforehand, so it holds three after the create.
    CIMInstance ci = new CIMInstance("AgencyTest_Element");
    ci.setProperty("Name", new CIMValue("new"));
    ci.setProperty("Size", new CIMValue(new UnsignedInt32(9)));
    CIMObjectPath created = client.createInstance(new CIMObjectPath("AgencyTest_Element"), ci);
    assertEquals("new", created.getKey("Name").getValue().getValue());
    assertEquals(3, AgencySchema.elements.instances.size());

    // The delete brings the count back to two; deleting the same path again must fail with
    // CIM_ERR_NOT_FOUND.
    client.deleteInstance(path("new"));
    assertEquals(2, AgencySchema.elements.instances.size());
    try {
      client.deleteInstance(path("new"));
      fail("deleted twice");
    } catch (CIMException e) {
      assertEquals(CIMException.CIM_ERR_NOT_FOUND, e.getID());
    }
  }

  /**
   * Pairs cc's property of that name with a value, the form createInstance takes.
   */
  private static CxProperty.Assignment a(CxClass cc, String name, Object value) {
    return new CxProperty.Assignment(cc.getExpectedProperty(name), value);
  }

  /**
   * LISTEN, then a filter and a subscription for the listener's destination in interop, then an
   * indication delivered by the event service: it arrives as an INDICATION message.
   */
  @Test
  public void listeningClientReceivesIndications() throws Exception {
    // A second connection to the same port, as a patron dispatcher, so raw messages can be sent
    // and read; it is closed in finally.
    PatronMessageDispatcher disp =
      PatronMessageDispatcher.makePatron("localhost:" + port, AgencySchema.USER, AgencySchema.PASSWORD);
    try {
      final JwsValueReader reader = new JwsValueReader("localhost");
      final Vector received = new Vector();
      // Runs for each INDICATION message. It reads the listener name and then the instance from
      // the same buffer; a decoding error is stored instead, so the assertions show it.
      disp.setIndicationHandler(new MessageHandler() {
          public void handle(Message m) {
            try {
              received.add(ValueReader.readString(m.getBuffer()));
              received.add(reader.readInstance(m.getBuffer(), false));
            } catch (Exception e) {
              received.add(e);
            }
          }
        });
      short reqno = disp.getNextRequestNumber();
      // The queue is registered under the request number before LISTEN goes out, so the reply
      // bearing that number lands in it.
      MessageQueue q = new MessageQueue(reqno);
      disp.register(q);
      ((PatronMessageWriter)disp.getMessageWriter()).listen(reqno);
      // The LISTEN reply carries the listener's name. It is used to find the listener in the
      // registrar and is compared with the name in the indication.
      String name = (String)reader.readValue(q.getNextMessage(disp).getBuffer());

      CxNamespace interop = CxNamespace.getInteropNamespace();
      CxClass filterClass = interop.getExpectedClass("CIM_IndicationFilter");
      CxClass subscriptionClass = interop.getExpectedClass("CIM_IndicationSubscription");
      // The filter selects CIM_AlertIndication in root/cimv2. With the listener's representation
      // as handler, the subscription routes such alerts to this client.
      CxInstance filter = filterClass.createInstance(new CxProperty.Assignment[] {
          a(filterClass, "Name", "AgentProtocolTest.alerts"),
          a(filterClass, "SourceNamespace", "root/cimv2"),
          a(filterClass, "Query", "SELECT * FROM CIM_AlertIndication"),
          a(filterClass, "QueryLanguage", "WQL") });
      CxInstance handler = ListenerDestinationProvider.getListenerRepresentation(
          name, CxEventListener.Registrar.getListener(name));
      CxInstance subscription = subscriptionClass.createInstance(new CxProperty.Assignment[] {
          a(subscriptionClass, "Filter", filter), a(subscriptionClass, "Handler", handler) });

      CxClass alert = CxNamespace.getExistingNamespace("root/cimv2").getExpectedClass("CIM_AlertIndication");
      Object[] v = alert.getDefaultValues();
      alert.getExpectedProperty("Description").set(v, "disk full");
      CxEventService.deliver(new CxInstance(alert, v));
      // The subscription is destroyed as soon as deliver returns; the assertions below rely on the
      // indication having been passed on by then.
      subscription.destroy();

      // Polls up to 100 times at 50 ms, five seconds in all, for the handler's two entries.
      for (int i = 0; i < 100 && received.size() < 2; i++) Thread.sleep(50);
      assertEquals(name, received.get(0));
      CIMInstance got = (CIMInstance)received.get(1);
      assertEquals("CIM_AlertIndication", got.getClassName());
      assertEquals("disk full", got.getProperty("Description").getValue().getValue());
      disp.istream.close(); // the client's socket closes, as when the client program ends
      // Waits up to five more seconds for the agent to notice the closed socket and unregister the
      // listener.
      for (int i = 0; i < 100 && CxEventListener.Registrar.isAlreadyRegistered(name); i++) Thread.sleep(50);
      assertFalse("the agent drops the listener of a client that left",
                  CxEventListener.Registrar.isAlreadyRegistered(name));
    } finally {
      disp.close();
    }
  }
}
