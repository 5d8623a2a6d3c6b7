/*
 * Builds a class S_Base with key Name and property Size, and its subclass S_Sub, in a fresh
 * namespace before each test. The tests check that namespaces, classes, properties and qualifiers
 * are found regardless of case, how a subclass numbers, overrides and adds property slots, which
 * provider constructors makeProviderInstance can use and how it reports failure, and that
 * destroying classes unlinks them from the namespace and from their superclass.
 */
package com.talranix.cxws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.exceptions.ProviderInitializationException;

import org.junit.Before;
import org.junit.Test;

/** Names, property slots, qualifiers and provider binding of classes built through the model. */
public class SchemaTest {
	private TestSchema s;
	private CxClass base, sub;
	private CxProperty name, size;

	@Before
	public void setUp() throws Exception {
		s = new TestSchema();
		base = s.cls("S_Base", null);
		name = s.key(base, "Name", CxType.STRING);
		size = s.prop(base, "Size", CxType.UINT32);
		sub = s.cls("S_Sub", base);
	}

	@Test
	public void namesIgnoreCaseAndNamespaceSpelling() throws Exception {
		String n = s.ns.getName();
		// A leading separator, upper case and backslashes in place of slashes all find the same
		// namespace, so test/schemaN is also found as "/TEST/SCHEMAN" or "\test\schemaN".
		assertSame(s.ns, CxNamespace.getExistingNamespace("/" + n.toUpperCase()));
		assertSame(s.ns, CxNamespace.getExistingNamespaceOrNull("\\" + n.replace('/', '\\')));
		// getOrCreateNamespace hands back the existing namespace instead of making a second one.
		assertSame(s.ns, CxNamespace.getOrCreateNamespace(n));
		assertNull(CxNamespace.getExistingNamespaceOrNull(n + "x"));
		assertSame(sub, s.ns.getClass("s_SUB"));
		assertSame(name, sub.getProperty("NAME"));
		assertSame(s.key, s.ns.getQualifierDefinition("KEY"));
		// an undeclared qualifier reads as false
		assertFalse(s.ns.getQualifierDefinition("Whatever").getBoolean(name));
		// sub.getProperty("name") is the very Name of S_Base, so its Key reads true through S_Sub
		// as well.
		assertTrue(s.ns.getQualifierDefinition("key").getBoolean(sub.getProperty("name")));
		try {
			// A class name differing only in case from S_Base counts as a duplicate.
			s.cls("s_base", null);
			fail();
		} catch (AlreadyExistsException expected) {
		}
	}

	@Test
	public void subclassKeepsTheSlotsAndAppendsItsOwn() throws Exception {
		CxProperty extra = s.prop(sub, "Extra", CxType.BOOLEAN);
		// A name matching an inherited property, ignoring case, overrides it: size2 takes Size's
		// slot 1 in S_Sub only, so S_Base keeps two slots and S_Sub has three, with Extra appended
		// at 2.
		CxProperty size2 = s.prop(sub, "size", CxType.UINT32);      // overrides by name
		assertEquals(2, base.getPropertyCount());
		assertEquals(3, sub.getPropertyCount());
		assertEquals(2, extra.getIndex());
		assertEquals(size.getIndex(), size2.getIndex());
		assertSame(size, size2.getOriginalProperty());
		assertTrue(size2.derivesFrom(size) && sub.exposes(size) && !base.exposes(extra));
		assertSame(size2, sub.getProperty(1));
		assertSame(size, base.getProperty(1));
		// The key set of S_Sub is still just the inherited Name.
		assertArrayEquals(new Object[] { name }, list(sub.getKeyProperties()));
		// An Override qualifier naming an existing property puts the new property in that
		// property's slot, here Name's slot 0, whatever the new name.
		CxProperty renamed = sub.declareProperty("Label", CxType.STRING,
			new CxQualifier[] { s.q(s.ns.getQualifierDefinition("Override"), "Name") }, null);
		assertEquals(0, renamed.getIndex());
		try {
			// Overriding a property that does not exist fails.
			sub.declareProperty("X", CxType.STRING, new CxQualifier[] { s.q(s.ns.getQualifierDefinition("Override"), "Nope") }, null);
			fail();
		} catch (PropertyNotFoundException expected) {
		}
		try {
			// EXTRA matches the declared Extra ignoring case, so it is refused as a duplicate
			// instead of overriding.
			s.prop(sub, "EXTRA", CxType.STRING);
			fail();
		} catch (AlreadyExistsException expected) {
		}
		try {
			// Association's scope, set in TestSchema, is association only, so it can't qualify a
			// property.
			sub.declareProperty("Y", CxType.STRING, new CxQualifier[] { s.q(s.association) }, null);
			fail();
		} catch (CxQualifierDefinition.InapplicableException expected) {
		}
	}

	@Test
	public void providerInstancesComeFromTheConstructorsProvidersHave() throws Exception {
		// Given a class name and arguments, the provider is made with WithArgs' (CxClass,
		// String[]) constructor and keeps both.
		TestProviders.WithArgs w = (TestProviders.WithArgs)
			base.makeProviderInstance(TestProviders.WithArgs.class.getName(), new String[] { "a" });
		assertSame(base, w.cc);
		assertArrayEquals(new String[] { "a" }, w.args);
		assertNull(((TestProviders.WithArgs) base.makeProviderInstance(TestProviders.WithArgs.class, null)).args);
		base.setProvider(TestProviders.NoArgs.class, null);
		assertTrue(base.getProvider() instanceof TestProviders.NoArgs);
		// Factory is abstract, so the provider comes from its static forClass, recognisable by the
		// args "made".
		assertArrayEquals(new String[] { "made" },
			((TestProviders.WithArgs) base.makeProviderInstance(TestProviders.Factory.class, null)).args);
		try {
			// An exception thrown by the provider's constructor comes back wrapped, with the
			// original as its cause.
			base.makeProviderInstance(TestProviders.Failing.class, null);
			fail();
		} catch (ProviderInitializationException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		try {
			base.makeProviderInstance("no.such.Provider", null);
			fail();
		} catch (ProviderInitializationException expected) {
		}
	}

	@Test
	public void destroyedClassIsGone() throws Exception {
		// S_Link refers to S_Sub, giving S_Sub a direct reference before both classes are
		// destroyed.
		CxClass link = s.cls("S_Link", null, new CxQualifier[] { s.q(s.association) });
		s.prop(link, "Ref", sub.getReferenceType());
		link.destroy();
		sub.destroy();
		assertNull(s.ns.getClassOrNull("S_Sub"));
		assertFalse(base.getAllSubclasses().hasNext());
		assertFalse(sub.getDirectReferences().hasNext());
	}

	/**
	 * Drains the iterator into an array for assertArrayEquals.
	 */
	private static Object[] list(java.util.Iterator i) {
		java.util.List l = new java.util.ArrayList();
		while (i.hasNext()) l.add(i.next());
		return l.toArray();
	}
}
