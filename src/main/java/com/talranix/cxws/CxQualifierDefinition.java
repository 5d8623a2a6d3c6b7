/*
 * Holds one qualifier declaration and reads qualifier values off qualifiable elements, falling
 * back to the declared default. A definition registers itself with its namespace when it is
 * constructed. Definitions made without a namespace, such as the implicit boolean ones, stand
 * alone. Scope checks decide, by the element's scope name, whether a qualifier may sit on that
 * element.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.AlreadyExistsException;

import java.util.Arrays;

/**
 * A qualifier declaration of one namespace. Qualifiers are matched to it by name, ignoring case.
 */
public class CxQualifierDefinition {
	/** A qualifier used on an element its definition's scope does not cover. */
	public static class InapplicableException extends Exception {
		public InapplicableException(CxQualifierDefinition qd, CxQualifiable q) {
			super("Qualifier " + qd.getName() + " can't be applied to a " + q.getScopeName()
				+ " (" + qd.getScope() + ")");
		}
	}

	/**
	 * The MOF scope of a definition. "any" covers everything; "class" covers associations and
	 * indications as well, which are classes too.
	 */
	public static class Scope {
		private String[] names;
		public Scope(String[] names) {
			// No scope names means the definition applies anywhere.
			this.names = names == null ? new String[] { "any" } : names;
		}
		public boolean hasScope(String scopeName) {
			for (int i = 0; i < names.length; i++) {
				String n = names[i];
				if (n.equalsIgnoreCase("any") || n.equalsIgnoreCase(scopeName)) return true;
				// Scope(class) also accepts "association" and "indication", so
				// hasScope("association") is true for it.
				if (n.equalsIgnoreCase("class")
					&& ("association".equalsIgnoreCase(scopeName) || "indication".equalsIgnoreCase(scopeName)))
					return true;
			}
			return false;
		}
		public boolean equals(Object o) {
			if (!(o instanceof Scope)) return false;
			String[] a = ((Scope) o).names;
			// Names are compared in order, so Scope(class, property) and Scope(property, class)
			// differ; hashCode uses only the count, which keeps it consistent with this
			// comparison.
			if (a.length != names.length) return false;
			for (int i = 0; i < a.length; i++)
				if (!a[i].equalsIgnoreCase(names[i])) return false;
			return true;
		}
		public int hashCode() { return names.length; }
		/** MOF form, e.g. "Scope(class, property)". */
		public String toString() {
			StringBuffer sb = new StringBuffer("Scope(");
			for (int i = 0; i < names.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(names[i]);
			}
			return sb.append(')').toString();
		}
	}

	private CxNamespace namespace;
	private String name;
	private CxType type;
	private Object defaultValue;
	private Scope scope;
	private int defaultFlavor;

	/**
	 * Declares a qualifier in ns. Declaring it again with an equal declaration keeps the first
	 * one registered (qualifiers already made with it stay valid); a different one is refused.
	 */
	public CxQualifierDefinition(CxNamespace ns, String name, CxType type, Object defaultValue,
			String[] scopes, int defaultFlavor) throws AlreadyExistsException {
		this.namespace = ns;
		this.name = name;
		this.type = type;
		// With no type, the default is stored as given.
		this.defaultValue = type == null ? defaultValue : type.convertValue(defaultValue);
		this.scope = new Scope(scopes);
		this.defaultFlavor = defaultFlavor;
		// Registration comes last because the namespace may call sameDeclaration on this object,
		// which needs every field set. On an equal redeclaration the constructor returns normally,
		// but the namespace keeps the earlier object.
		if (ns != null) ns.addQualifierDefinition(this);
	}

	/** An implicit definition for a name the namespace does not declare: boolean, false by default. */
	static CxQualifierDefinition implicit(String name) {
		try {
			// There is no namespace, so nothing is registered and the AlreadyExistsException can't
			// arise.
			return new CxQualifierDefinition(null, name, CxType.BOOLEAN, Boolean.FALSE, null, 0);
		} catch (AlreadyExistsException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public String getName() { return name; }
	public CxType getType() { return type; }
	public Object getDefaultValue() { return defaultValue; }
	public Scope getScope() { return scope; }
	public int getDefaultFlavor() { return defaultFlavor; }
	public CxNamespace getNamespace() { return namespace; }

	/** The same declaration: name (ignoring case), type, default value, scope and flavor. */
	public boolean sameDeclaration(CxQualifierDefinition d) {
		// Types are compared by identity, which works because CxType instances are interned.
		return name.equalsIgnoreCase(d.name) && type == d.type && defaultFlavor == d.defaultFlavor
			&& scope.equals(d.scope) && CxComparison.equal(type, defaultValue, d.defaultValue);
	}

	/** The qualifier of this name on q, or null. */
	public CxQualifier find(CxQualifiable q) {
		if (q == null) return null;
		// The element's own lookup is tried first; the name scan then catches qualifiers created
		// from another definition object of the same name, e.g. an implicit one.
		CxQualifier x = q.getQualifier(this);
		if (x != null) return x;
		CxQualifier[] qs = q.getQualifiers();
		for (int i = 0; i < qs.length; i++)
			if (qs[i].getName().equalsIgnoreCase(name)) return qs[i];
		return null;
	}

	/** The value of this qualifier on q, else the default value. */
	public Object get(CxQualifiable q) {
		CxQualifier x = find(q);
		return x == null ? defaultValue : x.getValue();
	}

	public boolean getBoolean(CxQualifiable q) {
		// Any non-Boolean value, and null, reads as false.
		return Boolean.TRUE.equals(get(q));
	}

	public boolean isPresent(CxQualifiable q) {
		return find(q) != null;
	}

	public String toString() {
		return "Qualifier " + name + " : " + type + " " + scope;
	}
}
