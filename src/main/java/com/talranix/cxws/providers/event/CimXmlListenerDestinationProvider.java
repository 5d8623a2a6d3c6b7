/*
 * Serves CIM-XML listener destination instances from the listener registrar instead of keeping its
 * own list. Enumeration and deletion walk CxEventListener.Registrar.getListeners(), look only at
 * CimXmlEventListener entries and match on each listener's model instance. Creation builds an
 * instance from the caller's values, wraps it in a new CimXmlEventListener, starts it through
 * CxEventService and makes the returned instance the listener's model. RepositoryHandler mirrors
 * creations and deletions, and storing is skipped while it is restoring from the repository.
 * Property changes are refused.
 */
package com.talranix.cxws.providers.event;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxEventListener;
import com.talranix.cxws.CxEventService;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.events.CimXmlEventListener;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.IncompleteInstanceException;
import com.talranix.cxws.exceptions.InstanceNotCreatableException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NotAllowedException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.cxws.providers.repository.RepositoryHandler;
import com.talranix.log.TalraNixLogger;

import java.net.MalformedURLException;

public class CimXmlListenerDestinationProvider implements
		LifecycleProvider {

	private CxClass cc;

	private
	RepositoryHandler repoHand;

	private static TalraNixLogger logger = TalraNixLogger
	.getLogger(CimXmlListenerDestinationProvider.class.getName());

	public CimXmlListenerDestinationProvider(CxClass cc) {
		this.cc = cc;
		// The handler is bound to the class and to this provider; createInstance and
		// deleteInstance use it to persist and drop entries.
		repoHand = new RepositoryHandler(cc, this);
	}

	@Override
	public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r)
			throws Exception {

		CxEventListener[] listeners = CxEventListener.Registrar
				.getListeners();
		// cond is not consulted here; each CIM-XML listener whose model is an instance of cc is
		// handed to r.
		for (int i = 0; i < listeners.length; i++)
			if (listeners[i] instanceof CimXmlEventListener) {
				CxInstance model = ((CimXmlEventListener) listeners[i])
						.getModel();
				if (model.instanceOf(cc))
					r.test(model);
			}
	}




	@Override
	public CxInstance createInstance(CxProperty.Assignment[] propValues)
			throws AlreadyExistsException, IncompleteInstanceException,
			InstanceNotCreatableException, Exception {
		// The instance must exist before the listener, because the listener is constructed from
		// it.
		CxInstance inst = new CxInstance(cc, cc.makeInstanceValues(propValues));
		try {
			CimXmlEventListener listener = new CimXmlEventListener(inst);
			// startListeningWith returns the instance that becomes the model, replacing the one
			// built above, so later enumeration and deletion match against the returned instance.
			inst = CxEventService.startListeningWith(listener);
			listener.setModel(inst);
		} catch (MalformedURLException ex) {
			throw new InstanceNotCreatableException(cc, propValues,
					"Incomprehensible destination");
		}

		// During a restore the instance is being rebuilt from the repository, so it is not written
		// back.
		if(!repoHand.isRestoringFromRepo()) {
			repoHand.store(inst);
		}
		return inst;

	}


	@Override
	public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues)
			throws WrongTypeException, Exception {
		throw new NotAllowedException(
		"ListenerDestinationCIMXML instances have no settable properties.");
	}

	@Override
	public void deleteInstance(CxCondition cond)
			throws InstanceNotFoundException, Exception {
		CxEventListener[] listeners = CxEventListener.Registrar
				.getListeners();
		for (int i = 0; i < listeners.length; i++)
			if (listeners[i] instanceof CimXmlEventListener) {
				CxInstance model = ((CimXmlEventListener) listeners[i])
						.getModel();
				// The loop returns on the first match, so at most one listener is stopped per
				// call, and its repository entry is removed with the same condition; with no match
				// the method throws InstanceNotFoundException.
				if (cond.test(model)) {
					CxEventService.stopListeningWith(listeners[i]);
					repoHand.remove(cond);
					return;
				}
			}
		throw new InstanceNotFoundException(cc, cond);
	}

}
