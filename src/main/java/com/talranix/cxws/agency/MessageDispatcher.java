/*
 * Reads a stream of byte-coded messages from one socket on its own thread and routes each one:
 * some are answered at once by handle(), and others go, after authentication, to the shared
 * new-request queue or to a registered MessageQueue that matches the request number.
 * getVariableMessage() and getTwo() read length-prefixed and two-byte fields from the same stream,
 * and the rule that forms each message is given this dispatcher. Read timeouts drive a keep-alive:
 * after PING_INTERVAL of silence a message is sent to the peer, and after twice that the
 * connection is dropped. Teardown runs on the reader thread, which closes the socket, notifies
 * listeners and closes the queues.
 */
package com.talranix.cxws.agency;

import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.MDC;

public class MessageDispatcher 
  extends Thread
  implements MessageHandler
{
  protected static TalraNixLogger logger = 
    TalraNixLogger.getLogger(MessageDispatcher.class.getName());

  /**
   * Both values come from system properties and default to 60000 ms; a missing or unparsable
   * property also gives the default.
   */
  private static final int latency = Integer.getInteger("cxws.agency.latency", 60000).intValue();
  private static final int timeout = Integer.getInteger("cxws.agency.timeout", 60000).intValue();

  /**
   * The read timeout is the smaller of the two, so with both defaults it is 60000 ms; a smaller
   * latency makes timeouts fire more often, so processTimeout checks the silence more finely.
   */
  public static final int SOCKET_TIMEOUT = latency < timeout ? latency : timeout;
  public static final int PING_INTERVAL = timeout;

  public static final int AGENT_AS_CIMOM_PROTOCOL = 2;

  public static final int LATEST_PROTOCOL = AGENT_AS_CIMOM_PROTOCOL;
  /**
   * Static, so processPings() turns keep-alive sending and replying on or off for every dispatcher
   * in the JVM at once.
   */
  private static boolean processingPings = true;
      
  public static void processPings(boolean v) { processingPings = v; }

  /**
   * When set, isConnected() no longer requires sock.isConnected() to report true.
   */
  protected static boolean usingBrokenSslSockets = false;
  public static void setUsingBrokenSslSockets(boolean v) { usingBrokenSslSockets = v; }

  private Socket sock;
  protected InputStream istream;
  protected MessageWriter out;
  protected int protocol = LATEST_PROTOCOL;
  protected boolean authenticated; // subclasses use
  /**
   * Queues registered for single request numbers; findQueue searches them in order, so the first
   * queue with a matching number wins.
   */
  private List messageQueues = new ArrayList();
  
  private Context context;

  /**
   * Refreshed on every byte received, by run() and readAll(); processTimeout and the status log
   * measure silence from it.
   */
  private long lastContact = System.currentTimeMillis();

  private List listeners = new ArrayList();
  /**
   * Set once by close(); from then on isConnected() is false, so the reader loop ends and does the
   * real close.
   */
  private boolean closing = false;

  /**
   * Four-byte scratch buffer shared by getVariableMessage() and getTwo(); both are synchronized,
   * so their use of it does not interleave.
   */
  private ByteBuffer lenbuf = ByteBuffer.allocate(4);
  /**
   * Queue with request number 0 that takes every message whose rule handling is 1, whatever its
   * request number.
   */
  private MessageQueue newRequestQueue = new ActiveMessageQueue((short)0, 
                                                                this);
  
  public interface Listener
  {
    public void onClose(MessageDispatcher disp);
  }

  protected MessageDispatcher(Socket socket, MessageWriter out) 
    throws IOException
  {
    super("MessageDispatcher-" 
          + socket.getInetAddress().getHostAddress() 
          + ":" + socket.getPort());
    sock = socket;
    // Blocking reads now throw SocketTimeoutException after SOCKET_TIMEOUT ms, and run() turns
    // these into keep-alive checks.
    sock.setSoTimeout(SOCKET_TIMEOUT);
    istream = sock.getInputStream();
    this.out = out;
    authenticated = false;
  }

  public int getProtocol()
  {
    return protocol;
  }

  /**
   * A null listener is ignored; duplicates are kept, so a listener added twice is notified twice.
   */
  public synchronized void register(Listener l) 
  {
    if (l != null) {
      if (logger.isEnabledFor(TalraNixPriority.TRACE3)) {
        for (int ii = 0; ii < listeners.size(); ii++) {
          logger.trace3("Listener " + ii + " : " + listeners.get(ii));
        } 
      }
      listeners.add(l);
    } 
  }

  /**
   * Only marks the dispatcher as closing when called from another thread; the reader thread then
   * sees isConnected() turn false, or has its next timeout rethrown by processTimeout, and does
   * the real close in run()'s finally block. A second call does nothing.
   */
  public synchronized void close()
  {
    if (!closing) {
      closing = true;
      if (Thread.currentThread() == this) {
        reallyClose();
      } 
    } 
  }

  private synchronized void reallyClose()
  {
    if (!sock.isClosed()) {
      try {
        sock.close();
      } catch (IOException e) {
        logger.trace1(
          toString() + ": " + e.getMessage() + " while closing socket");
      } 
    } 
    try {
      istream.close();
    } catch (IOException e) {
      logger.trace1(toString() + ": " + e.getMessage() 
        + " while closing input stream");
    } 
    // The list is copied and cleared before the callbacks run, so when reallyClose runs again from
    // run()'s finally block, no listener is notified a second time.
    Object[] snoops = listeners.toArray();
    listeners.clear();
    for (int i = 0; i < snoops.length; i++)
    {
      // notify every listener that this dispatcher is closing
      ((Listener)snoops[i]).onClose(this);
    } 
    // Queues are closed after the listeners run; closing wakes any thread waiting in
    // getNextMessage, which then throws.
    newRequestQueue.close();
    if (messageQueues != null) {
      Object[] queues = messageQueues.toArray();
      messageQueues.clear();
      for (int i = 0; i < queues.length; i++)
      {
        ((MessageQueue)queues[i]).close();
      } 
    } 
  }

  public void run()
  {
    // Clears the provider entry in log4j's per-thread diagnostic context, which this thread may
    // have inherited from the thread that created it.
    MDC.remove("provider");

    try 
    {
      while (isConnected()) 
      {
        // Stays -1 when the read times out, so the dispatch below is skipped and the loop checks
        // isConnected() again.
        int b = -1;
        try {
          b = istream.read();
          if (b < 0) 
          {
            
            logger.infoMessage("End-of-stream detected from " 
              + getConnectionName());
            break;
          } 
        } catch (SocketTimeoutException sto) {
          // Returns normally while inside the keep-alive window; it rethrows once the peer has
          // been silent too long or close() has been called, which ends the loop through the outer
          // handler.
          processTimeout(sto);
        } catch (InterruptedIOException iio) {
          processTimeout(iio);
        } 
        if (b >= 0) 
        {
          try {
            lastContact = System.currentTimeMillis();
            dispatchMessage((byte)b);
          } catch (Throwable t) {
            // Any failure, including runtime exceptions and errors, is logged with the message
            // code and rethrown, which ends the connection.
            logger.warnMessage(t.getMessage() + " while dispatching message : "
                                                           + (byte) b);
            throw t;
          } 
        } else continue; 
      } 
      logger
        .infoMessage("Sayonara " + getConnectionName()
                                 + ": Loop exit, no longer connected.");
    } catch (Throwable e) {
      // The timeout may come from processTimeout rethrowing or from a body read inside
      // dispatchMessage; in either case the gap since lastContact is reported.
      if (e instanceof SocketTimeoutException) {
        logger.trace3("Socket timeout value is " + SOCKET_TIMEOUT);
        logger.trace3("", e);
        logger
          .warnMessage("Sayonara " + getConnectionName()
                                   + ": No contact in "
                                   + (System.currentTimeMillis() - lastContact)
                                   + " milliseconds.");
        
      } else if (sock.isClosed()) {
        logger.warnMessage("Sayonara " + getConnectionName()
                                       + ": Socket already closed, "
                                       + e.getMessage());
        
      } else if (e instanceof IOException) { 
        if (logger.isEnabledFor(TalraNixPriority.TRACE3)) {
          logger
            .warnMessage("Sayonara " + getConnectionName()
                                     + " (IO)",
                                     e);
          
        } else {
          logger
            .warnMessage("Sayonara " + getConnectionName() + ": (IO) " 
                                     + e.getMessage());
        
        } 
      } else {
        logger.warnMessage("Sayonara " + getConnectionName(), e);

      }
    } finally {
      // Runs on every exit path, so the socket, listeners and queues are torn down even after an
      // Error.
      reallyClose();
      if (isConnected()) {
        logger.infoMessage("Even after closing, message dispatcher for " 
                          + getConnectionName() + " is still connected.");
      }
      logger.trace1("MessageDispatcher thread " + getName() + " exits.");
    } 
  }

  /**
   * With the default PING_INTERVAL of 60000, 30000 ms of silence does nothing, 70000 ms writes
   * code 0xC0 to the peer, and 130000 ms rethrows and ends run(). Sending does not update
   * lastContact, so each timeout past one interval writes the message again.
   */
  private void processTimeout(IOException sto)
    throws IOException
  {
    // After close() is called from another thread, the next timeout ends the loop here.
    if (closing) {
      throw sto;
    } 
    if (processingPings) {
      long howLong = System.currentTimeMillis() - lastContact;
      if (howLong >= PING_INTERVAL) {
        if (howLong >= (2 * PING_INTERVAL)) {
          throw sto;
        }     
        out.writeMessage((byte)0xFFFFFFC0);
      } 
    } 
  }

  public String toString()
  {
    return getConnectionName();
  }

  public String getConnectionName()
  {
    return getConnectionAddress().getHostAddress() + ":" + sock.getPort();
  }

  public InetAddress getConnectionAddress()
  {
    return sock.getInetAddress(); 
  }

  /**
   * Uses the socket's remote address text when there is one, then the host address, then a fixed
   * placeholder.
   */
  public String getFullConnectionName()
  {
    SocketAddress remoteSocketAddress = sock.getRemoteSocketAddress();
    return
    ( remoteSocketAddress != null )
     ?
     remoteSocketAddress.toString()
     :
     ( ((sock.getInetAddress() != null) && 
        (sock.getInetAddress().getHostAddress() != null) 
       ) ?
       sock.getInetAddress().getHostAddress().toString()
       : "(Connection name unavailable)"
     );
  }

  public MessageWriter getMessageWriter()
  {
    return out;
  }

  /**
   * Loops because InputStream.read may return fewer bytes than asked for; -1 before len bytes
   * raises EOFException, and each partial read counts as contact. A read timeout in the middle
   * propagates to the caller.
   */
  private void readAll(byte[] bytes, int i, int len) throws IOException
  {
    for (int k = 0; k < len; ) {
      int nr = istream.read(bytes, i + k, len - k);
      if (nr < 0) {
        throw new EOFException(toString());
      } 
      lastContact = System.currentTimeMillis();
      k += nr;
    } 
  }

  private void readAll(byte[] bytes) throws IOException
  {
    readAll(bytes, 0, bytes.length);
  }

  /**
   * Reads a four-byte big-endian length and then that many bytes. The body buffer starts at no
   * more than 8192 bytes and doubles, capped at n, as each part fills: for n = 20000 it reads 8192
   * bytes, grows to 16384, then to 20000. A length of 0 gives an empty buffer, and a negative
   * length fails.
   */
  public synchronized ByteBuffer getVariableMessage() throws IOException
  {
    readAll(lenbuf.array());
    int n = lenbuf.getInt(0);
    if (n < 0) {
      throw new IOException(toString() + ": invalid message length " + n);
    }
    // Grow the buffer as data actually arrives rather than trusting the
    // announced length for a single up-front allocation.
    byte[] msg = new byte[Math.min(n, 8192)];
    readAll(msg);
    int k = msg.length;
    while (k < n) {
      // The long arithmetic keeps 2 * k from overflowing int when k is large.
      byte[] bigger = new byte[(int) Math.min((long) n, 2L * k)];
      System.arraycopy(msg, 0, bigger, 0, k);
      msg = bigger;
      readAll(msg, k, msg.length - k);
      k = msg.length;
    }
    return ByteBuffer.wrap(msg);
  }

  /**
   * Reuses the first two bytes of lenbuf and decodes them big-endian, which is ByteBuffer's
   * default order.
   */
  public synchronized short getTwo() throws IOException
  {
    readAll(lenbuf.array(), 0, 2);
    return lenbuf.getShort(0);
  }
  
  public long getLastContact()
  {
    return lastContact;
  }
  
  /**
   * All four checks must hold; close() flips the first one, and a closed writer also ends the
   * reader loop.
   */
  public boolean isConnected()
  {
    return !closing 
           && !sock.isClosed() 
           && (sock.isConnected()
               || usingBrokenSslSockets)
           && !out.isClosed();
  }

  /**
   * Ignored once the socket is closed, so such a queue is never added and is never closed by this
   * dispatcher.
   */
  public synchronized void register(com.talranix.cxws.agency.MessageQueue q) 
  {
    if (!sock.isClosed()) 
    {
      messageQueues.add(q);
    } 
  }

  public synchronized void unregister(com.talranix.cxws.agency.MessageQueue q)
  {
    messageQueues.remove(q);
  }

  /**
   * Handling 1 always maps to newRequestQueue; otherwise the rule takes a request number from the
   * message and the first registered queue with that number is used, or null is returned after the
   * discard is logged.
   */
  private synchronized MessageQueue findQueue(Message.ProcessingRule rule,
                                              Message m)
  {
    if (rule.getHandling() == 1) {
      return newRequestQueue; 
    }
    short reqno = rule.getRequestNumber(m);
    for (int i = 0; i < messageQueues.size(); i++) 
    {
      MessageQueue queue = (MessageQueue)messageQueues.get(i);
      if (queue.getRequestNumber() == reqno) {
        return queue;
      } 
    } 
    logger.infoMessage("No message queue for " + reqno 
                       + ", discarding " + m);
    
    return null;
  }

  /**
   * Messages with handling 0 are handled on the reader thread with no authentication check. All
   * others throw until a subclass sets authenticated, and that RuntimeException ends run() and
   * closes the connection.
   */
  protected void dispatchMessage(byte msgCode) throws IOException
  {
    Message.ProcessingRule rule = Message.getProcessingRule(msgCode);
    com.talranix.cxws.agency.Message msg = rule.formMessage(this);
    if (rule.getHandling() == 0) {
      handle(msg);
    } else {
      if (!authenticated)
        throw new RuntimeException("Can't dispatch " + msg 
          + " before authenticated.");
      com.talranix.cxws.agency.MessageQueue queue = findQueue(rule, msg);
      if (queue != null)
        queue.enqueue(msg);
    } 
  }

  /**
   * Answers code 0xC0 with 0xC1 only while processingPings is on, ignores 0xC1 and writes status
   * on 0xCF. Any other code throws, which ends the reader loop when handle() is called from
   * dispatchMessage. Write failures are logged, not thrown.
   */
  public void handle(Message m)
  {
    try {
      switch (m.getCode()) {
        case (byte)0xFFFFFFC0:
          if (processingPings) {
            out.writeMessage((byte)0xFFFFFFC1);
          }  
          break;
        case (byte)0xFFFFFFC1:
          break;
        case (byte)0xFFFFFFCF:
          writeStatusToLog();
          break;
        default:
          throw new RuntimeException("Unexpected message " + m);
      }
    } catch (IOException e) {
      logger.warnMessage("MessageDispatcher.handle fails on " + m, e);
    } 
  }

  /**
   * Created on first use through makeContext(), so subclasses can supply their own Context
   * subtype.
   */
  public Context getContext()
  {
    if (context == null) {
      context = makeContext();
    } 
    return context;
  } 

  protected Context makeContext()
  {
    return new Context(out);
  } 

  /**
   * An inner class, so each context is tied to the dispatcher that created it, and
   * getMessageDispatcher() returns that dispatcher.
   */
  public class Context { 
    private MessageWriter out;
    
    protected Context(MessageWriter out) { 
      this.out = out; 
    } 

    public MessageDispatcher getMessageDispatcher() { 
      return MessageDispatcher.this; 
    } 

    public MessageWriter getMessageWriter() { 
      return out; 
    } 
  }

  /**
   * Triggered by an incoming 0xCF message. Silence longer than two minutes is shown in whole
   * minutes and shorter silence in seconds: 150000 ms prints 2 minutes and 90000 ms prints 90
   * seconds.
   */
  public synchronized void writeStatusToLog() {
    logger.infoMessage("================================================ begin writeStatusToLog");
    logger.infoMessage(getName() + " dispatching for " + getFullConnectionName());
    long howLong = System.currentTimeMillis() - lastContact;
    logger.infoMessage(" Last contact: " 
      + ((howLong > (2 * 60000))
      ? ((howLong / 60000)+ " minutes ago")
      : ((howLong / 1000) + " seconds ago"))
    );
    logger.infoMessage(" Socket is"
      + (sock.isConnected() ? "" : " not")
      + " connected," + (sock.isClosed() ? "" : " not") + " closed."
    );
    logger.infoMessage(" MessageWriter is"
      + (out.isClosed() ? "" : " not") + " closed."
    );
    logger.infoMessage("");
    newRequestQueue.describeToLog(logger, "Message queue for new requests");
    logger.infoMessage("");
    logger.infoMessage(" " + messageQueues.size() 
        + " message queue" + ((messageQueues.size() == 1) ? "" : "s") 
        + " registered" + ((messageQueues.size() > 0) ?  ":" : ".")
    );
    for (int i=0; i < messageQueues.size(); i++) {
      ((MessageQueue)(messageQueues.get(i))).describeToLog(logger, null);
    }
    logger.infoMessage("");
    // Both arrays come from ActiveMessageQueue and are read at the same index, so threads[i] is
    // named next to queues[i]; null slots are left out of the count and skipped.
    Runnable[] queues = ActiveMessageQueue.getRunningQueues();
    String[] threads = ActiveMessageQueue.getThreadNames();
    int nqueues = countNonNull(queues);
    logger.infoMessage(" " + nqueues + " RunnableMessageQueue" 
      + ((nqueues == 1) ? "" : "s")
      + " actively processing" + ((nqueues > 0) ? ":" : ".")
    );
    for (int i = 0; i < queues.length; i++) {
      if (queues[i] instanceof ActiveMessageQueue) {
        logger.infoMessage("" 
         + ((queues[i] == newRequestQueue)
           ? "   New-request queue"
           : "  Queue for reqno=" + ((ActiveMessageQueue)(queues[i])).getRequestNumber()
          ) + " is running on " + threads[i]
        );
      }
    }
    writeMoreStatusToLog();
    logger.infoMessage("================================================ end writeStatusToLog");
  }

  /**
   * Hook that lets subclasses add their own status before the closing banner.
   */
  protected void writeMoreStatusToLog() { }


  /**
   * A null array throws NullPointerException; null entries are not counted.
   */
  public static int countNonNull(Object[] tasks) {
    int count = 0;
    for (int i=0; i < tasks.length; i++) {
      if (tasks[i] != null) count++;
    }
    return count;
  }

}
