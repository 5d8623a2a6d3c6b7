/*
 * Starts an RMI registry on a free port and binds a gatekeeper under "Gatekeeper" that offers one
 * Echo service. The test then checks that Negotiator.get returns a working stub only for valid
 * credentials and an offered service name. tearDown unexports everything the test exported,
 * forcing it even if calls are pending, so the port and threads are released.
 */
package com.talranix.cxws.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talranix.cxws.main.ServerProcess;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.junit.After;
import org.junit.Test;

/** A client gets a service offered on a gatekeeper only with valid credentials. */
public class NegotiatorTest {

	public interface Echo extends Remote {
		String echo(String s) throws RemoteException;
	}

	public static class EchoImpl extends UnicastRemoteObject implements Echo {
		public EchoImpl() throws RemoteException {
		}

		public String echo(String s) {
			return "echo " + s;
		}
	}

	private Registry registry;
	private GatekeeperImpl gatekeeper;
	private EchoImpl echo;

	@After
	public void tearDown() throws Exception {
		UnicastRemoteObject.unexportObject(echo, true);
		UnicastRemoteObject.unexportObject(gatekeeper, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	@Test
	public void negotiatesOfferedServiceWithValidCredentials() throws Exception {
		int port = ServerProcess.freePort();
		registry = LocateRegistry.createRegistry(port);
		// Only user "user" with password "pw" is accepted.
		gatekeeper = new GatekeeperImpl(new GatekeeperImpl.Authenticator() {
			public boolean authenticate(String user, String password) {
				return "user".equals(user) && "pw".equals(password);
			}
		}, null);
		echo = new EchoImpl();
		gatekeeper.offer("Echo", echo);
		registry.rebind("Gatekeeper", gatekeeper);
		String url = "//127.0.0.1:" + port + "/Gatekeeper";

		Echo e = (Echo) Negotiator.get(url, "user", "pw", "Echo");
		assertEquals("echo hi", e.echo("hi"));
		try {
			// A wrong password surfaces as a RemoteException, while an unknown service name with
			// good credentials surfaces as NotBoundException, so the two failures can be told
			// apart.
			Negotiator.get(url, "user", "bad", "Echo");
			fail("wrong password accepted");
		} catch (RemoteException expected) {
		}
		try {
			Negotiator.get(url, "user", "pw", "Nothing");
			fail("unknown service handed out");
		} catch (NotBoundException expected) {
		}
	}
}
