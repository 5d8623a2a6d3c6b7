package com.talranix.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

public class TimedSocket {
  
  private static final int POLL_DELAY = 100;
  
  /**
   * Attempts to connect to host:port and returns the socket, or throws
   * InterruptedIOException if it took longer than delay milliseconds, or
   * IOException if some other error happened.
   * 
   * If the shuttingDown system property is true before a poll, null is
   * returned; if it becomes true while waiting, InterruptedIOException is
   * thrown (to assist in shutdown).
   */
  public static Socket getSocket(String host, int port, int delay)
    throws InterruptedIOException, IOException {
    // The connect runs on its own thread so this thread can poll it and give up after delay
    // milliseconds.
    SocketThread st = new SocketThread(host, port);
    st.start();
    int timer = 0;
    Socket sock = null;
    
    while(true) {
      if (shuttingDown()) {
        return null;
      }
      
      if (st.isConnected()) {
        sock = st.getSocket();
        break;
      }
      
      if (st.isError()) {
        // run() sets either the socket or the exception, never both, so the order of these two
        // checks only matters across polls.
        throw st.getException();
      }
      
      try {
        Thread.sleep(POLL_DELAY);
      } catch(InterruptedException ie) {
        // Do nothing
      }
      
      // Time is counted in whole polls, and an interrupted sleep still counts as one. With delay
      // 250, the timeout is thrown after the third sleep (timer 300); with delay 0, after the
      // first.
      timer += POLL_DELAY;
      if (shuttingDown() || timer > delay) {
        throw new InterruptedIOException("Could not connect for " + delay +
                                         " milliseconds");
      }
    }
    return sock;
  }
  
  private static boolean shuttingDown() {
    // True only when the system property "shuttingDown" equals "true", ignoring case.
    return Boolean.getBoolean("shuttingDown");
  }
  
  static class SocketThread extends Thread {
    /**
     * Volatile so the polling thread sees the socket once run() publishes it.
     */
    private volatile Socket connection = null;
    private String host = null;
    private int port = 0;
    private IOException exception = null;
    
    public SocketThread(String host, int port) {
      this.host = host;
      this.port = port;
    }
    
    public void run() {
      Socket sock = null;
      try {
        sock = new Socket(host, port);
      } catch (IOException ioe) {
        exception = ioe;
        return;
      }
      connection = sock;
    }
    
    public boolean isConnected() {
      if (connection == null)
        return false;
      else
        return true;
    }
    
    public boolean isError() {
      if (exception == null)
        return false;
      else
        return true;
    }
    
    public Socket getSocket() {
      return connection;
    }
    
    public IOException getException() {
      return exception;
    }
  }
}
