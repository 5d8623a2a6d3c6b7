package com.talranix.cxws.agency;

import com.talranix.cxws.LoggingSymbols;
import com.talranix.cxws.exceptions.OperationTimeoutException;
import com.talranix.log.TalraNixLogger;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Request number plus FIFO of messages. Waiters time out relative to the last enqueue, not to when
 * they started waiting.
 */
public class MessageQueue implements LoggingSymbols
{
  private static TalraNixLogger logger = 
    TalraNixLogger.getLogger(MessageQueue.class.getName());

  // LOGGING_TIMEOUT is 1 minute by default
  public static final long LOGGING_TIMEOUT = 
    Integer.getInteger("cxws.agency.queue.loggingTimeout", 60000).longValue();

  // OPERATION_TIMEOUT is 10 minutes by default
  public static final long OPERATION_TIMEOUT = 
    Integer.getInteger("cxws.agency.queue.operationTimeout", 1000*60*10).longValue();


  /**
   * A SocketException subtype, so code handling socket failures also catches a closed queue, and
   * it carries the dispatcher.
   */
  public static class MessageQueueClosedException extends SocketException 
  { 
    private MessageDispatcher dispatcher;

    public MessageQueueClosedException(String msg, MessageDispatcher disp)
    {
      super(msg);
      dispatcher = disp;
    }

    public MessageDispatcher getDispatcher()
    {
      return dispatcher;
    }
  }

  protected short             requestNo;
  protected long              operationTimeout = 0;
  protected List              queue            = new ArrayList();
  protected long              lastMessage      = System.currentTimeMillis();
  private boolean             closed           = false;

  public MessageQueue(short requestNo)
  {
    this.requestNo       = requestNo;
    this.operationTimeout = OPERATION_TIMEOUT;
  }

  public MessageQueue(short requestNo, long operationTimeout)
  {
    this.requestNo       = requestNo;
    this.operationTimeout = operationTimeout;
  }

  public short getRequestNumber()
  {
    return requestNo;
  }

  public synchronized void enqueue(Message m)
  {
    queue.add(m);
    // Each enqueue restarts both the logging and the operation timeout.
    lastMessage = System.currentTimeMillis();
    notifyAll();
  }

  public synchronized void close()
  {
    if (!closed)
    {
      closed = true;
      logger.infoMessage("Closing MessageQueue " + getRequestNumber());
      
      notifyAll();
    }
  }

  public boolean isClosed()
  {
    return closed;
  }

  private void askForLogs(MessageDispatcher disp)
  {
    expressImpatience(disp);
    logger.infoMessage("Asking " + disp.getConnectionName() + " to write status to log.");
    try {
      disp.getMessageWriter().writeMessage((byte)0xFFFFFFCF);
    } catch (IOException e) {
      logger.warnMessage("Couldn't ask for logs on " + disp.getConnectionName(), e);
    }
  }

  private void expressImpatience(MessageDispatcher disp)
  {
    logger.infoMessage(" qq? " + disp.getConnectionName() + " " + getRequestNumber() 
      + " hasn't made progress in " 
      + (System.currentTimeMillis() - lastMessage) / 1000 + " second(s)."
    );
  }

  public synchronized com.talranix.cxws.agency.Message 
    getNextMessage(MessageDispatcher disp) 
    throws InterruptedException, SocketException,
           OperationTimeoutException
  {
    // A queue closed before the call throws even if messages are still pending; one closed during
    // the wait throws a plain SocketException instead.
    if (isClosed()) {
      throw new MessageQueueClosedException(
        "MessageQueue " + getRequestNumber() + " closed.",
        disp);
    } 

    // Loop until a message is available.  While waiting, we time out
    // once the operation timeout has passed since the last message, and
    // once the logging timeout has passed we ask the other end to write
    // its status to its log.
    while (true)
    {
      com.talranix.cxws.agency.Message result = getNextMessageNoBlocking();
      if (result != null) { 
        return result;
      } else {
        long now = System.currentTimeMillis();
        // How long should we wait?
        // If operationTimeout == 0, wait until notified.
        long howLongToWait;
        if (operationTimeout == 0) { // no timeout
          howLongToWait = 0;
        } else {
          if (now >= lastMessage + operationTimeout) { // time out!
            expressImpatience(disp);
            throw new OperationTimeoutException();
          } else {
            // With defaults, after 60 s without a message the other end is asked for logs. The
            // wait then runs to the 600 s mark, and each wakeup before then asks again.
            if (now >= lastMessage + LOGGING_TIMEOUT) { // need logs
              askForLogs(disp);
              // wait for the rest of the operation timeout
              howLongToWait = lastMessage + operationTimeout - System.currentTimeMillis();
            } else { // wait until the logging timeout
              howLongToWait = lastMessage + LOGGING_TIMEOUT - now;
            } 
          } 
        }
        // Object.wait rejects negative values, so a deadline already passed skips the wait and the
        // loop rechecks. With no operation timeout, a 0 here waits until notified.
        if (howLongToWait > 0 || operationTimeout == 0) {
          wait(howLongToWait);
        }
        if (isClosed()) {
          throw new SocketException(
            "MessageQueue " + getRequestNumber() + " closed."
          );
        }
      } 
    }
  }

  protected synchronized Message getNextMessageNoBlocking()
  {
    // Oldest first; returns null instead of blocking when empty.
    return queue.isEmpty() ? null : (Message)queue.remove(0);
  } 

  public synchronized void describeToLog(TalraNixLogger l,String queueIdentifier)
  {
    if ( queueIdentifier == null )
      queueIdentifier = "Message queue for reqno=" + getRequestNumber();
    l.infoMessage("  " + queueIdentifier + " has " + queue.size()
       + " message" + ((queue.size() == 1) ? "" : "s") + " pending"
       + ((queue.size() > 0) ? ":" : ".")
    );
    for (int i = 0; i < queue.size(); i++)
    {
      l.infoMessage("   Msg " + i + ": " + ((Message)(queue.get(i))).toString(true));
    }
  }

}
