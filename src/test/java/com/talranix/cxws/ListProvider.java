/*
 * An in-memory LifecycleProvider for one class. Enumeration records its condition and offers every
 * stored instance to the receiver. Creation adds a new instance unless an equal one exists, and
 * deletion removes the first instance the path condition accepts.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A test provider keeping its instances in a list; it records the conditions it is asked with.
 */
public class ListProvider implements LifecycleProvider {
	final CxClass cc;
	final List instances = new ArrayList();
	final List conditions = new ArrayList();

	public ListProvider(CxClass cc) {
		this.cc = cc;
	}

	ListProvider add(CxInstance inst) {
		instances.add(inst);
		return this;
	}

	public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
		conditions.add(cond);
		// Iterates a copy so a receiver may change the list during enumeration without a
		// ConcurrentModificationException; the receiver, not the provider, filters.
		for (Iterator i = new ArrayList(instances).iterator(); i.hasNext();)
			r.test((CxInstance) i.next());
	}

	public CxInstance createInstance(CxProperty.Assignment[] a) throws AlreadyExistsException, Exception {
		CxInstance inst = new CxInstance(cc, a);
		// contains relies on CxInstance equality by class and key values, so a repeated key is
		// refused.
		if (instances.contains(inst)) throw new AlreadyExistsException(inst.shortForm());
		instances.add(inst);
		return inst;
	}

	public void setProperties(CxInstance inst, CxProperty.Assignment[] a) throws Exception {
		inst.setPropertiesOnly(a);
	}

	public void deleteInstance(CxCondition path) throws InstanceNotFoundException, Exception {
		for (Iterator i = instances.iterator(); i.hasNext();) {
			if (path.test((CxInstance) i.next())) {
				i.remove();
				return;
			}
		}
		throw new InstanceNotFoundException(cc, path);
	}
}
