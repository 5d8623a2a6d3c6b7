/*
 * Subclasses ServerSocket so that each constructor and the bind, accept, close, setSoTimeout and
 * setReuseAddress calls are written to the TalraNixLogger before or after being handed to the
 * superclass unchanged. Every line is tagged with the socket's identity hash, so interleaved
 * output from several sockets can be told apart. StreamingRmiIteratorImpl's socket factory creates
 * these instead of plain ServerSockets when socket tracing is switched on.
 */
package com.talranix.cxws.transport;

import com.talranix.log.TalraNixLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Debugging wrapper for a ServerSocket that logs its calls.
 */

public class LoggingServerSocket 
    extends ServerSocket {
    /**
     * One static logger is shared by every instance; the identity hash in log() keeps their lines
     * apart.
     */
    private static TalraNixLogger logger = TalraNixLogger.getLogger(LoggingServerSocket.class.getName());

    /**
     * The identity hash is used instead of toString because it stays the same whether or not the
     * socket is bound.
     */
    private void log(String msg) {
        logger.infoMessage("ServerSocket:" + System.identityHashCode(this) + " " + msg);
    }

    public LoggingServerSocket() 
        throws IOException {
        super();
        log("constructed");
    }

    public LoggingServerSocket(int port) 
        throws IOException {
        super(port);
        log("constructed;  port=" + port);
    }

    public LoggingServerSocket(int port, int backlog)
        throws IOException {
        super(port, backlog);
        log("constructed;  port=" + port + "; backlog=" + backlog);
    }

    public LoggingServerSocket(int port, int backlog, InetAddress bindAddr) 
        throws IOException {
        super(port, backlog, bindAddr);
        log("constructed;  port=" + port + "; backlog=" + backlog + "; bindAddr=" + bindAddr);
    }
        
    public void bind(SocketAddress endpoint) 
        throws IOException {
        // Logged before delegating, so the attempt is recorded even when super.bind throws.
        log("bind() endpoint=" + endpoint);
        super.bind(endpoint);
    }
    
    public void bind(SocketAddress endpoint, int backlog) 
        throws IOException {
        log("bind() endpoint=" + endpoint + "; backlog=" + backlog);
        super.bind(endpoint, backlog);
    }
    
    public Socket accept() 
        throws IOException {
        // Logged on entry and again on return, so an "entered" line with no matching "returns"
        // line marks a thread still blocked in accept.
        log("accept() entered");
        Socket s = super.accept();
        // The accepted socket's identity hash lets its later activity be matched to this accept.
        log("accept() returns " + s + " (" + System.identityHashCode(s) + ")");
        return s;
    }
    
    public void close() 
        throws IOException {
        // Logged before closing, so the call shows up even if super.close throws.
        log("close()");
        super.close();
    }
    
    public synchronized void setSoTimeout(int timeout) 
        throws SocketException {
        log("setSoTimeout(); timeout=" + timeout);
        super.setSoTimeout(timeout);
    }
    
    public void setReuseAddress(boolean on) 
        throws SocketException {
        log("setReuseAddress(); " + on);
        super.setReuseAddress(on);
    }
        
};
