/*
 * Builds a small model in a fresh namespace before each test: two keyed classes, an association
 * R_Hosted whose two keys are references, and an empty subclass R_SubHosted, each served by its
 * own ListProvider holding only its direct instances. R_Hosted joins sys1 to d1 and sys2 to d2,
 * while the only link to d3 lives in R_SubHosted's provider, so every query has to reach subclass
 * providers to find it. The tests walk references and associators outward from one instance, and
 * turn instances into object-path strings and back.
 */
package com.talranix.cxws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** References and associators of an instance, and references written as object paths. */
public class ReferencesTest {
	private TestSchema s;
	private CxClass system, disk, hosted, subHosted;
	private CxProperty sysName, diskId, antecedent, dependent;
	private CxInstance sys1, sys2, d1, d2, d3;

	@Before
	public void setUp() throws Exception {
		s = new TestSchema();
		system = s.cls("R_System", null);
		sysName = s.key(system, "Name", CxType.STRING);
		disk = s.cls("R_Disk", null);
		diskId = s.key(disk, "DeviceID", CxType.UINT16);
		hosted = s.cls("R_Hosted", null, new CxQualifier[] { s.q(s.association) });
		antecedent = s.key(hosted, "Antecedent", system.getReferenceType());
		dependent = s.key(hosted, "Dependent", disk.getReferenceType());
		subHosted = s.cls("R_SubHosted", hosted);

		sys1 = TestSchema.inst(system, new CxProperty[] { sysName }, new Object[] { "sys1" });
		sys2 = TestSchema.inst(system, new CxProperty[] { sysName }, new Object[] { "sys2" });
		d1 = TestSchema.inst(disk, new CxProperty[] { diskId }, new Object[] { Integer.valueOf(1) });
		d2 = TestSchema.inst(disk, new CxProperty[] { diskId }, new Object[] { Integer.valueOf(2) });
		d3 = TestSchema.inst(disk, new CxProperty[] { diskId }, new Object[] { Integer.valueOf(3) });
		system.setProvider(new ListProvider(system).add(sys1).add(sys2));
		disk.setProvider(new ListProvider(disk).add(d1).add(d2).add(d3));
		hosted.setProvider(new ListProvider(hosted).add(link(hosted, sys1, d1)).add(link(hosted, sys2, d2)));
		subHosted.setProvider(new ListProvider(subHosted).add(link(subHosted, sys1, d3)));
	}

	/**
	 * Builds a new link from cc's default values with both reference keys set; the assertions
	 * compare these fresh objects with the ones the providers hold, so they rely on CxInstance
	 * equality by value, and d may be null for a link with an unset far end.
	 */
	private CxInstance link(CxClass cc, CxInstance sys, CxInstance d) {
		return TestSchema.inst(cc, new CxProperty[] { antecedent, dependent }, new Object[] { sys, d });
	}

	private static InstanceReceiver into(final List l) {
		return new InstanceReceiver() {
			protected void accept(CxInstance inst) {
				l.add(inst);
			}
		};
	}

	@Test
	public void referencesAreTheAssociationsNamingTheInstance() {
		List refs = new ArrayList();
		sys1.getReferences(null, null, null, null, true, into(refs));
		// With every filter null, sys1's references are the R_Hosted link to d1 and the
		// R_SubHosted link to d3; sets are compared, so the order they arrive in does not matter.
		assertEquals(new HashSet(List.of(link(hosted, sys1, d1), link(subHosted, sys1, d3))), new HashSet(refs));

		refs.clear();
		sys1.getReferences("dependent", null, null, null, true, into(refs));   // sys1 is no Dependent
		assertEquals(List.of(), refs);

		refs.clear();
		// The result class is R_Hosted, yet the R_SubHosted link comes back, since instances of
		// subclasses count.
		d3.getReferences("Dependent", hosted, true, into(refs));
		assertEquals(List.of(link(subHosted, sys1, d3)), refs);

		// Both association classes can refer to a disk, a role and class filter narrows that to
		// R_SubHosted, and system's direct references are only the Antecedent property typed to
		// it.
		assertEquals(List.of(hosted, subHosted), list(disk.getReferenceClasses(null, null)));
		assertEquals(List.of(subHosted), list(disk.getReferenceClasses("Dependent", subHosted)));
		assertEquals(List.of(antecedent), list(system.getDirectReferences()));
	}

	@Test
	public void associatorsAreTheFarEnds() {
		List far = new ArrayList();
		// AssociatorReceiver takes each reference of sys1 and passes on its other end, here d1 and
		// d3.
		sys1.getReferences(null, null, null, null, true, new AssociatorReceiver(sys1, null, null, into(far)));
		assertEquals(new HashSet(List.of(d1, d3)), new HashSet(far));
		far.clear();
		// The role and class given select the Antecedent end of d2's links, which is sys2.
		AssociatorReceiver ar = new AssociatorReceiver(d2, "Antecedent", system, into(far));
		d2.getReferences(null, null, true, ar);
		assertEquals(List.of(sys2), far);

		// an association whose far end is unset gives nothing for that end
		hosted.setProvider(new ListProvider(hosted).add(link(hosted, sys2, d2)).add(link(hosted, sys2, null)));
		far.clear();
		sys2.getReferences(null, null, true, new AssociatorReceiver(sys2, null, disk, into(far)));
		// Only d2 comes back, as the second link has no Dependent to pass on.
		assertEquals(List.of(d2), far);
	}

	@Test
	public void objectPathStringsNameTheInstance() throws Exception {
		CxInstance l = link(hosted, sys1, d1);
		String path = l.getObjectPathString();
		// Key values follow the class name, joined by commas; a reference key holds its target's
		// own path in quotes with that path's quotes escaped, while the uint16 key stands bare, as
		// DeviceID=1.
		assertEquals(s.ns.getName() + ":R_Hosted.Antecedent=\"" + s.ns.getName() + ":R_System.Name=\\\"sys1\\\"\","
			+ "Dependent=\"" + s.ns.getName() + ":R_Disk.DeviceID=1\"", path);
		// a reference given as a path is resolved to the instance; the namespace may be left out
		assertSame(d2, dependent.getType().convertValue("R_Disk.DeviceID=2"));
		// Compared by equality, as l is a separate object built by link().
		assertEquals(l, hosted.getReferenceType().convertValue(path));
		// A reference may be assigned as a path string or as an instance, and both give the same
		// link.
		CxInstance built = new CxInstance(hosted, new CxProperty.Assignment[] {
			new CxProperty.Assignment(antecedent, sys2.getObjectPathString()),
			new CxProperty.Assignment(dependent, d2) });
		assertEquals(link(hosted, sys2, d2), built);
	}

	/**
	 * Drains the iterator into a list so it can be compared with List.of in order.
	 */
	private static List list(java.util.Iterator i) {
		List l = new ArrayList();
		while (i.hasNext()) l.add(i.next());
		return l;
	}
}
