/*
 * Builds the agent-side gatekeeper on the transport gatekeeper, taking both RMI socket factories
 * from StartCXWS.
 */
package com.talranix.cxws.client;

import com.talranix.cxws.main.StartCXWS;

import java.rmi.RemoteException;

/**
 * The agent-side gatekeeper: exported on gatekeeperPort with the server's socket factories (TLS
 * unless switched off); services offered to it are exported on
 * agentInterfacePort. Its Authenticator (inherited member type) is the one authenticator
 * interface of the server.
 */
public class GatekeeperImpl extends com.talranix.cxws.transport.GatekeeperImpl implements Gatekeeper {

	private static final long serialVersionUID = 1L;

	public GatekeeperImpl(int gatekeeperPort, int agentInterfacePort, Authenticator authenticator,
			String nativeCodeVersion) throws RemoteException {
		super(gatekeeperPort, StartCXWS.makeClientSocketFactory(), StartCXWS.makeServerSocketFactory(),
				authenticator, nativeCodeVersion);
		// servicePort, an inherited field, is set only after the superclass constructor has
		// returned, so that constructor never sees agentInterfacePort.
		servicePort = agentInterfacePort;
	}
}
