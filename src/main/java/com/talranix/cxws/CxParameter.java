/*
 * A method parameter whose direction comes from its In and Out qualifiers, resolved through its
 * method's domain class once CxMethod binds it.
 */
package com.talranix.cxws;

/**
 * A method parameter. The IN qualifier (true unless given) and OUT qualifier say its direction.
 */
public class CxParameter extends StdQualifiable {
	private String name;
	private CxType type;
	private CxMethod method;

	public CxParameter(String name, CxType type, CxQualifier[] q) {
		super(q == null ? new CxQualifier[0] : q, null);
		this.name = name;
		this.type = type;
	}

	void setMethod(CxMethod m) { method = m; }

	public String getName() { return name; }
	public CxType getType() { return type; }
	public String getScopeName() { return "parameter"; }

	public boolean isInParameter() {
		CxQualifierDefinition in = definition("In");
		// An absent In counts as in, so an out-only parameter needs In(false).
		return in.isPresent(this) ? in.getBoolean(this) : true;
	}

	public boolean isOutParameter() {
		// An absent Out gives the definition's default, which is false for an implicit definition.
		return definition("Out").getBoolean(this);
	}

	private CxQualifierDefinition definition(String qname) {
		// before the method is declared, the qualifiers are found by name (CxQualifierDefinition.find)
		return method != null ? method.getDomain().getQualifierDefinition(qname) : CxQualifierDefinition.implicit(qname);
	}

	public String toString() { return type + " " + name; }
}
