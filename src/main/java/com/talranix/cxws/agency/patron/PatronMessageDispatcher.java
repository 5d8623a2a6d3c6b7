/*
 * Opens and owns the client side of an agent connection. makePatron parses the address and creates
 * the socket. It then drives the login exchange by hand on the calling thread before the reader
 * thread takes over. After that, requests are numbered by getNextRequestNumber. handle takes
 * WELCOME and INDICATION itself and passes every other code to the base dispatcher.
 */
package com.talranix.cxws.agency.patron;

import com.talranix.cxws.agency.Message;
import com.talranix.cxws.agency.MessageDispatcher;
import com.talranix.cxws.agency.MessageHandler;
import com.talranix.cxws.exceptions.LoginFailureException;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The client end of an agent connection. makePatron connects, logs in and sets the namespace
 * before the reader thread starts. The reader thread is a daemon, so an open connection does not
 * keep a client program alive.
 */
public class PatronMessageDispatcher extends MessageDispatcher
{
  public static final int DEFAULT_PORT = 4673;
  public static final String DEFAULT_NAMESPACE = "root/cimv2";

  /** The agent's suites (AgentMessageDispatcher.createServerSocket). */
  private static final String[] ANON_CIPHER_SUITES =
    { "SSL_DH_anon_WITH_RC4_128_MD5",
      "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
      "SSL_DH_anon_WITH_DES_CBC_SHA",
      "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
      "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA" };

  private String hostName;
  /**
   * The last number handed out, so the first request gets 1.
   */
  private short lastRequestNumber = 0;
  private MessageHandler indicationHandler;

  protected PatronMessageDispatcher(Socket socket, String hostName) throws IOException
  {
    // The writer's name, host:port, labels this connection in the writer's error and trace lines.
    super(socket, new PatronMessageWriter(socket.getOutputStream(),
                                          hostName + ":" + socket.getPort()));
    this.hostName = hostName;
    setDaemon(true);
  }

  /**
   * Connects to host[:port] (port 4673 by default), in clear when cxws.agent.inclear is true,
   * else over SSL with the agent's anonymous suites. Sends HELLO, reads WELCOME, sends
   * SET_NAMESPACE root/cimv2 and starts the reader thread. A refused login, a closed connection
   * or any I/O failure on the way gives a LoginFailureException.
   */
  public static PatronMessageDispatcher makePatron(String hostAddress, String user,
                                                   String password)
    throws LoginFailureException
  {
    String host = hostAddress;
    int port = DEFAULT_PORT;
    int colon = hostAddress.indexOf(':');
    // Only a single colon splits off a port: host:8000 uses port 8000, while text with two or more
    // colons is kept whole as the host, with port 4673.
    if (colon >= 0 && colon == hostAddress.lastIndexOf(':')) {
      host = hostAddress.substring(0, colon);
      try {
        // An empty or non-numeric port, as in host: or host:x, ends here before any connection is
        // made.
        port = Integer.parseInt(hostAddress.substring(colon + 1));
      } catch (NumberFormatException e) {
        throw new LoginFailureException("Bad port in " + hostAddress);
      }
    }
    Socket sock = null;
    boolean connected = false;
    try {
      sock = createSocket(host, port);
      PatronMessageDispatcher disp = new PatronMessageDispatcher(sock, host);
      PatronMessageWriter out = (PatronMessageWriter)disp.getMessageWriter();
      // The login runs before start(), so this thread reads the answer straight from the stream
      // with no reader thread taking bytes from it.
      out.hello(LATEST_PROTOCOL, user, password);
      int b = disp.istream.read();
      // End of stream right after HELLO means the agent closed the connection instead of
      // answering.
      if (b < 0) {
        throw new LoginFailureException("Login to " + hostAddress + " refused");
      }
      if ((byte)b != Message.WELCOME) {
        throw new LoginFailureException("Login to " + hostAddress + " answered by "
                                        + Message.getCodeName((byte)b));
      }
      // Hands the WELCOME whose code byte was read here to the dispatcher, so it is processed
      // before SET_NAMESPACE is sent and before the reader thread starts.
      disp.dispatchMessage((byte)b);
      out.setNamespace(DEFAULT_NAMESPACE);
      disp.start();
      connected = true;
      logger.infoMessage("Connected to agent " + disp.getConnectionName()
                         + " as " + user + ", protocol " + disp.getProtocol());
      return disp;
    } catch (IOException e) {
      throw new LoginFailureException("Login to " + hostAddress + " failed: " + e.getMessage());
    } finally {
      // Any failure before connected is set, including the LoginFailureExceptions thrown above,
      // closes the socket; on success the dispatcher keeps it.
      if (sock != null && !connected) {
        try {
          sock.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private static Socket createSocket(String host, int port) throws IOException
  {
    if (Boolean.getBoolean("cxws.agent.inclear")) {
      return new Socket(host, port);
    }
    try {
      // Uses the default key managers, trust managers and random source; the socket is then
      // limited to the anonymous suites listed above.
      SSLContext ctx = SSLContext.getInstance("SSL");
      ctx.init(null, null, null);
      SSLSocket sock = (SSLSocket)ctx.getSocketFactory().createSocket(host, port);
      sock.setEnabledCipherSuites(ANON_CIPHER_SUITES);
      // Handshaking now makes an SSL failure surface here, inside makePatron, as an IOException.
      sock.startHandshake();
      return sock;
    } catch (java.security.GeneralSecurityException e) {
      throw new IOException("No SSL: " + e);
    }
  }

  public String getHostName()
  {
    return hostName;
  }

  /** Never 0, the number of the new-request queue. */
  public synchronized short getNextRequestNumber()
  {
    // Skips 0 when the short wraps: after 32767 comes -32768, counting goes on up to -1, and then
    // comes 1.
    if (++lastRequestNumber == 0) {
      lastRequestNumber = 1;
    }
    return lastRequestNumber;
  }

  /** Receives the INDICATION messages (listener name, then the instance without type byte). */
  public void setIndicationHandler(MessageHandler handler)
  {
    indicationHandler = handler;
  }

  public void handle(Message m)
  {
    switch (m.getCode()) {
      case Message.WELCOME:
        // Keeps the lower of the protocol already held and the one the agent answers with; it is
        // never raised.
        if (m.getTwo() < protocol) {
          protocol = m.getTwo();
        }
        authenticated = true;
        return;
      case Message.INDICATION:
        if (indicationHandler != null) {
          indicationHandler.handle(m);
        } else {
          logger.infoMessage("No handler for " + m + " from " + getConnectionName());
        }
        return;
      default:
        super.handle(m);
    }
  }
}
