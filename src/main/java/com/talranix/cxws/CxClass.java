/*
 * Holds a CIM class: its property and method lists, its subclass tree, the reference properties
 * aimed at it and the provider that yields its instances. The public constructor copies the
 * superclass's properties and methods, registers the class in its namespace and then in the
 * superclass's subclass list. declareProperty and declareMethod then append or override entries.
 * Instance queries flatten the class and its subclasses and ask each provider with a condition
 * narrowed to that one class. Creation goes through a LifecycleProvider and then up the superclass
 * chain of creation hooks.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.MethodNotFoundException;
import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.exceptions.ProviderInitializationException;
import com.talranix.cxws.exceptions.ProviderSpecificException;
import com.talranix.cxws.exceptions.Unexpected;
import com.talranix.cxws.exceptions.UnknownPartialFailureException;
import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A CIM class. Its properties occupy slots 0..getPropertyCount()-1 of its instances' value
 * arrays: a subclass keeps its superclass's slots (an overriding property takes the slot of the
 * property it overrides) and appends its own. Instances come from the provider bound to the class.
 */
public class CxClass extends StdQualifiable {
	private static TalraNixLogger logger = TalraNixLogger.getLogger(CxClass.class.getName());

	/**
	 * A link in the chain of hooks told about instances created through createInstance. Each hook
	 * passes the instance on to its next hook itself.
	 */
	public interface CreationHook {
		public void noticeCreation(CxInstance inst);
		public CreationHook getNextHook();
		public void setNextHook(CreationHook h);
	}

	/** Any class: every class derives from TOP, and TOP meets any class as that class. */
	public static final CxClass TOP = new CxClass("TOP");
	/** The meet of disjoint classes: no class at all. */
	public static final CxClass BOTTOM = null;

	/**
	 * Read only by the public constructor, so changing it leaves classes that were already built
	 * as they are.
	 */
	private static boolean whereQualifiers = false;

	/**
	 * True only for classes from makeErsatzClass. Reference properties declared on an ersatz class
	 * are never added to the referenced class's directReferences.
	 */
	private boolean ersatz = false;

	private String name;
	private String mofWhere;
	private CxNamespace namespace;
	private CxClass superclass;
	private Provider provider;
	/**
	 * Only the head of a chain. createInstance calls this one hook per class, and that hook passes
	 * the instance on.
	 */
	private CreationHook creationHook;
	private CxType referenceType;
	/**
	 * Guarded by the list's own monitor rather than by the class. Both the constructor and destroy
	 * lock it when they edit it.
	 */
	private final List subclasses = new ArrayList();
	/**
	 * Filled by other classes' declareProperty under this list's monitor, so entries belong to the
	 * declaring classes.
	 */
	private final List directReferences = new ArrayList();
	/**
	 * Index equals slot. propertyMap maps lower-cased names to the same objects, which is why name
	 * lookups ignore case.
	 */
	private final List properties = new ArrayList();
	private final Map propertyMap = new HashMap();
	/**
	 * Kept like properties: methodMap is keyed by lower-cased names, and an overriding method
	 * takes its predecessor's place in the list.
	 */
	private final List methods = new ArrayList();
	private final Map methodMap = new HashMap();

	/** Classes built from now on get a string qualifier MofWhere holding getMofWhere(). */
	public static void addWhereQualifiers(boolean b) {
		whereQualifiers = b;
	}

	/**
	 * Passes empty qualifiers and no superclass to StdQualifiable, and never calls ns.addClass.
	 */
	private CxClass(String name) {
		super(new CxQualifier[0], null);
		this.name = name;
	}

	/**
	 * The superclass stays null, so an ersatz class starts with no properties or methods.
	 */
	private CxClass(CxNamespace ns, String name) {
		this(name);
		this.namespace = ns;
		this.ersatz = true;
	}

	/**
	 * A class of ns that is not registered there (nor found by name): it types values that are
	 * no instances of a schema class, such as the rows of a query.
	 */
	public static CxClass makeErsatzClass(CxNamespace ns, String name) {
		return new CxClass(ns, name);
	}

	public CxClass(CxNamespace ns, String name, CxClass superclass, CxQualifier[] q)
			throws AlreadyExistsException, CxQualifierDefinition.InapplicableException {
		this(ns, name, superclass, q, null);
	}

	/** Defines the class in ns; mofWhere is "file:line" of its MOF definition, or null. */
	public CxClass(CxNamespace ns, String name, CxClass superclass, CxQualifier[] q, String mofWhere)
			throws AlreadyExistsException, CxQualifierDefinition.InapplicableException {
		// A null q becomes an empty array, both for StdQualifiable and for verifyQualifiers.
		super(q == null ? new CxQualifier[0] : q, superclass);
		this.namespace = ns;
		this.name = name;
		this.superclass = superclass;
		this.mofWhere = mofWhere;
		verifyQualifiers(q == null ? new CxQualifier[0] : q);
		// Copying under the superclass's lock keeps a concurrent declareProperty or declareMethod
		// on it from interleaving. The copy is a snapshot: members the superclass declares later
		// don't reach this class.
		if (superclass != null) {
			synchronized (superclass) {
				properties.addAll(superclass.properties);
				propertyMap.putAll(superclass.propertyMap);
				methods.addAll(superclass.methods);
				methodMap.putAll(superclass.methodMap);
			}
		}
		if (whereQualifiers && mofWhere != null) {
			CxQualifierDefinition d = ns.getQualifierDefinition("MofWhere");
			// When the definition found has no namespace, a restricted string definition
			// applicable to classes is made in ns before the qualifier is attached.
			if (d.getNamespace() == null)
				d = new CxQualifierDefinition(ns, "MofWhere", CxType.STRING, null, new String[] { "class" }, CxFlavor.RESTRICTED);
			addQualifier(new CxQualifier(d, mofWhere, CxFlavor.RESTRICTED));
		}
		ns.addClass(this);
		// Done after ns.addClass. If that throws, the superclass's subclass list stays unchanged.
		if (superclass != null) {
			synchronized (superclass.subclasses) {
				superclass.subclasses.add(this);
			}
		}
	}

	public String getName() { return name; }
	public String getMofWhere() { return mofWhere; }
	public CxNamespace getNamespace() { return namespace; }
	public CxClass getSuperclass() { return superclass; }

	/** "namespace:Class", for logs. */
	public String shortForm() {
		return namespace == null ? name : namespace.getName() + ":" + name;
	}

	public String toString() { return name; }

	public String getScopeName() {
		// Checked before Indication, so a class carrying both qualifiers reports "association". A
		// class without a namespace, such as TOP, gives "class".
		if (isAssociation()) return "association";
		if (namespace != null && namespace.getQualifierDefinition("Indication").getBoolean(this)) return "indication";
		return "class";
	}

	public boolean isAssociation() {
		return namespace != null && namespace.getQualifierDefinition("Association").getBoolean(this);
	}

	public CxQualifierDefinition getQualifierDefinition(String qualifierName) {
		return namespace.getQualifierDefinition(qualifierName);
	}

	/** Reflexive; every class derives from TOP. */
	public boolean derivesFrom(CxClass c) {
		// TOP is tested first because it is in no class's superclass chain. The walk starts at
		// this, so c == this gives true at once.
		if (c == TOP) return true;
		for (CxClass x = this; x != null; x = x.superclass)
			if (x == c) return true;
		return false;
	}

	/**
	 * The narrower of two related classes; BOTTOM (null) for unrelated ones. TOP and null (an
	 * unknown domain, as of CxCondition.Equals) leave this class as it is.
	 */
	public CxClass meet(CxClass c) {
		// Example: with A extends B, A.meet(B) and B.meet(A) both give A. Two classes where
		// neither derives from the other give BOTTOM.
		if (c == null || c == TOP) return this;
		if (this == TOP) return c;
		if (this.derivesFrom(c)) return this;
		if (c.derivesFrom(this)) return c;
		return BOTTOM;
	}

	/** The type of references to this class (interned). */
	public synchronized CxType getReferenceType() {
		// Built once under this object's lock, so every caller gets the same CxType.
		if (referenceType == null) referenceType = CxType.makeReferenceType(this);
		return referenceType;
	}

	public Iterator getDirectSubclasses() {
		synchronized (subclasses) {
			// The copy is taken under the lock, so callers iterate without holding it and never
			// see a concurrent add or remove.
			return new ArrayList(subclasses).iterator();
		}
	}

	/** All descendants, each before its own subclasses. */
	public Iterator getAllSubclasses() {
		List l = new ArrayList();
		addSubclasses(l);
		return l.iterator();
	}

	/**
	 * Depth-first preorder. Example: A with direct subclasses B (having C) and D adds B, C, D.
	 */
	private void addSubclasses(List l) {
		for (Iterator i = getDirectSubclasses(); i.hasNext();) {
			CxClass c = (CxClass) i.next();
			l.add(c);
			c.addSubclasses(l);
		}
	}

	/** The reference properties (of any class) whose reference class is this one. */
	public Iterator getDirectReferences() {
		synchronized (directReferences) {
			return new ArrayList(directReferences).iterator();
		}
	}

	/**
	 * The association classes with a reference property that can refer to instances of this class,
	 * named role if role is given, restricted to assocClass and its subclasses if that is given.
	 */
	public Iterator getReferenceClasses(String role, CxClass assocClass) {
		List l = new ArrayList();
		// Every class of the namespace is scanned on each call.
		for (Iterator i = namespace.getClasses(); i.hasNext();) {
			CxClass c = (CxClass) i.next();
			// derivesFrom is reflexive, so assocClass itself qualifies.
			if (!c.isAssociation() || (assocClass != null && !c.derivesFrom(assocClass))) continue;
			if (c.getReferencePropertiesTo(this, role).length > 0) l.add(c);
		}
		return l.iterator();
	}

	/** This class's reference properties that can refer to an instance of target, named role unless role is null. */
	CxProperty[] getReferencePropertiesTo(CxClass target, String role) {
		List l = new ArrayList();
		for (Iterator i = getProperties(); i.hasNext();) {
			CxProperty p = (CxProperty) i.next();
			// The role name matches ignoring case. meet is not BOTTOM when either class derives
			// from the other. So a reference declared to a superclass of target counts, and so
			// does one declared to a subclass, since target's instances may be of that subclass.
			if (p.getType().isReferenceType()
				&& (role == null || role.equalsIgnoreCase(p.getName()))
				&& target.meet(p.getType().getReferenceClass()) != BOTTOM)
				l.add(p);
		}
		return (CxProperty[]) l.toArray(new CxProperty[l.size()]);
	}

	// ---- properties

	public synchronized int getPropertyCount() { return properties.size(); }

	public synchronized CxProperty getProperty(int index) { return (CxProperty) properties.get(index); }

	public synchronized CxProperty getPropertyOrNull(String propertyName) {
		// Lower-casing matches the map's key form. A null name gives null rather than an
		// exception.
		return propertyName == null ? null : (CxProperty) propertyMap.get(propertyName.toLowerCase());
	}

	public CxProperty getProperty(String propertyName) throws PropertyNotFoundException {
		CxProperty p = getPropertyOrNull(propertyName);
		if (p == null) throw new PropertyNotFoundException(this, propertyName);
		return p;
	}

	/** For properties that must be there; a missing one is an Unexpected. */
	public CxProperty getExpectedProperty(String propertyName) {
		try {
			return getProperty(propertyName);
		} catch (PropertyNotFoundException e) {
			throw new Unexpected(e);
		}
	}

	/** All properties, inherited ones included, in slot order. */
	public synchronized Iterator getProperties() {
		return new ArrayList(properties).iterator();
	}

	/** The Key properties, in slot order. */
	public Iterator getKeyProperties() {
		// A class without a namespace, such as TOP, has no key properties.
		List l = new ArrayList();
		if (namespace != null) {
			CxQualifierDefinition key = namespace.getQualifierDefinition("Key");
			for (Iterator i = getProperties(); i.hasNext();) {
				CxProperty p = (CxProperty) i.next();
				if (key.getBoolean(p)) l.add(p);
			}
		}
		return l.iterator();
	}

	public int getKeyPropertyCount() {
		int n = 0;
		// Counts by walking the iterator; i.next() runs in the update clause.
		for (Iterator i = getKeyProperties(); i.hasNext(); i.next()) n++;
		return n;
	}

	/** cond fixes the value of every key property (a class without keys has no object paths). */
	public boolean isObjectPath(CxCondition cond) {
		Iterator keys = getKeyProperties();
		// Without this test an empty key list would make every cond an object path.
		if (!keys.hasNext()) return false;
		while (keys.hasNext())
			if (!cond.hasRestriction((CxProperty) keys.next())) return false;
		return true;
	}

	/** This class has p, as it is or overridden. */
	public boolean exposes(CxProperty p) {
		int i = p.getIndex();
		// The index test comes first, so getProperty is not called for a slot beyond this class's
		// count. Example: p in slot 5 of a subclass, this class has 4 slots, so the result is
		// false. Comparing original properties lets an override count as the property it replaces.
		return i < getPropertyCount() && getProperty(i).getOriginalProperty() == p.getOriginalProperty();
	}

	/**
	 * Declares a property. An inherited property of the same name, or the one an Override
	 * qualifier names, is overridden: the new property takes its slot.
	 */
	public CxProperty declareProperty(String propertyName, CxType type, CxQualifier[] q, Object defaultValue)
			throws AlreadyExistsException, CxQualifierDefinition.InapplicableException, PropertyNotFoundException {
		if (q == null) q = new CxQualifier[0];
		synchronized (this) {
			CxProperty existing = getPropertyOrNull(propertyName);
			// The same name declared in this class is a duplicate. The same name inherited from a
			// superclass is overridden instead.
			if (existing != null && existing.getDomain() == this)
				throw new AlreadyExistsException("Property " + propertyName + " already exists in class " + name);
			CxProperty overridden = existing;
			// A string Override qualifier sends the override to the named property, which must be
			// an inherited one. When there are several, the last wins.
			for (int i = 0; i < q.length; i++) {
				if (q[i].getName().equalsIgnoreCase("Override") && q[i].getValue() instanceof String) {
					overridden = getPropertyOrNull((String) q[i].getValue());
					if (overridden == null || overridden.getDomain() == this)
						throw new PropertyNotFoundException(this, (String) q[i].getValue());
				}
			}
			// Example: with 3 inherited slots, a new name gets slot 3, and an override of the
			// property in slot 1 reuses slot 1.
			int index = overridden == null ? properties.size() : overridden.getIndex();
			// An override without its own default keeps the overridden property's default.
			if (defaultValue == null && overridden != null) defaultValue = overridden.getDefaultValue();
			CxProperty p = new CxProperty(this, propertyName, type, q, defaultValue, index, overridden);
			if (overridden == null) properties.add(p);
			else {
				properties.set(index, p);
				// Removing the old name hides it when the override has a different name. With the
				// same name, the put below simply replaces the entry.
				propertyMap.remove(overridden.getName().toLowerCase());
			}
			propertyMap.put(propertyName.toLowerCase(), p);
			// The referenced class's list is locked by its own monitor while this class's lock is
			// held.
			if (type.isReferenceType() && !ersatz) {
				List refs = type.getReferenceClass().directReferences;
				synchronized (refs) {
					refs.add(p);
				}
			}
			return p;
		}
	}

	/** A fresh array of the default values, one per slot. */
	public Object[] getDefaultValues() {
		synchronized (this) {
			// Built under the lock, so the array length matches the slot count at the time of the
			// call.
			Object[] values = new Object[properties.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = ((CxProperty) properties.get(i)).getDefaultValue();
			return values;
		}
	}

	/** Default values overlaid with the assigned ones. */
	public Object[] makeInstanceValues(CxProperty.Assignment[] a) {
		Object[] values = getDefaultValues();
		// Assignments are applied in order, so a later one to the same property overwrites an
		// earlier one.
		if (a != null)
			for (int i = 0; i < a.length; i++)
				a[i].getProperty().set(values, a[i].getValue());
		return values;
	}

	// ---- methods

	public synchronized int getMethodCount() { return methods.size(); }

	/** All methods, inherited ones included. */
	public synchronized Iterator getMethods() {
		return new ArrayList(methods).iterator();
	}

	private synchronized CxMethod getMethodOrNull(String methodName) {
		return methodName == null ? null : (CxMethod) methodMap.get(methodName.toLowerCase());
	}

	public CxMethod getMethod(String methodName) throws MethodNotFoundException {
		CxMethod m = getMethodOrNull(methodName);
		if (m == null) throw new MethodNotFoundException(this, methodName);
		return m;
	}

	/** Declares a method; an inherited method of the same name is overridden. */
	public CxMethod declareMethod(String methodName, CxType returnType, CxQualifier[] q, CxParameter[] params)
			throws AlreadyExistsException, CxQualifierDefinition.InapplicableException {
		synchronized (this) {
			// Matched by name ignoring case. Unlike declareProperty, an Override qualifier is not
			// looked at.
			CxMethod existing = getMethodOrNull(methodName);
			if (existing != null && existing.getDomain() == this)
				throw new AlreadyExistsException("Method " + methodName + " already exists in class " + name);
			CxMethod m = new CxMethod(this, methodName, returnType, q == null ? new CxQualifier[0] : q,
				params == null ? new CxParameter[0] : params, existing);
			if (existing == null) methods.add(m);
			else methods.set(methods.indexOf(existing), m);
			methodMap.put(methodName.toLowerCase(), m);
			return m;
		}
	}

	// ---- providers

	/** The provider bound to this class itself; null if none. */
	public synchronized Provider getProvider() { return provider; }

	public synchronized void setProvider(Provider p) {
		if (logger.isEnabledFor(TalraNixPriority.TRACE2))
			logger.trace2("Provider of " + shortForm() + " is " + (p == null ? "none" : p.getClass().getName()));
		provider = p;
	}

	public void setProvider(Class providerClass, String[] initArgs) throws ProviderInitializationException {
		setProvider(makeProviderInstance(providerClass, initArgs));
	}

	public Provider makeProviderInstance(String javaClassName, String[] initArgs) throws ProviderInitializationException {
		Class c;
		try {
			// Class.forName uses CxClass's class loader. A LinkageError also covers a failing
			// static initializer.
			c = Class.forName(javaClassName);
		} catch (ClassNotFoundException e) {
			throw new ProviderInitializationException("No provider class " + javaClassName, e);
		} catch (LinkageError e) {
			throw new ProviderInitializationException("Can't load provider class " + javaClassName, e);
		}
		return makeProviderInstance(c, initArgs);
	}

	/**
	 * Makes a provider for this class, trying in turn a constructor (CxClass, String[]) when
	 * initArgs are given, (CxClass), (), and for an abstract class its static forClass(CxClass).
	 */
	public Provider makeProviderInstance(Class c, String[] initArgs) throws ProviderInitializationException {
		// Checked first, so no constructor or forClass runs for a class that is not a Provider.
		if (!Provider.class.isAssignableFrom(c))
			throw new ProviderInitializationException(c.getName() + " is not a Provider");
		try {
			Object p = null;
			if (Modifier.isAbstract(c.getModifiers())) {
				// getMethod finds only public methods, and invoking with a null target needs a
				// static one. Anything else ends in the generic catch below.
				Method m = c.getMethod("forClass", new Class[] { CxClass.class });
				p = m.invoke(null, new Object[] { this });
			}
			else {
				Constructor k;
				// The (CxClass, String[]) constructor is skipped when initArgs is null, even if it
				// exists. Only public constructors are found.
				if (initArgs != null && (k = constructor(c, new Class[] { CxClass.class, String[].class })) != null)
					p = k.newInstance(new Object[] { this, initArgs });
				else if ((k = constructor(c, new Class[] { CxClass.class })) != null)
					p = k.newInstance(new Object[] { this });
				else if ((k = constructor(c, new Class[0])) != null)
					p = k.newInstance(new Object[0]);
				else
					throw new ProviderInitializationException(c.getName() + " has no usable constructor");
			}
			// Catches a forClass that returns null or an object that is not a Provider.
			if (!(p instanceof Provider))
				throw new ProviderInitializationException(c.getName() + " gave no provider for " + shortForm());
			return (Provider) p;
		} catch (InvocationTargetException e) {
			// The target's own exception is unwrapped, so the message and cause name the
			// provider's failure.
			throw new ProviderInitializationException("Provider " + c.getName() + " failed for " + shortForm()
				+ ": " + e.getCause(), e.getCause());
		} catch (ProviderInitializationException e) {
			// Rethrown as it is, so the catch below doesn't wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new ProviderInitializationException("Can't make provider " + c.getName() + " for " + shortForm()
				+ ": " + e, e);
		}
	}

	private static Constructor constructor(Class c, Class[] args) {
		try {
			return c.getConstructor(args);
		} catch (NoSuchMethodException e) {
			// Null lets makeProviderInstance fall through to the next signature.
			return null;
		}
	}

	// ---- instances

	/**
	 * Reports to r the instances of this class and of all its subclasses: every class in turn
	 * (this one first) whose provider is set and that cond can be satisfied by is asked for its
	 * direct instances; it stops once r is no longer interested. r does the filtering; cond only
	 * prunes. A cond with a unique result (an instance) just tests that instance. A provider's
	 * failure goes to r.partialFailure(pfe, class), which rethrows by default.
	 */
	public void getAllInstances(CxCondition cond, InstanceReceiver r) {
		// A unique result is tested directly and no provider is called. An instance whose class
		// does not derive from this one reports nothing.
		if (cond.hasUniqueResult()) {
			Object u = cond.getUniqueResult();
			if (u instanceof CxInstance && ((CxInstance) u).instanceOf(this)) r.test((CxInstance) u);
			return;
		}
		List all = new ArrayList();
		all.add(this);
		// The whole tree is flattened first, so subclasses of a class without a provider are still
		// visited.
		addSubclasses(all);
		// stillInterested is checked before each class, so a receiver that is satisfied stops the
		// walk between classes.
		for (Iterator i = all.iterator(); i.hasNext() && r.stillInterested();) {
			CxClass c = (CxClass) i.next();
			if (c.getProvider() != null && cond.potentiallySatisfiedBy(c))
				c.getDirectInstances(cond, r);
		}
	}

	/**
	 * Asks this class's own provider for its instances, passing cond restricted to exactly this
	 * class (CxCondition.directDomain).
	 */
	public void getDirectInstances(CxCondition cond, InstanceReceiver r) {
		Provider p = getProvider();
		if (p == null) return;
		CxCondition dcond = CxCondition.directDomain(this, cond);
		// directDomain gives NEVER when cond rules out direct instances of this class, and the
		// provider is then not asked.
		if (dcond == CxCondition.NEVER) return;
		if (logger.isEnabledFor(TalraNixPriority.TRACE2))
			logger.trace2("Enumerating " + shortForm() + " through " + p.getClass().getName() + " for " + dcond);
		try {
			p.enumerateDirectInstances(dcond, r);
		} catch (PartialFailureException e) {
			// A PartialFailureException goes to r unchanged. Any other Exception is wrapped in
			// UnknownPartialFailureException. Errors are not caught.
			r.partialFailure(e, this);
		} catch (Exception e) {
			if (logger.isEnabledFor(TalraNixPriority.TRACE1))
				logger.trace1("Provider of " + shortForm() + " failed", e);
			r.partialFailure(new UnknownPartialFailureException(e), this);
		}
	}

	/** The first instance satisfying cond, or null; deep includes the subclasses. */
	public CxInstance getUniqueInstance(CxCondition cond, boolean deep) {
		// A one-element array, so the anonymous receiver can store the result.
		final CxInstance[] found = new CxInstance[1];
		InstanceReceiver r = new InstanceReceiver(cond) {
			protected void accept(CxInstance inst) {
				// Only the first accepted instance is kept, even if the provider goes on
				// reporting.
				if (found[0] == null) found[0] = inst;
			}
			public boolean stillInterested() {
				// Turns false after the first find, which ends getAllInstances's loop over
				// classes.
				return found[0] == null;
			}
		};
		if (deep) getAllInstances(cond, r);
		else getDirectInstances(cond, r);
		return found[0];
	}

	public CxInstance getUniqueInstance(CxCondition cond) {
		return getUniqueInstance(cond, true);
	}

	/**
	 * Creates an instance through the class's LifecycleProvider, then tells the creation hooks of
	 * this class and of its superclasses. Provider exceptions other than AlreadyExistsException
	 * and unchecked ones come wrapped in a ProviderSpecificException.
	 */
	public CxInstance createInstance(CxProperty.Assignment[] a) throws AlreadyExistsException {
		Provider p = getProvider();
		// A null provider also fails this test.
		if (!(p instanceof LifecycleProvider))
			throw new UnsupportedOperationException("Instances of " + shortForm() + " can't be created");
		CxInstance inst;
		try {
			inst = ((LifecycleProvider) p).createInstance(a);
		} catch (AlreadyExistsException e) {
			// AlreadyExistsException and unchecked exceptions pass unchanged; only other checked
			// exceptions are wrapped.
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ProviderSpecificException(e);
		}
		// A null result from the provider notifies no hooks.
		if (inst != null) {
			// Hooks run from this class up to the root, one chain head per class.
			for (CxClass c = this; c != null; c = c.superclass) {
				CreationHook h = c.getCreationHook();
				if (h != null) h.noticeCreation(inst);
			}
		}
		return inst;
	}

	public synchronized CreationHook getCreationHook() { return creationHook; }
	public synchronized void setCreationHook(CreationHook h) { creationHook = h; }

	/** Removes the class from its namespace, its superclass and the reference lists. */
	public void destroy() {
		if (namespace != null) namespace.removeClass(this);
		if (superclass != null) {
			synchronized (superclass.subclasses) {
				superclass.subclasses.remove(this);
			}
		}
		for (Iterator i = getProperties(); i.hasNext();) {
			CxProperty p = (CxProperty) i.next();
			// Only properties declared here are handled, overrides included; inherited ones belong
			// to their superclass's domain.
			if (p.getDomain() == this && p.getType().isReferenceType()) {
				List refs = p.getType().getReferenceClass().directReferences;
				synchronized (refs) {
					refs.remove(p);
				}
			}
		}
	}
}
