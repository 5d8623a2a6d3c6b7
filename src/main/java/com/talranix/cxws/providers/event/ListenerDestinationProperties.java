/*
 * Keeps one set of property handles per CxClass in a singly linked list rooted at the static head.
 * getProperties walks the list comparing classes by reference, and on a miss it builds a new entry
 * and puts it at the front. Each entry resolves its properties by name once, in its constructor.
 */
package com.talranix.cxws.providers.event;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.ListenerDestination;

/** Property container for CIM_ListenerDestination and its subclasses, cached per class.
 */
public class ListenerDestinationProperties implements ListenerDestination {

	public static final String DESTINATION = "Destination";

	static public ListenerDestinationProperties getProperties(CxClass cc) {
		if (head != null) {
			ListenerDestinationProperties props = head.getPropertiesFor(cc);
			if (props != null) {
				return props;
			}
		}
		// The constructor links next to the current head before head is reassigned here, so
		// earlier entries stay reachable.
		return head = new ListenerDestinationProperties(cc);
	}

	static private ListenerDestinationProperties head = null;

	public CxClass cc;

	private ListenerDestinationProperties next;

	public CxProperty caption;

	public CxProperty description;

	public CxProperty elementName;

	public CxProperty systemCreationClassName;

	public CxProperty systemName;

	public CxProperty creationClassName;

	public CxProperty name;

	public CxProperty persistenceType;

	public CxProperty otherPersistenceType;
	
	public CxProperty destination;

	private ListenerDestinationProperties(CxClass cc) {
		this.cc = cc;
		caption = cc.getExpectedProperty("Caption");
		description = cc.getExpectedProperty("Description");
		elementName = cc.getExpectedProperty("ElementName");
		systemCreationClassName = cc
				.getExpectedProperty(
						"SystemCreationClassName");
		systemName = cc.getExpectedProperty("SystemName");
		creationClassName = cc
				.getExpectedProperty(
						"CreationClassName");
		name = cc.getExpectedProperty("Name");
		persistenceType = cc.getExpectedProperty("PersistenceType");
		otherPersistenceType = cc
				.getExpectedProperty("OtherPersistenceType");
		// The name is compared ignoring case. For any other class destination stays null, so it
		// may be set only on CIM-XML listener destination classes.
		destination = 
			cc.getName().equalsIgnoreCase("CIM_ListenerDestinationCIMXML") ?
					cc.getExpectedProperty("DESTINATION") : null;
		next = head;
	}

	private ListenerDestinationProperties getPropertiesFor(CxClass cc) {
		// Recurses along next using reference equality, so two distinct CxClass objects for the
		// same class get separate entries.
		return this.cc == cc ? this : next == null ? null : next
				.getPropertiesFor(cc);
	}

}
