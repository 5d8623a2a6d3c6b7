/*
 * Static entry points that pass indications to CxEventFilter and listener registration to
 * CxEventListener.Registrar.
 */
package com.talranix.cxws;

/**
 * Indication delivery: each indication goes through every event filter to the listeners
 * subscribed to it. Listeners are registered under their name (CxNamedListener) through
 * CxEventListener.Registrar.
 */
public class CxEventService {
	/** Delivers on the calling thread; listener exceptions are logged by the filters. */
	public static void deliver(CxInstance indication) {
		// Returns only after every filter has handled the indication.
		CxEventFilter.allProcess(indication);
	}

	/** Registers l and returns the CIM_ListenerDestination instance standing for it. */
	public static CxInstance startListeningWith(CxEventListener l) {
		// The instance returned is the one Registrar.register gives back.
		return CxEventListener.Registrar.register(l);
	}

	/** Unsubscribes l from every filter and drops it from the registry. */
	public static void stopListeningWith(CxEventListener l) {
		CxEventListener.Registrar.unregister(l);
	}
}
