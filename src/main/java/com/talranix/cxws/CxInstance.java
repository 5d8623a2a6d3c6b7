/*
 * Holds one instance as its class plus a value array indexed by property slot. Instances are
 * looked up through getInstance, which uses a unique result, a PartialInstanceProvider or a deep
 * enumeration in that order. Creation, change and deletion go through the class's
 * LifecycleProvider. equals and hashCode work on key values, so instances can serve as map keys.
 * getReferences finds association instances that refer to this one.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.exceptions.ProviderSpecificException;
import com.talranix.cxws.exceptions.Unexpected;
import com.talranix.cxws.exceptions.WrongTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An instance: its class and one value per property slot (CxProperty.getIndex()). Two instances
 * are equal when they are of the same class and have equal key values (CaseInsensitive keys
 * compared ignoring case); instances of classes without keys compare all values.
 */
public class CxInstance {
	private CxClass cc;
	/**
	 * Shared with whoever built the instance, since the constructor keeps the array it is given.
	 */
	private Object[] values;

	/** Keeps the array it is given. */
	public CxInstance(CxClass cc, Object[] values) {
		this.cc = cc;
		this.values = values;
	}

	/** The class's default values overlaid with the assignments. */
	public CxInstance(CxClass cc, CxProperty.Assignment[] a) {
		this(cc, cc.makeInstanceValues(a));
	}

	/**
	 * The instance an object path names. A path of a class whose provider is a
	 * PartialInstanceProvider is answered by that provider's retrieveValues, without enumerating.
	 */
	public static CxInstance getInstance(CxCondition path) throws InstanceNotFoundException {
		return getInstance(path.getDomain(), path);
	}

	public static CxInstance getInstance(CxClass cc, CxCondition path) throws InstanceNotFoundException {
		// A unique result must be an instance of cc; a null cc accepts any instance.
		if (path.hasUniqueResult()) {
			Object u = path.getUniqueResult();
			if (u instanceof CxInstance && (cc == null || ((CxInstance) u).instanceOf(cc))) return (CxInstance) u;
			throw new InstanceNotFoundException(cc, path);
		}
		// Without a class there is neither a provider nor anything to enumerate.
		if (cc == null) throw new InstanceNotFoundException(cc, path);
		Provider p = cc.getProvider();
		if (p instanceof PartialInstanceProvider && cc.isObjectPath(path)) {
			// Defaults are filled and keys taken from the path before retrieveValues is called, so
			// the provider gets the keys already in place.
			Object[] values = cc.getDefaultValues();
			for (Iterator keys = cc.getKeyProperties(); keys.hasNext();) {
				CxProperty k = (CxProperty) keys.next();
				k.set(values, path.getRestriction(k));
			}
			try {
				((PartialInstanceProvider) p).retrieveValues(path, values);
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new ProviderSpecificException(e);
			}
			return new CxInstance(cc, values);
		}
		// The fallback enumerates the class and its subclasses and takes the first match.
		CxInstance inst = cc.getUniqueInstance(path, true);
		if (inst == null) throw new InstanceNotFoundException(cc, path);
		return inst;
	}

	public CxClass getCimClass() { return cc; }

	/**
	 * derivesFrom makes every instance an instance of TOP.
	 */
	public boolean instanceOf(CxClass c) { return cc.derivesFrom(c); }

	/** A copy of the values. */
	public Object[] getValues() { return (Object[]) values.clone(); }

	/**
	 * Raw slot access, without conversion or locking.
	 */
	Object getValue(int index) { return values[index]; }

	void setValue(int index, Object v) { values[index] = v; }

	public Object get(String propertyName) throws PropertyNotFoundException {
		return cc.getProperty(propertyName).get(this);
	}

	/** For properties that must be there; a missing one is an Unexpected. */
	public Object getExpected(String propertyName) {
		return cc.getExpectedProperty(propertyName).get(this);
	}

	public void set(String propertyName, Object v) throws PropertyNotFoundException {
		cc.getProperty(propertyName).set(this, v);
	}

	/** One assignment per property, in slot order. */
	public CxProperty.Assignment[] toAssignments() {
		CxProperty.Assignment[] a = new CxProperty.Assignment[cc.getPropertyCount()];
		for (int i = 0; i < a.length; i++)
			a[i] = new CxProperty.Assignment(cc.getProperty(i), values[i]);
		return a;
	}

	/** Modifies the instance through its class's LifecycleProvider. */
	public void setProperties(CxProperty.Assignment[] a) throws Exception {
		Provider p = cc.getProvider();
		if (!(p instanceof LifecycleProvider))
			throw new UnsupportedOperationException("Instances of " + cc.shortForm() + " can't be modified");
		((LifecycleProvider) p).setProperties(this, a);
	}

	/** Sets the values of this object only, each converted to its property's type. */
	public void setPropertiesOnly(CxProperty.Assignment[] a) throws WrongTypeException {
		// Values are converted before the lock is taken. A failing value ends the loop, and
		// earlier assignments stay set.
		for (int i = 0; i < a.length; i++) {
			CxProperty p = a[i].getProperty();
			Object v;
			try {
				v = p.getType().convertValue(a[i].getValue());
			} catch (RuntimeException e) {
				throw new WrongTypeException(p, a[i].getValue());
			}
			synchronized (this) {
				values[p.getIndex()] = v;
			}
		}
	}

	/** Deletes the instance through its class's LifecycleProvider. */
	public void destroy() throws InstanceNotFoundException {
		Provider p = cc.getProvider();
		if (!(p instanceof LifecycleProvider))
			throw new UnsupportedOperationException("Instances of " + cc.shortForm() + " can't be deleted");
		try {
			((LifecycleProvider) p).deleteInstance(getObjectPath());
		} catch (InstanceNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ProviderSpecificException(e);
		}
	}

	/** The values are complete from the start, so there is nothing to fetch. */
	public void force() {
	}

	/**
	 * The condition naming this instance: its class and the values of its keys (for a class
	 * without keys, this very instance).
	 */
	public CxCondition getObjectPath() {
		// Starts from ALWAYS and ands one equality per key.
		CxCondition cond = CxCondition.ALWAYS;
		boolean keys = false;
		for (Iterator i = cc.getKeyProperties(); i.hasNext();) {
			CxProperty k = (CxProperty) i.next();
			cond = CxCondition.and(cond, CxCondition.equals(k, k.get(this)));
			keys = true;
		}
		// A keyless class falls back to naming this very instance, which getInstance's
		// unique-result shortcut then returns.
		if (!keys) cond = new CxCondition.Equals(this);
		return CxCondition.domain(cc, cond);
	}

	/** ns:Class.Key="v",K2=3, the form CxType.convertValue reads for references. */
	public String getObjectPathString() {
		// Example: namespace root, class C, keys Name "a" and Id 3 give root:C.Name="a",Id=3. A
		// keyless class gives only root:C.
		StringBuffer sb = new StringBuffer();
		if (cc.getNamespace() != null) sb.append(cc.getNamespace().getName()).append(':');
		sb.append(cc.getName());
		boolean first = true;
		for (Iterator i = cc.getKeyProperties(); i.hasNext();) {
			CxProperty k = (CxProperty) i.next();
			sb.append(first ? '.' : ',');
			first = false;
			sb.append(k.getName()).append('=');
			Object v = k.get(this);
			// Reference keys are printed as their own object path strings.
			if (v instanceof CxInstance) v = ((CxInstance) v).getObjectPathString();
			Printer.print(v instanceof Character ? v.toString() : v, sb);
		}
		return sb.toString();
	}

	public String shortForm() {
		return getObjectPathString();
	}

	/** MOF-like text. */
	public String toString() {
		StringBuffer sb = new StringBuffer("instance of ").append(cc.getName()).append(" {");
		// Bounded by both lengths. Null values are left out, and references are printed as paths.
		for (int i = 0; i < values.length && i < cc.getPropertyCount(); i++) {
			if (values[i] == null) continue;
			sb.append(' ').append(cc.getProperty(i).getName()).append(" = ");
			Printer.print(values[i] instanceof CxInstance ? ((CxInstance) values[i]).getObjectPathString() : values[i], sb);
			sb.append(';');
		}
		return sb.append(" }").toString();
	}

	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof CxInstance)) return false;
		CxInstance x = (CxInstance) o;
		// Class identity is required, so an instance of a subclass with the same keys is unequal.
		if (x.cc != cc) return false;
		CxProperty[] keys = comparedProperties();
		CxQualifierDefinition ci = cc.getQualifierDefinition("CaseInsensitive");
		for (int i = 0; i < keys.length; i++) {
			CxProperty k = keys[i];
			boolean same = ci.getBoolean(k)
				? CxComparison.equalIgnoreCase(k.getType(), k.get(this), k.get(x))
				: CxComparison.equal(k.getType(), k.get(this), k.get(x));
			if (!same) return false;
		}
		return true;
	}

	public int hashCode() {
		// The class name and CaseInsensitive strings are lower-cased, and arrays use deepHashCode,
		// so instances that equals treats as equal by case or by array content hash alike.
		int h = cc.getName().toLowerCase().hashCode();
		CxProperty[] keys = comparedProperties();
		CxQualifierDefinition ci = cc.getQualifierDefinition("CaseInsensitive");
		for (int i = 0; i < keys.length; i++) {
			Object v = keys[i].get(this);
			if (v instanceof String && ci.getBoolean(keys[i])) v = ((String) v).toLowerCase();
			h = 31 * h + (v instanceof Object[] ? Arrays.deepHashCode((Object[]) v) : v == null ? 0 : v.hashCode());
		}
		return h;
	}

	private CxProperty[] comparedProperties() {
		List l = new ArrayList();
		for (Iterator i = cc.getKeyProperties(); i.hasNext();) l.add(i.next());
		// With no keys, every property is compared.
		if (l.isEmpty())
			for (Iterator i = cc.getProperties(); i.hasNext();) l.add(i.next());
		return (CxProperty[]) l.toArray(new CxProperty[l.size()]);
	}

	/**
	 * Reports to r the association instances that refer to this instance: those of assocClass
	 * (with its subclasses when deep), or else of every association class that can refer to this
	 * one, whose reference property role (or any reference property, when role is null) is this
	 * instance. resultRole only prunes association classes without such a reference; r does the
	 * rest (an AssociatorReceiver passes on the far ends).
	 */
	public void getReferences(String role, CxClass assocClass, String resultRole, CxClass resultClass,
			boolean deep, InstanceReceiver r) {
		List assocs = new ArrayList();
		if (assocClass != null) assocs.add(assocClass);
		else {
			for (Iterator i = cc.getReferenceClasses(role, null); i.hasNext();) assocs.add(i.next());
			// Classes with an ancestor already in the list are dropped, because a deep enumeration
			// of the ancestor reaches them. Example: [A, B extends A] becomes [A].
			if (deep) {
				// the subclasses come with their superclass
				for (Iterator i = assocs.iterator(); i.hasNext();) {
					CxClass a = (CxClass) i.next();
					for (CxClass s = a.getSuperclass(); s != null; s = s.getSuperclass())
						if (assocs.contains(s)) { i.remove(); break; }
				}
			}
		}
		for (Iterator i = assocs.iterator(); i.hasNext() && r.stillInterested();) {
			CxClass a = (CxClass) i.next();
			if (resultRole != null) {
				CxProperty rp = a.getPropertyOrNull(resultRole);
				// An association class without a reference property named resultRole is skipped.
				if (rp == null || !rp.getType().isReferenceType()) continue;
			}
			CxProperty[] refs = a.getReferencePropertiesTo(cc, role);
			CxCondition cond = CxCondition.NEVER;
			// ORs one equality per matching reference property. With none left, the condition
			// stays NEVER and the class is skipped.
			for (int j = 0; j < refs.length; j++)
				cond = CxCondition.or(cond, CxCondition.equals(refs[j], this));
			if (cond == CxCondition.NEVER) continue;
			cond = CxCondition.domain(a, cond);
			// The receiver is constrained to cond before the query, and r decides about what comes
			// out of it.
			InstanceReceiver rr = InstanceReceiver.constrained(cond, r);
			if (deep) a.getAllInstances(cond, rr);
			else a.getDirectInstances(cond, rr);
		}
	}

	/** The same, with resultRole and resultClass taken from r's AssociatorReceiver, if any. */
	public void getReferences(String role, CxClass assocClass, boolean deep, InstanceReceiver r) {
		// Without an AssociatorReceiver, resultRole and resultClass are null, so no association
		// class is pruned by role.
		AssociatorReceiver ar = r.getAssociatorReceiver();
		getReferences(role, assocClass, ar == null ? null : ar.getResultRole(),
			ar == null ? null : ar.getResultClass(), deep, r);
	}
}
