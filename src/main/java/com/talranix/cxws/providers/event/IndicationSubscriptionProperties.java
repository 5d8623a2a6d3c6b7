/*
 * Caches the Filter and Handler property handles per class in a static linked list, in the same
 * way as IndicationFilterProperties: lookups compare classes by identity, and a miss prepends a
 * new entry.
 */
package com.talranix.cxws.providers.event;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

import net.cxws.cim.dmtf.IndicationSubscription;

/** Property container for CIM_IndicationSubscription and its subclasses, cached per class.
 */
public class IndicationSubscriptionProperties implements IndicationSubscription {

	static public IndicationSubscriptionProperties getProperties(CxClass cc) {
		if (head != null) {
			IndicationSubscriptionProperties props = head.getPropertiesFor(cc);
			if (props != null) {
				return props;
			}
		}
		// The constructor reads head into next before this assignment replaces it, which is what
		// puts the new entry in front.
		return head = new IndicationSubscriptionProperties(cc);
	}

	static private IndicationSubscriptionProperties head = null;

	public CxClass cc;

	private IndicationSubscriptionProperties next;

	public CxProperty filter;

	public CxProperty handler;

	private IndicationSubscriptionProperties(CxClass cc) {
		this.cc = cc;
		filter = cc.getExpectedProperty("Filter");
		handler = cc.getExpectedProperty("Handler");
		next = head;
	}

	private IndicationSubscriptionProperties getPropertiesFor(CxClass cc) {
		return this.cc == cc ? this : next == null ? null : next
				.getPropertiesFor(cc);
	}

}
