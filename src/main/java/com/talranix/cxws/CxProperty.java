/*
 * Describes a class property and reads and writes its value in an instance's value array by slot
 * index. Overriding properties form a chain through overridden. getOriginalProperty and
 * derivesFrom walk that chain, and Assignment.get uses it to match assignments across a class
 * hierarchy. Values are converted to the property's type on every set.
 */
package com.talranix.cxws;

/**
 * A property of a class: the slot getIndex() of its instances' value arrays. A property that
 * overrides another keeps that one's slot; getOriginalProperty() is the root of the chain.
 */
public class CxProperty extends StdQualifiable {
	/** A property with a value, as for creating or modifying an instance. */
	public static class Assignment {
		private CxProperty property;
		private Object value;

		public Assignment(CxProperty property, Object value) {
			this.property = property;
			this.value = value;
		}

		public CxProperty getProperty() { return property; }
		public Object getValue() { return value; }

		public String toString() {
			StringBuffer sb = new StringBuffer(property.getName()).append('=');
			Printer.print(value, sb);
			return sb.toString();
		}

		/** The assignment to p (or to a property p overrides or is overridden by); null if none. */
		public static Assignment get(CxProperty p, Assignment[] a) {
			for (int i = 0; i < a.length; i++)
				if (a[i].property.getOriginalProperty() == p.getOriginalProperty()) return a[i];
			return null;
		}

		/** The assignment to the property named name (ignoring case); null if none. */
		public static Assignment get(String name, Assignment[] a) {
			for (int i = 0; i < a.length; i++)
				if (a[i].property.getName().equalsIgnoreCase(name)) return a[i];
			return null;
		}
	}

	private CxClass domain;
	private String name;
	private CxType type;
	private Object defaultValue;
	private int index;
	private CxProperty overridden;

	CxProperty(CxClass domain, String name, CxType type, CxQualifier[] q, Object defaultValue,
			int index, CxProperty overridden) throws CxQualifierDefinition.InapplicableException {
		super(q, overridden);
		this.domain = domain;
		this.name = name;
		this.type = type;
		this.index = index;
		this.overridden = overridden;
		verifyQualifiers(q);
		// The default is converted after the qualifiers are checked; a value the type can't take,
		// e.g. "abc" for a uint8, makes convertValue throw.
		this.defaultValue = type.convertValue(defaultValue);
	}

	public String getName() { return name; }
	public CxType getType() { return type; }
	/** The class that declares this property. */
	public CxClass getDomain() { return domain; }
	public int getIndex() { return index; }
	public Object getDefaultValue() { return defaultValue; }

	public CxProperty getOriginalProperty() {
		CxProperty p = this;
		while (p.overridden != null) p = p.overridden;
		return p;
	}

	/** This property is p or overrides it, directly or not. */
	public boolean derivesFrom(CxProperty p) {
		// Walks from this property up the overridden chain, so the result is false for a property
		// that only overrides this one.
		for (CxProperty x = this; x != null; x = x.overridden)
			if (x == p) return true;
		return false;
	}

	public String getScopeName() {
		return type.isReferenceType() ? "reference" : "property";
	}

	public Object get(CxInstance inst) {
		return inst.getValue(index);
	}

	/** Stores v, converted to this property's type, in its slot of values. */
	public void set(Object[] values, Object v) {
		// Used to fill a value array before the instance exists; the array must have room for
		// index.
		values[index] = type.convertValue(v);
	}

	public void set(CxInstance inst, Object v) {
		inst.setValue(index, type.convertValue(v));
	}

	public String toString() {
		return domain.getName() + "." + name;
	}
}
