package com.talranix.cxws.transport;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote entry point that hands out the services offered on a server to clients that present a
 * valid user name and password (see Negotiator).
 */
public interface Gatekeeper extends Remote {

	/**
	 * Returns the service offered under serviceName. A refused login throws a RemoteException
	 * (AccessException), an unknown service NotBoundException.
	 */
	Remote negotiate(String user, String password, String serviceName)
		throws RemoteException, NotBoundException;
}
