/*
 * Holds one qualifier value with its definition and flavor bits; the flavor decides whether the
 * qualifier is inherited and whether it may be overridden.
 */
package com.talranix.cxws;

/**
 * A qualifier value on a class, property, method or parameter.
 */
public class CxQualifier {
	private CxQualifierDefinition definition;
	private Object value;
	private int flavor;

	/** flavor 0 takes the definition's default flavor. */
	public CxQualifier(CxQualifierDefinition def, Object value, int flavor) {
		this.definition = def;
		this.value = value;
		// A flavor of 0 means none was given, so the definition's default flavor is used; any
		// nonzero value replaces the default whole.
		this.flavor = flavor == 0 ? def.getDefaultFlavor() : flavor;
	}

	public String getName() { return definition.getName(); }
	public Object getValue() { return value; }
	public CxQualifierDefinition getDefinition() { return definition; }
	public int getFlavor() { return flavor; }

	/** Passed on to subclasses and overriding elements unless Restricted. */
	public boolean allowInheritance() { return (flavor & CxFlavor.RESTRICTED) == 0; }
	/** May be overridden unless DisableOverride. */
	public boolean allowOverride() { return (flavor & CxFlavor.DISABLE_OVERRIDE) == 0; }

	/** Same qualifier with an equal value (arrays elementwise). */
	public boolean equivalent(CxQualifier q) {
		// Names are compared ignoring case and values by this qualifier's definition type, so a
		// qualifier made from an implicit definition can match a declared one of the same name.
		return q != null && getName().equalsIgnoreCase(q.getName())
			&& CxComparison.equal(definition.getType(), value, q.value);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(getName());
		// A qualifier with a null value prints as its bare name.
		if (value != null) {
			sb.append('(');
			Printer.print(value, sb);
			sb.append(')');
		}
		return sb.toString();
	}
}
