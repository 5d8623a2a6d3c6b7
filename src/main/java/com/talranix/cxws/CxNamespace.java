/*
 * Keeps a process-wide registry of CIM namespaces and, for each namespace, its classes and
 * declared qualifier definitions. Each map is keyed by a lower-cased name and guarded by
 * synchronizing on the map itself. The iterating getters return copies, so callers iterate without
 * holding the lock. Classes and qualifier definitions are added by other classes of the package
 * through addClass and addQualifierDefinition, while getQualifierDefinition answers for any name,
 * declared or not.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.Unexpected;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CIM namespace: its classes and qualifier definitions. Namespace, class and qualifier names
 * are matched without regard to case; namespace names also without regard to '\' for '/' and a
 * leading '/'.
 */
public class CxNamespace {
	public static final String INTEROP = "interop";

	/**
	 * Keyed by key(name) and kept in insertion order, so getNamespaces lists namespaces in
	 * creation order.
	 */
	private static final Map namespaces = new LinkedHashMap();

	private String name;
	private final Map classes = new LinkedHashMap();
	private final Map qualifierDefinitions = new LinkedHashMap();
	/**
	 * Caches the implicit definitions of undeclared names, so repeated lookups of one name give
	 * the same object; it is guarded by the qualifierDefinitions lock.
	 */
	private final Map implicitDefinitions = new HashMap();

	private CxNamespace(String name) {
		this.name = name;
	}

	/** root\cimv2, /root/cimv2 and root/cimv2 all give root/cimv2. */
	public static String normalize(String name) {
		// Only leading slashes are dropped and case is kept; a trailing slash stays.
		String n = name.replace('\\', '/');
		while (n.startsWith("/")) n = n.substring(1);
		return n;
	}

	private static String key(String name) {
		// Both "Root\CIMV2" and "/root/cimv2" give the key "root/cimv2".
		return normalize(name).toLowerCase();
	}

	public static CxNamespace getExistingNamespaceOrNull(String name) {
		if (name == null) return null;
		synchronized (namespaces) {
			return (CxNamespace) namespaces.get(key(name));
		}
	}

	public static CxNamespace getExistingNamespace(String name) throws NamespaceNotFoundException {
		CxNamespace ns = getExistingNamespaceOrNull(name);
		if (ns == null) throw new NamespaceNotFoundException(name);
		return ns;
	}

	public static CxNamespace getOrCreateNamespace(String name) {
		synchronized (namespaces) {
			// Lookup and insertion happen under one lock, so concurrent callers get the same
			// instance; the stored name keeps the case of the first request.
			CxNamespace ns = (CxNamespace) namespaces.get(key(name));
			if (ns == null) {
				ns = new CxNamespace(normalize(name));
				namespaces.put(key(name), ns);
			}
			return ns;
		}
	}

	/** The namespace "interop", made when first asked for. */
	public static CxNamespace getInteropNamespace() {
		return getOrCreateNamespace(INTEROP);
	}

	/** A snapshot of all namespaces. */
	public static Iterator getNamespaces() {
		synchronized (namespaces) {
			return new ArrayList(namespaces.values()).iterator();
		}
	}

	public String getName() { return name; }
	public String toString() { return name; }

	public CxClass getClassOrNull(String className) {
		if (className == null) return null;
		synchronized (classes) {
			return (CxClass) classes.get(className.toLowerCase());
		}
	}

	public CxClass getClass(String className) throws CimClassNotFoundException {
		CxClass cc = getClassOrNull(className);
		if (cc == null) throw new CimClassNotFoundException(this, className);
		return cc;
	}

	/** For classes that must be there; a missing one is an Unexpected. */
	public CxClass getExpectedClass(String className) {
		try {
			return getClass(className);
		} catch (CimClassNotFoundException e) {
			throw new Unexpected(e);
		}
	}

	/** A snapshot of the classes, in the order they were defined. */
	public Iterator getClasses() {
		synchronized (classes) {
			return new ArrayList(classes.values()).iterator();
		}
	}

	/** The classes without a superclass. */
	public Iterator getTopClasses() {
		ArrayList l = new ArrayList();
		for (Iterator i = getClasses(); i.hasNext();) {
			CxClass cc = (CxClass) i.next();
			if (cc.getSuperclass() == null) l.add(cc);
		}
		return l.iterator();
	}

	void addClass(CxClass cc) throws AlreadyExistsException {
		synchronized (classes) {
			// Duplicates are refused ignoring case: Foo and FOO can't both exist.
			String k = cc.getName().toLowerCase();
			if (classes.containsKey(k))
				throw new AlreadyExistsException("Class " + cc.getName() + " already exists in namespace " + name);
			classes.put(k, cc);
		}
	}

	void removeClass(CxClass cc) {
		synchronized (classes) {
			String k = cc.getName().toLowerCase();
			// The entry is removed only if it still maps to this very object, so removing a stale
			// class doesn't drop a newer one of the same name.
			if (classes.get(k) == cc) classes.remove(k);
		}
	}

	/**
	 * Never null: a name that is not declared gives an implicit definition (boolean, default
	 * false), so that absent qualifiers read as false.
	 */
	public CxQualifierDefinition getQualifierDefinition(String qualifierName) {
		String k = qualifierName.toLowerCase();
		synchronized (qualifierDefinitions) {
			// A declared definition wins over an implicit one, even if the implicit one was cached
			// before the declaration.
			CxQualifierDefinition d = (CxQualifierDefinition) qualifierDefinitions.get(k);
			if (d == null) {
				d = (CxQualifierDefinition) implicitDefinitions.get(k);
				if (d == null) {
					d = CxQualifierDefinition.implicit(qualifierName);
					// Implicit definitions are made with no namespace, so they never enter
					// qualifierDefinitions or the list that getQualifierDefinitions returns.
					implicitDefinitions.put(k, d);
				}
			}
			return d;
		}
	}

	/** The declared definitions, in declaration order. */
	public Iterator getQualifierDefinitions() {
		synchronized (qualifierDefinitions) {
			return new ArrayList(qualifierDefinitions.values()).iterator();
		}
	}

	void addQualifierDefinition(CxQualifierDefinition d) throws AlreadyExistsException {
		String k = d.getName().toLowerCase();
		synchronized (qualifierDefinitions) {
			CxQualifierDefinition old = (CxQualifierDefinition) qualifierDefinitions.get(k);
			if (old != null) {
				// An equal redeclaration leaves the first object registered; d itself is not
				// stored.
				if (old.sameDeclaration(d)) return;
				throw new AlreadyExistsException("Qualifier " + d.getName() + " is already declared differently in namespace " + name);
			}
			qualifierDefinitions.put(k, d);
		}
	}
}
