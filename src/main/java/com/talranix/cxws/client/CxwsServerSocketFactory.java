/*
 * Supplies TLS listening sockets for RMI through the default SSLServerSocketFactory; two factories
 * count as the same when they bind the same address.
 */
package com.talranix.cxws.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * RMI server sockets over TLS for the agent's RMI interface, bound to one address (all when it is
 * null). The server's key comes from the JSSE defaults (javax.net.ssl.keyStore,
 * javax.net.ssl.keyStorePassword).
 */
public class CxwsServerSocketFactory implements RMIServerSocketFactory {

    private InetAddress bindAddress;

    public CxwsServerSocketFactory(InetAddress bindAddress) {
        this.bindAddress = bindAddress;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        // A backlog of 0 asks for the default backlog.
        return SSLServerSocketFactory.getDefault().createServerSocket(port, 0, bindAddress);
    }

    /**
     * Equality by bind address, two nulls being equal, with hashCode to match; RMI can then put
     * exports made with equal factories on one listening port.
     */
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass())
            return false;
        InetAddress a = ((CxwsServerSocketFactory) o).bindAddress;
        return bindAddress == null ? a == null : bindAddress.equals(a);
    }

    public int hashCode() {
        return bindAddress == null ? 0 : bindAddress.hashCode();
    }
}
