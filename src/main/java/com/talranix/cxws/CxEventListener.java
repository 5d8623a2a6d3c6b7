/*
 * Declares the callback through which filters deliver indications, and a registrar that maps names
 * to listeners in name order. A named listener is stored under its own name; any other listener is
 * stored under its class name, a colon and its decimal hash code, such as MyListener:12345.
 */
package com.talranix.cxws;

import com.talranix.cxws.providers.event.ListenerDestinationProvider;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public interface CxEventListener {
	public void receive(CxInstance indication) throws Exception; 

	public static class Registrar {
		private static Map listeners = new TreeMap();
		
		public static synchronized CxInstance register(
			CxEventListener l
		){
			
			
			String name;
			if (l instanceof CxNamedListener) {
				name = ((CxNamedListener)l).getName();
			} else {
				name = l.getClass().getName() + ":" + Integer.toString(l.hashCode());
			}
			CxInstance inst = ListenerDestinationProvider.getListenerRepresentation(name,l);
			// A name already in use is overwritten, replacing the earlier listener.
			listeners.put(name, l);
			return inst; 
		}
		
		public static boolean isAlreadyRegistered(String name){
			return listeners.containsKey(name);
		}
		
		/**
		 * Removes the listener from every filter first, then from the map: by name for named
		 * listeners, otherwise by identity, dropping only the first entry that holds it.
		 */
		public static synchronized void unregister(
			CxEventListener l
		){
			CxEventFilter.allUnsubscribe(l);
			if (l instanceof CxNamedListener) {
				listeners.remove(((CxNamedListener)l).getName());
			} else {
				for (Iterator entries=listeners.entrySet().iterator(); entries.hasNext(); ) {
					Map.Entry entry = (Map.Entry)entries.next(); 
					if (entry.getValue() == l) {
						entries.remove(); 
						return; 
					}
				}
			}
		}
		
		public static synchronized CxEventListener[] getListeners(){
			Collection all = listeners.values(); 
			return (CxEventListener[])all.toArray(new CxEventListener[all.size()]);
		}
		
		public static synchronized CxEventListener getListener(
			String name
		){
			return (CxEventListener)listeners.get(name);
		}
		
		public static synchronized Map.Entry getListenerEntry(
			CxEventListener l
		){
			// Matches by identity, not equals; returns null when the listener is absent.
			for (Iterator entries=listeners.entrySet().iterator(); entries.hasNext(); ) {
				Map.Entry entry = (Map.Entry)entries.next(); 
				if (entry.getValue() == l) {
					return entry;
				}
			}
			return null;
		}
	}
}
