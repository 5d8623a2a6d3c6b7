/*
 * Subscriptions are not held as objects of their own. Each one is a registered CxEventFilter
 * paired with a listener subscribed to it, and makeInstance builds the CIM instance from that pair
 * on demand. Enumeration walks each filter and its subscribers. Creation resolves the Filter and
 * Handler references to a filter and a listener and subscribes one to the other; deletion resolves
 * them the same way and unsubscribes. RepositoryHandler mirrors these changes, storing is skipped
 * during a restore, and updates are refused.
 */
package com.talranix.cxws.providers.event;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxEventFilter;
import com.talranix.cxws.CxEventListener;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.IncompleteInstanceException;
import com.talranix.cxws.exceptions.InstanceNotCreatableException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NotAllowedException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.cxws.providers.repository.RepositoryHandler;
import com.talranix.log.TalraNixLogger;

import net.cxws.cim.dmtf.IndicationSubscription;

public class IndicationSubscriptionProvider implements IndicationSubscription,
		LifecycleProvider {

	private IndicationSubscriptionProperties props;

	private static TalraNixLogger logger = TalraNixLogger
	.getLogger(IndicationSubscriptionProvider.class.getName());

	private
	RepositoryHandler repoHand;

	public IndicationSubscriptionProvider(CxClass cc) {
		this.props = IndicationSubscriptionProperties.getProperties(cc);
		repoHand = new RepositoryHandler(cc, this);
	}

	@Override
	public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r)
	throws Exception {
		// cond is not used; one instance is produced per filter and subscriber pair, so a listener
		// subscribed to two filters yields two instances.
		CxEventFilter[] filters = CxEventFilter.getFilters();
		for (int i = 0; i < filters.length; i++) {
			CxEventListener[] listeners = filters[i].getSubscribers();
			for (int j = 0; j < listeners.length; j++) {
				r.test(makeInstance(filters[i], listeners[j]));
			}
		}
	}

	@Override
	public CxInstance createInstance(CxProperty.Assignment[] propValues)
	throws AlreadyExistsException, Exception {
		// The Filter reference resolves to null when no filter has its Name, and it throws when
		// the named filter's instance differs from the reference.
		CxInstance filterInst = (CxInstance) CxProperty.Assignment.get(props.filter,
				propValues).getValue();
		CxEventFilter f = IndicationFilterProvider.getEventFilter(filterInst);
		CxInstance handlerInst = (CxInstance) CxProperty.Assignment.get(props.handler,
				propValues).getValue();
		CxEventListener l = ListenerDestinationProvider.getListener(
				handlerInst);
		// The filter is checked first, so when both references fail, the exception names Filter;
		// nothing is subscribed or stored.
		if (f == null || l == null) {

			throw new IncompleteInstanceException(props.cc,
					propValues, f == null ? props.filter : props.handler);

		}
		f.subscribe(l);

		// The returned instance is rebuilt from f and l, not from propValues, so Handler holds
		// ListenerDestinationProvider's representation of the listener.
		CxInstance inst = makeInstance(f, l);
		
		if(!repoHand.isRestoringFromRepo()){
			repoHand.store(inst);
		}
		return inst;

	}

	/**
	 * Starts from class defaults and sets only Filter and Handler; every other property keeps its
	 * default.
	 */
	private CxInstance makeInstance(CxEventFilter f,
			CxEventListener l) throws IncompleteInstanceException,
			InstanceNotCreatableException, AlreadyExistsException, Exception {

		Object[] values = props.cc.getDefaultValues();
		props.filter.set(values, f.getInstance());
		props.handler.set(values, ListenerDestinationProvider
				.getListenerRepresentation(l));

		CxInstance inst = new CxInstance(props.cc, values);

		return inst;
	}

	@Override
	public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues)
	throws WrongTypeException, Exception {
		throw new NotAllowedException("IndicationSubscriptions are immutable.");
	}

	@Override
	public void deleteInstance(CxCondition cond)
	throws InstanceNotFoundException, Exception {
		// The Filter and Handler restrictions of cond are resolved as in createInstance; a missing
		// handler restriction gives a null listener.
		CxEventFilter f = IndicationFilterProvider.getEventFilter(
				(CxInstance) cond.getRestriction(props.filter));
		CxEventListener l = ListenerDestinationProvider.getListener(
				(CxInstance) cond.getRestriction(props.handler));
		// Only an unresolved filter raises InstanceNotFoundException; l goes to unsubscribe
		// whether or not it resolved.
		if (f == null) {
			throw new InstanceNotFoundException(props.cc, cond);
		}
		f.unsubscribe(l);
		repoHand.remove(cond);
	}

}
