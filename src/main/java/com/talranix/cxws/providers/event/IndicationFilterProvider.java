/*
 * Backs indication filter instances with the CxEventFilter registry. Enumeration lists the
 * instance of each registered filter. Creation starts from class defaults, applies the caller's
 * values, forces the system and creation class names, and registers the result through
 * CxEventFilter.establishFilter. Deletion tears down subscriptions that reference the filter
 * before unregistering it. Filters are found by Name, and both getEventFilter helpers also check
 * that the registered filter's instance matches what the caller gave. RepositoryHandler persists
 * creations except during a restore, and updates are refused.
 */
package com.talranix.cxws.providers.event;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxEventFilter;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.InstanceNotCreatableException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NotAllowedException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.providers.cxwsServer.ComputerSystemProvider;
import com.talranix.cxws.providers.repository.RepositoryHandler;

import java.util.ArrayList;
import java.util.List;

import net.cxws.cim.dmtf.IndicationFilter;

public class IndicationFilterProvider implements IndicationFilter,
		LifecycleProvider {


	private IndicationFilterProperties props;

	private
	RepositoryHandler repoHand;

	public IndicationFilterProvider(CxClass cc) {
		// The property handles for cc come from IndicationFilterProperties; createInstance and
		// getEventFilter(CxCondition) read them.
		this.props = IndicationFilterProperties.getProperties(cc);
		repoHand = new RepositoryHandler(cc, this);
	}

	@Override
	public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r)
			throws Exception {
		CxEventFilter[] filters = CxEventFilter.getFilters();
		// cond is not used; the instance of each registered filter is handed to r.
		for (int i = 0; i < filters.length; i++) {
			r.test(filters[i].getInstance());
		}
	}

	@Override
	public CxInstance createInstance(CxProperty.Assignment[] propValues)
			throws AlreadyExistsException, Exception {
		// Properties the caller leaves out keep the class defaults, and each assignment then
		// overwrites its own slot in this array.
		Object[] values = props.cc.getDefaultValues();
		for (int i = 0; i < propValues.length; i++) {
			propValues[i].getProperty().set(values, propValues[i].getValue());
		}
		// System and creation class names are forced onto the values, replacing whatever the
		// caller sent (or left out).
		props.systemCreationClassName.set(values,
				ComputerSystemProvider.CXWS_SERVER_COMPUTER_SYSTEM);
		props.systemName.set(values, ComputerSystemProvider.getHostName());
		props.creationClassName.set(values, props.cc.getName());
		CxInstance inst = new CxInstance(
				props.cc, values);
		// A null result from establishFilter is reported as InstanceNotCreatableException, and
		// nothing is stored.
		if (CxEventFilter.establishFilter(inst) == null) {
			throw new InstanceNotCreatableException(props.cc, propValues);
		}

		if(!repoHand.isRestoringFromRepo()) {
			repoHand.store(inst);
		}
		
		return inst;

	}

	@Override
	public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues)
			throws WrongTypeException, Exception {
		throw new NotAllowedException(
				"IndicationFilter instances are not mutable.");
	}

	@Override
	public void deleteInstance(CxCondition cond)
			throws InstanceNotFoundException, Exception {
		// This can throw InstanceNotFoundException when a filter has the restricted Name but its
		// instance fails cond.
		CxEventFilter f = getEventFilter(cond);
		// A condition naming no filter leaves delete a no-op. Its subscriptions are deleted, with
		// their repository entries, and subscribers detached before the filter is unregistered.
		if (f != null) {
			// Subscriptions are looked up in the filter class's namespace and matched by their
			// Filter property equal to this filter's instance.
			CxClass sc = props.cc.getNamespace().getExpectedClass("CIM_IndicationSubscription");
			CxCondition byFilter = CxCondition.equals(sc.getExpectedProperty("Filter"), f.getInstance());
			List subs = new ArrayList();
			// Matches are first collected into subs and destroyed afterwards, one by one.
			sc.getAllInstances(byFilter, InstanceReceiver.collector(byFilter, subs));
			for (int i = 0; i < subs.size(); i++) {
				((CxInstance) subs.get(i)).destroy();
			}
			f.unsubscribeAll();
			CxEventFilter.unregister(f);
			// The filter's repository entry is removed with the same condition that found it.
			repoHand.remove(cond);
		}
	}



	/**
	 * Looks the filter up by the instance's Name. It returns null when no filter has that name,
	 * and throws when one does but its instance differs from inst, so a matching name alone is not
	 * enough. IndicationSubscriptionProvider uses it to resolve a Filter reference.
	 */
	static public CxEventFilter getEventFilter(CxInstance inst)
			throws InstanceNotFoundException, PropertyNotFoundException {
		String n = (String) inst.get("Name");
		CxEventFilter f = CxEventFilter.getFilter(n);
		if (f != null && !f.getInstance().equals(inst))
			throw new InstanceNotFoundException(inst.getCimClass(),
					CxCondition.makeCondition(inst));
		return f;
	}

	/**
	 * Works like the instance form, but takes the Name from cond's restriction and checks the
	 * registered filter's instance with cond.test.
	 */
	public CxEventFilter getEventFilter(CxCondition cond)
			throws InstanceNotFoundException {
		String n = (String) cond.getRestriction(props.name);
		CxEventFilter f = CxEventFilter.getFilter(n);
		if (f != null && !cond.test(f.getInstance()))
			throw new InstanceNotFoundException(props.cc, cond);
		return f;
	}
}
