/*
 * Sets up L_Base with key Name and a uint64 Size defaulting to 10, and L_Sub with a ListProvider.
 * Checks that createInstance goes through the provider and then the creation hooks. Also covers
 * defaults, duplicate creation, a missing provider, provider exceptions, modification and
 * deletion.
 */
package com.talranix.cxws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.ProviderSpecificException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Create, modify and delete through a LifecycleProvider, with creation hooks. */
public class LifecycleTest {
	private TestSchema s;
	private CxClass base, sub;
	private CxProperty name, size;
	private ListProvider subP;

	@Before
	public void setUp() throws Exception {
		s = new TestSchema();
		base = s.cls("L_Base", null);
		name = s.key(base, "Name", CxType.STRING);
		size = base.declareProperty("Size", CxType.UINT64, new CxQualifier[0], Long.valueOf(10));
		sub = s.cls("L_Sub", base);
		subP = new ListProvider(sub);
		sub.setProvider(subP);
	}

	private CxProperty.Assignment[] named(String n) {
		return new CxProperty.Assignment[] { new CxProperty.Assignment(name, n) };
	}

	/**
	 * Records tag:Name and then forwards to its next hook, so several hooks chain on one class.
	 */
	private static class Hook implements CxClass.CreationHook {
		final List seen;
		final String tag;
		CxClass.CreationHook next;
		Hook(String tag, List seen, CxClass.CreationHook next) { this.tag = tag; this.seen = seen; this.next = next; }
		public void noticeCreation(CxInstance inst) {
			seen.add(tag + ":" + inst.getExpected("Name"));
			if (next != null) next.noticeCreation(inst);
		}
		public CxClass.CreationHook getNextHook() { return next; }
		public void setNextHook(CxClass.CreationHook h) { next = h; }
	}

	@Test
	public void createRunsTheProviderThenTheHooksOfTheClassAndItsSuperclasses() throws Exception {
		List seen = new ArrayList();
		sub.setCreationHook(new Hook("sub", seen, new Hook("sub2", seen, null)));
		base.setCreationHook(new Hook("base", seen, null));
		CxInstance inst = sub.createInstance(named("n1"));
		// The class's chain runs in link order before the superclass's hook.
		assertEquals(List.of("sub:n1", "sub2:n1", "base:n1"), seen);
		assertEquals(List.of(inst), subP.instances);
		// unassigned properties keep their defaults, converted to the property type
		assertEquals(new javax.wbem.cim.UnsignedInt64(java.math.BigInteger.TEN), size.get(inst));
		try {
			sub.createInstance(named("n1"));
			fail();
		} catch (AlreadyExistsException expected) {
		}
		// The provider refuses the duplicate key, and no hook runs for it, so seen keeps three
		// entries.
		assertEquals(3, seen.size());
	}

	@Test
	public void createFailures() throws Exception {
		try {
			// Only L_Sub has a provider, so creating directly on L_Base is unsupported.
			base.createInstance(named("x"));     // no provider
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		// An IOException from the provider comes back wrapped as ProviderSpecificException, with
		// the original as its cause.
		sub.setProvider(new ListProvider(sub) {
			public CxInstance createInstance(CxProperty.Assignment[] a) throws Exception {
				throw new java.io.IOException("disk full");
			}
		});
		try {
			sub.createInstance(named("x"));
			fail();
		} catch (ProviderSpecificException e) {
			assertTrue(e.getCause() instanceof java.io.IOException);
		}
	}

	@Test
	public void modifyAndDeleteGoToTheProvider() throws Exception {
		CxInstance inst = sub.createInstance(named("n1"));
		inst.setProperties(new CxProperty.Assignment[] { new CxProperty.Assignment(size, Integer.valueOf(5)) });
		// The Integer 5 given for the uint64 Size is stored converted, so only its string form is
		// compared, and the change shows on the instance the provider holds.
		assertEquals("5", size.get((CxInstance) subP.instances.get(0)).toString());

		// A fresh lookup gives a separate object equal by key; destroying it removes the stored
		// instance through deleteInstance.
		CxInstance copy = CxInstance.getInstance(CxCondition.domain(sub, CxCondition.equals(name, "n1")));
		copy.destroy();
		assertTrue(subP.instances.isEmpty());
		try {
			// Nothing is left to match, so ListProvider throws InstanceNotFoundException.
			copy.destroy();
			fail();
		} catch (InstanceNotFoundException expected) {
		}
		assertSame(null, sub.getUniqueInstance(CxCondition.ALWAYS));
	}
}
