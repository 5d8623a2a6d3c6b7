/*
 * Fetches a named service from a remote gatekeeper in two steps: an RMI registry lookup, then a
 * negotiate call carrying the credentials.
 */
package com.talranix.cxws.transport;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Client side of the gatekeeper: looks the gatekeeper up and asks it for a named service.
 */
public class Negotiator {

	/**
	 * @param gatekeeperUrl RMI name of the gatekeeper, e.g. "//server:5986/Gatekeeper"
	 */
	public static Remote get(String gatekeeperUrl, String user, String password, String serviceName)
			throws NotBoundException, MalformedURLException, RemoteException {
		// Fails with ClassCastException if the bound object is not a Gatekeeper.
		Gatekeeper g = (Gatekeeper) Naming.lookup(gatekeeperUrl);
		return g.negotiate(user, password, serviceName);
	}
}
