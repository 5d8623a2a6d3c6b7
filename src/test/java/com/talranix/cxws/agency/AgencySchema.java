/*
 * Sets up, once per JVM, what the agent protocol tests share: the default schema loaded from a
 * repository folder, three classes in root/cimv2 served by in-memory Store providers, and one
 * agent listening on a free loopback port. build and agentPort are synchronized and return early
 * once ns or agentPort is set, so every later caller gets the same classes, stores and agent
 * whatever folder it passes. Tests reach into the static Store lists directly, so whatever one
 * test adds or removes is seen by the next.
 */
package com.talranix.cxws.agency;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxOutParameter;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.agency.agent.AgentMessageDispatcher;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NotAllowedException;

import com.talranix.cxws.mofcompiler.DefaultSchema;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.wbem.cim.UnsignedInt32;

/**
 * The server's default schema (loaded once per JVM as BaseMain does) plus a small schema in
 * root/cimv2, the patron's namespace; and agents on free loopback ports. AgencyTest_Element (key Name, Size uint32, method Resize(In NewSize, Out
 * OldSize) and Fail()), its subclass AgencyTest_Disk, and the association AgencyTest_Contains
 * (Parent, Child). Instances: elements "a" and "b", disk "d"; a contains b and d.
 */
class AgencySchema {
  /**
   * The only user name and password that AUTH accepts.
   */
  static final String USER = "agent-user";
  static final String PASSWORD = "agent-secret";

  static CxNamespace ns;
  static CxClass element, disk, contains;
  static Store elements, disks, links;

  /** Instances in a list; Resize sets Size and gives back the old one. */
  public static class Store implements LifecycleProvider {
    final CxClass cc;
    final List instances = new ArrayList();

    Store(CxClass cc) { this.cc = cc; }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {
      // Iterates over a copy, so a receiver that adds or removes instances while being fed does
      // not disturb the loop; cond is not applied here, and every instance goes to r.test.
      for (Iterator i = new ArrayList(instances).iterator(); i.hasNext();)
        r.test((CxInstance)i.next());
    }
    public CxInstance createInstance(CxProperty.Assignment[] a) throws AlreadyExistsException {
      CxInstance inst = new CxInstance(cc, a);
      // Duplicates are found by CxInstance equality and refused with AlreadyExistsException.
      if (instances.contains(inst)) throw new AlreadyExistsException(inst.shortForm());
      instances.add(inst);
      return inst;
    }
    public void setProperties(CxInstance inst, CxProperty.Assignment[] a) throws Exception {
      inst.setPropertiesOnly(a);
    }
    public void deleteInstance(CxCondition path) throws InstanceNotFoundException {
      // Removes only the first instance the path matches; with no match it throws
      // InstanceNotFoundException, which a client sees on a second delete.
      for (Iterator i = instances.iterator(); i.hasNext();) {
        if (path.test((CxInstance)i.next())) { i.remove(); return; }
      }
      throw new InstanceNotFoundException(cc, path);
    }
    public Object resize(CxInstance self, Object newSize, CxOutParameter oldSize) throws Exception {
      // The old Size is read before the new one is stored, so Size 1 and NewSize 7 leave OldSize 1
      // and Size 7; the return value is always 0.
      oldSize.setValue(self.get("Size"));
      self.set("Size", newSize);
      return new UnsignedInt32(0);
    }
    public Object fail(CxInstance self) {
      // The message holds "refuses", which the client test looks for after the exception reaches
      // it.
      throw new NotAllowedException("Element " + self.shortForm() + " refuses");
    }
  }

  static synchronized void build(File repositoryRoot) throws Exception {
    // Once built, later calls ignore repositoryRoot.
    if (ns != null) return;
    // The default schema goes in first, so def can find qualifier definitions it already declared
    // in root/cimv2.
    DefaultSchema.load(repositoryRoot);
    CxNamespace n = CxNamespace.getOrCreateNamespace("root/cimv2");
    String[] props = { "property", "reference" };
    CxQualifierDefinition key = def(n, "Key", props, CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);
    CxQualifierDefinition assoc = def(n, "Association", new String[] { "association" },
                                      CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);
    CxQualifierDefinition in = def(n, "In", new String[] { "parameter" }, 0);
    CxQualifierDefinition out = def(n, "Out", new String[] { "parameter" }, 0);
    CxQualifier[] k = { new CxQualifier(key, Boolean.TRUE, 0) };
    CxQualifier[] none = new CxQualifier[0];

    element = new CxClass(n, "AgencyTest_Element", null, none);
    element.declareProperty("Name", CxType.STRING, k, null);
    element.declareProperty("Size", CxType.UINT32, none, null);
    // NewSize is input only; OldSize has In false and Out true, so it is only handed back, through
    // a CxOutParameter as in resize.
    element.declareMethod("Resize", CxType.UINT32, none, new CxParameter[] {
        new CxParameter("NewSize", CxType.UINT32, new CxQualifier[] { new CxQualifier(in, Boolean.TRUE, 0) }),
        new CxParameter("OldSize", CxType.UINT32, new CxQualifier[] { new CxQualifier(in, Boolean.FALSE, 0),
                                                                      new CxQualifier(out, Boolean.TRUE, 0) }) });
    element.declareMethod("Fail", CxType.UINT32, none, new CxParameter[0]);
    // AgencyTest_Disk inherits Name, Size, Resize and Fail and adds Capacity.
    disk = new CxClass(n, "AgencyTest_Disk", element, none);
    disk.declareProperty("Capacity", CxType.UINT64, none, null);
    contains = new CxClass(n, "AgencyTest_Contains", null,
                           new CxQualifier[] { new CxQualifier(assoc, Boolean.TRUE, 0) });
    // Both ends are keys referencing AgencyTest_Element, so a link may point at a disk too, as the
    // link from a to d does.
    contains.declareProperty("Parent", element.getReferenceType(), k, null);
    contains.declareProperty("Child", element.getReferenceType(), k, null);

    elements = new Store(element);
    disks = new Store(disk);
    links = new Store(contains);
    element.setProvider(elements);
    disk.setProvider(disks);
    contains.setProvider(links);
    // Instances go straight into the stores, skipping createInstance's duplicate check; sizes 1, 2
    // and 3 are the values the client tests read back.
    CxInstance a = element(elements, "a", 1);
    CxInstance b = element(elements, "b", 2);
    // d sits in the disks store, yet enumerating AgencyTest_Element returns it along with a and b.
    CxInstance d = element(disks, "d", 3);
    link(a, b);
    link(a, d);
    // Set last, since ns is the guard that makes build return early.
    ns = n;
  }

  /**
   * Looks for an existing definition by name, ignoring case, and declares a boolean one defaulting
   * to false only when none is found; scopes and flavor matter only then.
   */
  private static CxQualifierDefinition def(CxNamespace n, String name, String[] scopes, int flavor)
    throws Exception {
    for (Iterator i = n.getQualifierDefinitions(); i.hasNext();) {
      CxQualifierDefinition d = (CxQualifierDefinition)i.next();
      if (d.getName().equalsIgnoreCase(name)) return d;
    }
    return new CxQualifierDefinition(n, name, CxType.BOOLEAN, Boolean.FALSE, scopes, flavor);
  }

  static CxInstance element(Store s, String name, long size) throws Exception {
    Object[] v = s.cc.getDefaultValues();
    s.cc.getProperty("Name").set(v, name);
    s.cc.getProperty("Size").set(v, new UnsignedInt32(size));
    CxInstance inst = new CxInstance(s.cc, v);
    s.instances.add(inst);
    return inst;
  }

  static void link(CxInstance parent, CxInstance child) throws Exception {
    Object[] v = contains.getDefaultValues();
    contains.getProperty("Parent").set(v, parent);
    contains.getProperty("Child").set(v, child);
    links.instances.add(new CxInstance(contains, v));
  }

  static final GatekeeperImpl.Authenticator AUTH = new GatekeeperImpl.Authenticator() {
      public boolean authenticate(String user, String password) {
        // Both checks are exact and case-sensitive, and a null user or password fails.
        return USER.equals(user) && PASSWORD.equals(password);
      }
    };

  /**
   * Zero means no agent has been started yet.
   */
  private static int agentPort = 0;

  /** The shared agent (clear sockets), started once. */
  static synchronized int agentPort(File repositoryRoot) throws Exception {
    if (agentPort == 0) {
      // Set before the agent is started.
      System.setProperty("cxws.agent.inclear", "true");
      build(repositoryRoot);
      agentPort = startAgent();
    }
    return agentPort;
  }

  /**
   * Starts an agent with AgentMessageDispatcher.startAccepting on a free loopback port. It is
   * started from a daemon thread, so that its listener, connection and pool threads are daemons
   * and don't outlive the tests.
   */
  static int startAgent() throws Exception {
    // Binding to port 0 lets the system pick a free port; the probe is closed so the agent can
    // bind that same port.
    ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    final int port = probe.getLocalPort();
    probe.close();
    // The anonymous thread can't throw to its caller, so it leaves any IOException here for the
    // caller to rethrow.
    final Exception[] failure = new Exception[1];
    Thread starter = new Thread() {
        public void run() {
          try {
            AgentMessageDispatcher.startAccepting(InetAddress.getLoopbackAddress(), port, AUTH,
                                                  null, new AgentMessageDispatcher.DefaultFactory(),
                                                  null);
          } catch (IOException e) {
            failure[0] = e;
          }
        }
      };
    starter.setDaemon(true);
    starter.start();
    // join makes startAgent wait until startAccepting has returned in the starter thread, so any
    // failure is already recorded when failure[0] is checked.
    starter.join();
    if (failure[0] != null) throw failure[0];
    return port;
  }
}
