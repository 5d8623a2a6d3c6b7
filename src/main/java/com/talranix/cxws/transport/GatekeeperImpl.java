/*
 * Guards the remote services of a server behind one login check. offer exports a service if needed
 * and records it by name. negotiate, called remotely by clients, checks the user and password and
 * returns the recorded Remote, which the client then calls directly. The name map is shared
 * between these calls and guarded by its own lock.
 */
package com.talranix.cxws.transport;

import com.talranix.log.TalraNixLogger;

import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Exported gatekeeper: checks the caller's credentials with an Authenticator and returns the
 * Remote offered under the requested name.
 */
public class GatekeeperImpl extends UnicastRemoteObject implements Gatekeeper {

	private static final long serialVersionUID = 1L;

	protected static TalraNixLogger logger = TalraNixLogger.getLogger(GatekeeperImpl.class.getName());

	/** Decides whether a user name and password are valid. One type for the whole server. */
	public interface Authenticator {
		boolean authenticate(String user, String password);
	}

	private transient Authenticator authenticator;

	private transient Map services = new HashMap();

	/** Port on which offered services that are not yet exported get exported (0 = any). */
	protected int servicePort = 0;

	public GatekeeperImpl(Authenticator authenticator, String nativeCodeVersion) throws RemoteException {
		this(0, null, null, authenticator, nativeCodeVersion);
	}

	protected GatekeeperImpl(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf,
			Authenticator authenticator, String nativeCodeVersion) throws RemoteException {
		// Exports the gatekeeper itself on port, 0 meaning any free port, with the given socket
		// factories.
		super(port, csf, ssf);
		this.authenticator = authenticator;
	}

	/** Offers service under name; a service not exported yet is exported here. */
	public void offer(String name, Remote service) throws RemoteException {
		// toStub throws NoSuchObjectException for an object not yet exported, which is then
		// exported on servicePort. Offering a name again replaces the earlier service.
		try {
			RemoteObject.toStub(service);
		} catch (NoSuchObjectException e) {
			UnicastRemoteObject.exportObject(service, servicePort);
		}
		synchronized (services) {
			services.put(name, service);
		}
	}

	public Remote negotiate(String user, String password, String serviceName)
			throws RemoteException, NotBoundException {
		// A null authenticator skips the check. Credentials are checked before the lookup, so a
		// refused login gets AccessException even for an unknown name.
		if (authenticator != null && !authenticator.authenticate(user, password)) {
			logger.getLogger().warn("Gatekeeper refused user " + user);
			throw new AccessException("Login failed for user " + user);
		}
		Remote service;
		synchronized (services) {
			service = (Remote) services.get(serviceName);
		}
		if (service == null)
			throw new NotBoundException(serviceName);
		return service;
	}
}
