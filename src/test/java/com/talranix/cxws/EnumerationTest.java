/*
 * Builds the chain E_Base, E_Sub, E_Bare, E_Leaf, with a ListProvider on every class except
 * E_Bare. Checks that enumerating a class gathers instances from its own provider and every
 * provider below it, and that domains prune which providers are asked. Also covers stopping early
 * once satisfied, failure reporting and path lookup.
 */
package com.talranix.cxws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.PartialFailureException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Enumerating a class with subclasses and providers, and looking instances up by path. */
public class EnumerationTest {
	private TestSchema s;
	private CxClass base, sub, bare, leaf;
	private CxProperty name;
	private ListProvider baseP, leafP;

	@Before
	public void setUp() throws Exception {
		s = new TestSchema();
		base = s.cls("E_Base", null);
		name = s.key(base, "Name", CxType.STRING);
		sub = s.cls("E_Sub", base);
		bare = s.cls("E_Bare", sub);      // no provider
		leaf = s.cls("E_Leaf", bare);
		baseP = new ListProvider(base).add(inst(base, "b1")).add(inst(base, "b2"));
		ListProvider subP = new ListProvider(sub).add(inst(sub, "s1"));
		leafP = new ListProvider(leaf).add(inst(leaf, "l1"));
		base.setProvider(baseP);
		sub.setProvider(subP);
		leaf.setProvider(leafP);
	}

	private CxInstance inst(CxClass cc, String n) {
		return TestSchema.inst(cc, new CxProperty[] { name }, new Object[] { n });
	}

	private List names(CxClass cc, CxCondition cond) {
		final List l = new ArrayList();
		cc.getAllInstances(cond, new InstanceReceiver(cond) {
			protected void accept(CxInstance inst) {
				l.add(inst.getExpected("Name"));
			}
		});
		return l;
	}

	@Test
	public void allInstancesComeFromEveryProviderBelow() {
		// Compared as sets because no order across providers is asserted here; E_Bare has no
		// provider yet does not stop the walk down to E_Leaf.
		assertEquals(new HashSet(List.of("b1", "b2", "s1", "l1")), new HashSet(names(base, CxCondition.ALWAYS)));
		assertEquals(List.of("s1", "l1"), names(sub, CxCondition.ALWAYS));
		assertEquals(List.of("l1"), names(base, CxCondition.equals(name, "l1")));
		// a class domain prunes the providers above it; each provider sees its own class only
		baseP.conditions.clear();
		assertEquals(List.of("l1"), names(base, CxCondition.domain(leaf)));
		assertTrue(baseP.conditions.isEmpty());
		// The condition handed to leafP is narrowed to the SpecificClass form with domain leaf,
		// while baseP, above the domain, records no call at all.
		assertSame(leaf, ((CxCondition) leafP.conditions.get(leafP.conditions.size() - 1)).getDomain());
		assertTrue(leafP.conditions.get(leafP.conditions.size() - 1) instanceof CxCondition.SpecificClass);
	}

	@Test
	public void enumerationStopsWhenTheReceiverIsSatisfied() {
		CxInstance first = base.getUniqueInstance(CxCondition.ALWAYS);
		assertEquals("b1", first.getExpected("Name"));
		leafP.conditions.clear();
		// Having found b1 at the top, the walk never reaches E_Leaf's provider, so its condition
		// list stays empty.
		base.getUniqueInstance(CxCondition.ALWAYS);
		assertTrue(leafP.conditions.isEmpty());
		assertNull(base.getUniqueInstance(CxCondition.equals(name, "none"), true));
		// not deep: this class's provider only
		assertNull(base.getUniqueInstance(CxCondition.equals(name, "s1"), false));
	}

	@Test
	public void providerFailureIsAPartialFailureOfItsClass() {
		sub.setProvider(new Provider() {
			public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
				throw new java.io.IOException("gone");
			}
		});
		try {
			names(base, CxCondition.ALWAYS);
			fail();
		} catch (PartialFailureException e) {
			// The class is reported as namespace name, colon, class name, and the provider's
			// IOException is kept as the cause.
			assertEquals(s.ns.getName() + ":E_Sub", e.getAffectedClassName());
			assertTrue(e.getCause() instanceof java.io.IOException);
		}
	}

	@Test
	public void pathLookupEnumeratesOrAsksAPartialInstanceProvider() throws Exception {
		CxInstance s1 = CxInstance.getInstance(CxCondition.domain(base, CxCondition.equals(name, "s1")));
		assertSame(sub, s1.getCimClass());
		assertEquals(s1, CxInstance.getInstance(s1.getObjectPath()));
		try {
			// The two-argument form takes the class to search from; a key no provider has raises
			// InstanceNotFoundException rather than returning null.
			CxInstance.getInstance(base, CxCondition.domain(base, CxCondition.equals(name, "zz")));
			fail();
		} catch (InstanceNotFoundException expected) {
		}

		final CxProperty size = s.prop(leaf, "Size", CxType.UINT32);
		// A PartialInstanceProvider's enumeration hands the receiver a path condition instead of a
		// built instance, and retrieveValues fills the other property values for a given path.
		leaf.setProvider(new PartialInstanceProvider() {
			public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {
				r.test(CxCondition.domain(leaf, CxCondition.equals(name, "p1")));
			}
			public void retrieveValues(CxCondition path, Object[] values) {
				// Size is the key's length: for "four" that is 4, given as a Long and stored as
				// uint32, as the next assertion shows.
				size.set(values, Long.valueOf(((String) path.getRestriction(name)).length()));
			}
		});
		// The provider only ever enumerates "p1", yet the lookup for "four" succeeds and its
		// values come from retrieveValues.
		CxInstance p = CxInstance.getInstance(CxCondition.domain(leaf, CxCondition.equals(name, "four")));
		assertEquals(new javax.wbem.cim.UnsignedInt32(4), p.get("size"));
		assertEquals(List.of("p1"), names(leaf, CxCondition.ALWAYS));
	}
}
