/*
 * Writes one message to an event log under the given name; the Windows implementation treats a
 * zero return as success.
 */
package com.talranix.cxws.eventlogging;

public interface Eventlogger
{
	public int logevent(String cximsoName, String eventMessage);
}
