/*
 * Supplies the URL and attribute list under which one service is advertised through the service
 * location protocol.
 */
package com.talranix.cxws.slp;

import com.sun.slp.ServiceLocationException;
import com.sun.slp.ServiceURL;

import java.util.Vector;

/**
 * A service that SlpServiceRegistration advertises: its URL and its attributes.
 */
public interface SlpServiceIF {
	public ServiceURL getServiceURL() throws ServiceLocationException;
	public Vector getServiceAttributes();
}
