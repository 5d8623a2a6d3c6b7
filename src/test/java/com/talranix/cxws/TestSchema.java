/*
 * Each object creates a namespace test/schemaN, N coming from a static counter raised per
 * construction, and declares in it the boolean qualifier definitions Key, Association,
 * CaseInsensitive, In and Out. Since every test's setUp makes a new TestSchema, classes and
 * definitions from earlier tests never clash with new ones. The helpers declare classes and
 * properties in that namespace, and inst builds an instance from a class's default values with
 * chosen properties overwritten.
 */
package com.talranix.cxws;

/**
 * Builds small schemas through the schema-building API, each in a namespace of its own.
 */
class TestSchema {
	private static int serial = 0;

	final CxNamespace ns;
	final CxQualifierDefinition key, association, caseInsensitive, in, out;

	TestSchema() throws Exception {
		ns = CxNamespace.getOrCreateNamespace("test/schema" + (++serial));
		String[] props = { "property", "reference" };
		// Key and Association can't be overridden and pass to subclasses; Key applies to
		// properties and references.
		key = new CxQualifierDefinition(ns, "Key", CxType.BOOLEAN, Boolean.FALSE, props,
			CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);
		association = new CxQualifierDefinition(ns, "Association", CxType.BOOLEAN, Boolean.FALSE,
			new String[] { "association" }, CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);
		caseInsensitive = new CxQualifierDefinition(ns, "CaseInsensitive", CxType.BOOLEAN, Boolean.FALSE, props, 0);
		in = new CxQualifierDefinition(ns, "In", CxType.BOOLEAN, Boolean.TRUE, new String[] { "parameter" }, 0);
		out = new CxQualifierDefinition(ns, "Out", CxType.BOOLEAN, Boolean.FALSE, new String[] { "parameter" }, 0);
	}

	CxQualifier q(CxQualifierDefinition d) {
		return new CxQualifier(d, Boolean.TRUE, 0);
	}

	CxQualifier q(CxQualifierDefinition d, Object v) {
		return new CxQualifier(d, v, 0);
	}

	CxClass cls(String name, CxClass sup, CxQualifier[] qs) throws Exception {
		return new CxClass(ns, name, sup, qs);
	}

	CxClass cls(String name, CxClass sup) throws Exception {
		return cls(name, sup, new CxQualifier[0]);
	}

	CxProperty key(CxClass cc, String name, CxType t) throws Exception {
		return cc.declareProperty(name, t, new CxQualifier[] { q(key) }, null);
	}

	CxProperty prop(CxClass cc, String name, CxType t) throws Exception {
		return cc.declareProperty(name, t, new CxQualifier[0], null);
	}

	static CxInstance inst(CxClass cc, CxProperty[] ps, Object[] vs) {
		Object[] values = cc.getDefaultValues();
		// ps and vs are parallel; ps.length decides how many are set, so a shorter vs throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ps.length; i++) ps[i].set(values, vs[i]);
		return new CxInstance(cc, values);
	}
}
