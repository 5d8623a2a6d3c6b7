/*
 * Supplies TLS client sockets for RMI: each connection is opened through the default
 * SSLSocketFactory, and the factory is Serializable so it can travel with a remote stub.
 */
package com.talranix.cxws.client;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.SSLSocketFactory;

/**
 * RMI client sockets over TLS for the agent's RMI interface. The peer is trusted through the
 * JSSE defaults (javax.net.ssl.trustStore, javax.net.ssl.trustStorePassword).
 */
public class CxwsClientSocketFactory implements RMIClientSocketFactory, Serializable {

    private static final long serialVersionUID = 1L;

    public CxwsClientSocketFactory() {
    }

    public Socket createSocket(String host, int port) throws IOException {
        return SSLSocketFactory.getDefault().createSocket(host, port);
    }

    /**
     * Having no state, all instances are equal, with hashCode to match, since RMI compares socket
     * factories.
     */
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
