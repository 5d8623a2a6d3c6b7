/*
 * Stand-in for the WBEM Services RMI client socket factory with timeouts
 * (org.wbemservices.wbem.cimom.adapters.client.rmi.TimedRMIClientSocketFactory), a host program
 * no registry serves: plain sockets whose connection attempt gives up after a timeout.
 */
package org.wbemservices.wbem.cimom.adapters.client.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class TimedRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {

    private static final long serialVersionUID = 1L;

    /** Milliseconds a connection attempt may take. */
    private static final int CONNECT_TIMEOUT = 30000;

    public TimedRMIClientSocketFactory() {
    }

    public Socket createSocket(String host, int port) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        return s;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
