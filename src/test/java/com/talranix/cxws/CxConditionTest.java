/*
 * Builds a small schema through TestSchema and checks how CxCondition matches CxInstance objects.
 * The areas covered are equality with value conversion and case rules, class domains along the
 * hierarchy, and/or/not combination, instance equality by key, and conditions reaching through
 * references. setUp builds a fresh schema before every test.
 */
package com.talranix.cxws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Matching instances with CxCondition over classes built through the model. */
public class CxConditionTest {
	private TestSchema s;
	private CxClass base, sub, other;
	/**
	 * name and otherName are keys of two unrelated roots, tag is CaseInsensitive but not a key,
	 * and subOnly exists only on T_Sub.
	 */
	private CxProperty name, tag, count, subOnly, otherName;

	@Before
	public void setUp() throws Exception {
		s = new TestSchema();
		base = s.cls("T_Base", null);
		name = s.key(base, "Name", CxType.STRING);
		// Declared directly so the CaseInsensitive qualifier can be attached; the last argument is
		// the default value, none here.
		tag = base.declareProperty("Tag", CxType.STRING, new CxQualifier[] { s.q(s.caseInsensitive) }, null);
		count = s.prop(base, "Count", CxType.UINT16);
		sub = s.cls("T_Sub", base);
		subOnly = s.prop(sub, "Extra", CxType.SINT32);
		other = s.cls("T_Other", null);
		otherName = s.key(other, "Name", CxType.STRING);
	}

	private CxInstance base(String n, String t, int c) {
		return TestSchema.inst(base, new CxProperty[] { name, tag, count }, new Object[] { n, t, Integer.valueOf(c) });
	}

	@Test
	public void equalityConvertsTheValueAndHonoursCaseInsensitive() {
		CxInstance a = base("a", "Red", 7);
		// an Integer for a uint16 property is converted before comparing
		assertTrue(CxCondition.equals(count, Integer.valueOf(7)).test(a));
		assertTrue(CxCondition.equals(count, Long.valueOf(7)).test(a));
		assertFalse(CxCondition.equals(count, Integer.valueOf(8)).test(a));
		// Tag is CaseInsensitive, Name is not
		assertTrue(CxCondition.equals(tag, "RED").test(a));
		assertFalse(CxCondition.equals(name, "A").test(a));
		// A null instance fails the equality instead of throwing.
		assertFalse(CxCondition.equals(name, "a").test(null));
	}

	@Test
	public void domainsFollowTheClassHierarchy() {
		CxInstance onSub = TestSchema.inst(sub, new CxProperty[] { name, subOnly }, new Object[] { "s", Integer.valueOf(1) });
		// domain(base, c) accepts instances of base or any subclass for which c holds.
		CxCondition anyBase = CxCondition.domain(base, CxCondition.equals(name, "s"));
		assertTrue(anyBase.test(onSub));
		// potentiallySatisfiedBy asks whether instances of a class could match at all: T_Sub lies
		// under T_Base, T_Other does not.
		assertTrue(anyBase.potentiallySatisfiedBy(sub));
		assertFalse(anyBase.potentiallySatisfiedBy(other));

		// directDomain accepts only instances whose class is exactly base, so the T_Sub instance
		// fails even with ALWAYS inside.
		CxCondition exactlyBase = CxCondition.directDomain(base, CxCondition.ALWAYS);
		assertFalse(exactlyBase.test(onSub));
		assertTrue(exactlyBase.test(base("b", null, 0)));

		// a subclass property narrows the domain; disjoint classes meet at BOTTOM (null)
		assertSame(sub, CxCondition.equals(subOnly, Integer.valueOf(1)).and(CxCondition.domain(base)).getDomain());
		assertSame(CxClass.BOTTOM, base.meet(other));
		// Nesting a domain inside a disjoint one gives the NEVER singleton when the condition is
		// built, before any instance is tested.
		assertSame(CxCondition.NEVER, CxCondition.domain(other, CxCondition.domain(base)));
		assertSame(CxCondition.NEVER, CxCondition.and(CxCondition.domain(base), CxCondition.domain(other)));
	}

	@Test
	public void andOrCombine() {
		CxInstance a = base("a", "x", 1);
		CxInstance b = base("b", "y", 2);
		CxCondition isA = CxCondition.equals(name, "a");
		CxCondition one = CxCondition.equals(count, Integer.valueOf(1));
		assertTrue(isA.and(one).test(a));
		assertFalse(isA.and(CxCondition.equals(count, Integer.valueOf(2))).test(a));
		CxCondition aOrB = isA.or(CxCondition.equals(name, "b"));
		assertTrue(aOrB.test(a) && aOrB.test(b));
		assertFalse(aOrB.test(base("c", "z", 3)));
		assertFalse(CxCondition.not(aOrB).test(b));
		// a condition with a unique result decides the conjunction at once
		assertSame(CxCondition.NEVER, CxCondition.and(new CxCondition.Equals(b), isA));
		assertEquals("a", isA.and(one).getRestriction(name));
	}

	@Test
	public void instancesAreEqualByClassAndKeyValues() throws Exception {
		CxClass named = s.cls("T_Named", null);
		CxProperty id = named.declareProperty("Id", CxType.STRING, new CxQualifier[] { s.q(s.key), s.q(s.caseInsensitive) }, null);
		CxProperty note = s.prop(named, "Note", CxType.STRING);
		CxInstance a = TestSchema.inst(named, new CxProperty[] { id, note }, new Object[] { "Disk0", "x" });
		CxInstance b = TestSchema.inst(named, new CxProperty[] { id, note }, new Object[] { "DISK0", "y" });
		// Equal despite "Disk0" versus "DISK0" and different Note values, because equality looks
		// only at class and the case-insensitive key; hashCode must agree for hashed collections.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertTrue(new CxCondition.Equals(a).test(b));
		assertFalse(a.equals(base("Disk0", null, 0)));
		assertFalse(base("a", "x", 1).equals(base("A", "x", 1)));
		assertEquals(base("a", "x", 1), base("a", "other", 2));
	}

	@Test
	public void referenceConditionsFollowTheReferencedInstance() throws Exception {
		CxClass assoc = s.cls("T_Link", null, new CxQualifier[] { s.q(s.association) });
		CxProperty from = s.key(assoc, "From", base.getReferenceType());
		CxProperty to = s.key(assoc, "To", other.getReferenceType());
		CxInstance a = base("a", null, 0);
		CxInstance o = TestSchema.inst(other, new CxProperty[] { otherName }, new Object[] { "o" });
		CxInstance link = TestSchema.inst(assoc, new CxProperty[] { from, to }, new Object[] { a, o });

		// The comparison value is another T_Base instance with key a but different non-key values;
		// by key equality it equals the instance the link holds, so the link matches.
		CxCondition byFrom = CxCondition.equals(from, base("a", "other values", 9));
		assertTrue(byFrom.test(link));
		// the part about From, seen from the referenced class
		CxCondition onFrom = byFrom.forReference(from);
		assertSame(base, onFrom.getDomain());
		assertTrue(onFrom.test(a));
		assertFalse(onFrom.test(base("b", null, 0)));
		// byFrom says nothing about To, so projecting onto To yields a domain restriction whose
		// inner condition is ALWAYS.
		assertSame(CxCondition.ALWAYS, ((CxCondition.DomainRestriction) byFrom.forReference(to)).getInnerCondition());

		CxCondition viaTo = new CxCondition.Property(to, CxCondition.equals(otherName, "o"));
		assertTrue(viaTo.test(link));
		assertFalse(new CxCondition.Property(to, CxCondition.equals(otherName, "p")).test(link));
	}
}
