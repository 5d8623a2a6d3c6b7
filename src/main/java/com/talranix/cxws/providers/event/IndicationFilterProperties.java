/*
 * Caches, per class, the four property handles of an indication filter in a singly linked list
 * headed by a static field. getProperties walks the list and compares classes by identity. On a
 * miss it builds a new entry, whose constructor links it to the old head before it becomes the
 * head.
 */
package com.talranix.cxws.providers.event;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.IndicationFilter;

/** Property container for CIM_IndicationFilter and its subclasses, cached per class.
 */
public class IndicationFilterProperties implements IndicationFilter {

	static public IndicationFilterProperties getProperties(CxClass cc) {
		if (head != null) {
			IndicationFilterProperties props = head.getPropertiesFor(cc);
			if (props != null) {
				return props;
			}
		}
		return head = new IndicationFilterProperties(cc);
	}

	static private IndicationFilterProperties head = null;

	public CxClass cc;

	private IndicationFilterProperties next;

	public CxProperty systemCreationClassName;

	public CxProperty systemName;

	public CxProperty creationClassName;

	public CxProperty name;

	private IndicationFilterProperties(CxClass cc) {
		this.cc = cc;
		systemCreationClassName = cc.getExpectedProperty("SystemCreationClassName");
		systemName = cc.getExpectedProperty("SystemName");
		creationClassName = cc.getExpectedProperty("CreationClassName");
		name = cc.getExpectedProperty("Name");
		// Reads head before getProperties assigns the new entry to it, which is what prepends the
		// entry.
		next = head;
	}

	private IndicationFilterProperties getPropertiesFor(CxClass cc) {
		// Recursive, so the call depth grows with the number of classes cached.
		return this.cc == cc ? this : next == null ? null : next
				.getPropertiesFor(cc);
	}

}
