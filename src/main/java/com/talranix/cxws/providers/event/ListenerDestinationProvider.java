/*
 * Presents registered event listeners as listener destination instances, building each instance
 * from a listener on demand. Enumeration covers listeners other than CimXmlEventListener, which
 * CimXmlListenerDestinationProvider serves. Deletion unregisters the listener named by the
 * condition, and creation and updates are refused. The static helpers map between instances and
 * listeners in both directions through the Name key in CxEventListener.Registrar, and
 * IndicationSubscriptionProvider uses them to resolve and render a subscription's Handler.
 */
package com.talranix.cxws.providers.event;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxEventListener;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamedListener;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.events.CimXmlEventListener;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NotAllowedException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.providers.cxwsServer.ComputerSystemProvider;

import java.util.Map;

import net.cxws.cim.dmtf.ListenerDestination;

public class ListenerDestinationProvider implements ListenerDestination,
LifecycleProvider {

	private ListenerDestinationProperties props;

	public ListenerDestinationProvider(CxClass cc) {
		this.props = ListenerDestinationProperties.getProperties(cc);
	}

	@Override
	public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r)
	throws Exception {
		CxEventListener[] listeners = CxEventListener.Registrar
		.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			// cond is not used; each listener that is not CIM-XML has its representation handed to
			// r.
			if (!(listeners[i] instanceof CimXmlEventListener)) {
				r.test(getListenerRepresentation(listeners[i]));
			}
		}
	}

	@Override
	public CxInstance createInstance(CxProperty.Assignment[] propValues)
	throws AlreadyExistsException, Exception {
		throw new NotAllowedException(
		"Use CxEventListener.Registrar.register to create CIM_ListenerDestination instances");

	}


	@Override
	public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues)
	throws WrongTypeException, Exception {
		throw new NotAllowedException(
		"ListenerDestination instances have no settable properties.");
	}

	@Override
	public void deleteInstance(CxCondition cond)
	throws InstanceNotFoundException, Exception {
		CxEventListener l = getListener(cond);
		// When no listener is registered under the restricted Name, delete does nothing and throws
		// nothing.
		if (l != null) {
			CxEventListener.Registrar.unregister(l);
		}
	}

	/**
	 * Create an instance of CIM_ListenerDestination (subclass unspecified) corresponding to
	 * l.
	 */
	static public synchronized CxInstance getListenerRepresentation(
			CxEventListener l) {
		// A named listener supplies its own key; any other listener uses the key of its registrar
		// entry, and the result is null when l has no entry.
		if (l instanceof CxNamedListener)
			return getListenerRepresentation(((CxNamedListener) l).getName(), l);
		else {
			Map.Entry entry = CxEventListener.Registrar
					.getListenerEntry(l);
			return entry == null ? null : getListenerRepresentation(
					(String) entry.getKey(), l);
		}
	}

	/**
	 * Get a listener representing instance inst.
	 */
	static public synchronized CxEventListener getListener(CxInstance inst)
	throws PropertyNotFoundException {
		// A null reference gives null, which lets IndicationSubscriptionProvider report the
		// Handler as missing.
		if (inst == null)
			return null;
		
		return 
				CxEventListener.Registrar.getListener((String) inst.get("Name"));
	}
	

	/**
	 * Get the listener registered under the Name restricted by cond.
	 */
	static public synchronized CxEventListener getListener(CxCondition cond)
	{
		// Handles come from the base CIM_ListenerDestination class in the interop namespace,
		// whatever subclass cond targets; only its Name restriction is read.
		CxNamespace rootCimV2 = CxNamespace.getInteropNamespace();
		CxClass cc = rootCimV2.getExpectedClass("CIM_ListenerDestination");
		ListenerDestinationProperties props = ListenerDestinationProperties.getProperties(cc);
		
		return 
				CxEventListener.Registrar.getListener((String) cond.getRestriction(props.name));
	}

	static public CxInstance getListenerRepresentation(String key,
			CxEventListener l) {

		CxClass cc = null;
		if (l instanceof CimXmlEventListener) {
			final CimXmlEventListener cxl = (CimXmlEventListener) l;
			// For a CIM-XML listener whose key is already registered, the model instance is
			// returned unchanged, so it matches what CimXmlListenerDestinationProvider created;
			// otherwise a fresh instance is built below.
			if (CxEventListener.Registrar.isAlreadyRegistered(key)) {
				return cxl.getModel();
			}
			// The CIM-XML class is taken from the namespace of the listener's model class, while
			// other listeners use the base class in the interop namespace.
			cc = cxl.getModel().getCimClass().getNamespace().getExpectedClass(
					"CIM_ListenerDestinationCIMXML");
		} else {
			CxNamespace rootCimV2 = CxNamespace.getInteropNamespace();
			cc = rootCimV2.getExpectedClass("CIM_ListenerDestination");
		}

		ListenerDestinationProperties props = ListenerDestinationProperties
				.getProperties(cc);

		Object[] values = props.cc.getDefaultValues();
		props.systemCreationClassName.set(values, ComputerSystemProvider.CXWS_SERVER_COMPUTER_SYSTEM);
		props.systemName.set(values, ComputerSystemProvider.getHostName());
		props.creationClassName.set(values, props.cc.getName());
		// The registrar key fills both Name and ElementName, and the persistence type is always
		// permanent.
		props.name.set(values, key);
		props.elementName.set(values, key);
		props.persistenceType.set(values,
				ListenerDestinationProperties.PERSISTENCE_TYPE_PERMANENT);
		// Destination is set only for CIM-XML listeners, because props.destination is null for
		// every other class.
		if (l instanceof CimXmlEventListener) {
			props.destination.set(values, ((CimXmlEventListener) l)
					.getDestination().toString());
		}
		// Description holds the listener's Java class name and Caption its toString text.
		props.description.set(values, l.getClass().getName());
		props.caption.set(values, l.toString());

		return new CxInstance(props.cc,
				values);
	}

}
