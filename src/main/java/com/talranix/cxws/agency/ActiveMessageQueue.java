/*
 * Runs a message queue on a short-lived thread of its own and keeps a static table of the queues
 * now running. enqueue starts a thread only when none is active, and run drains the queue and
 * clears that flag under the same lock, so a message is never left waiting with no thread to take
 * it. Each running thread holds one table slot from enter to leave.
 */
package com.talranix.cxws.agency;

import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A message queue that handles its own messages: the first enqueue starts a (daemon) thread that
 * passes the messages to the handler one at a time in arrival order, and ends when the queue is
 * empty or closed. So messages of one queue never run concurrently, and a SET_NAMESPACE is done
 * before the requests behind it.
 */
public class ActiveMessageQueue extends MessageQueue implements Runnable
{
  private static TalraNixLogger logger =
    TalraNixLogger.getLogger(ActiveMessageQueue.class.getName());

  /**
   * Slots of running queues and their thread names. Slots are reused but never removed, so
   * getThreadNames is never shorter than an earlier getRunningQueues.
   */
  private static final List runningQueues = new ArrayList();
  private static final List threadNames = new ArrayList();
  /**
   * Counts every thread ever started, so that names such as ActiveMessageQueue-5-12 for request 5
   * stay distinct.
   */
  private static int threadCount = 0;

  private MessageHandler handler;
  /**
   * True from the moment a thread is started until that thread finds the queue empty or closed;
   * guarded by this queue's lock.
   */
  private boolean active = false;

  public ActiveMessageQueue(short reqno, MessageHandler handler)
  {
    super(reqno, 0);
    this.handler = handler;
  }

  public synchronized void enqueue(Message m)
  {
    super.enqueue(m);
    if (!active && !isClosed()) {
      active = true;
      Thread t = new Thread(this, "ActiveMessageQueue-" + getRequestNumber()
                            + "-" + nextThreadNumber());
      t.setDaemon(true);
      t.start();
    }
  }

  private static synchronized int nextThreadNumber()
  {
    return threadCount++;
  }

  public void run()
  {
    int slot = enter(this, Thread.currentThread().getName());
    try {
      for (;;) {
        Message m;
        // Taking a message and clearing active both happen under the lock enqueue holds, so an
        // enqueue racing with the end of the loop is either picked up here or sees active false
        // and starts a new thread.
        synchronized (this) {
          m = isClosed() ? null : getNextMessageNoBlocking();
          if (m == null) {
            active = false;
            return;
          }
        }
        try {
          // Runs outside the lock, so enqueue is not blocked while a message is handled; a throw
          // is logged and the loop goes on to the next message.
          handler.handle(m);
        } catch (Throwable t) {
          logger.warnMessage("Queue " + getRequestNumber() + " fails to handle " + m, t);
        }
      }
    } finally {
      leave(slot);
    }
  }

  private static int enter(Runnable q, String threadName)
  {
    synchronized (runningQueues) {
      int slot = runningQueues.indexOf(null);
      if (slot < 0) {
        slot = runningQueues.size();
        runningQueues.add(q);
        threadNames.add(threadName);
      } else {
        runningQueues.set(slot, q);
        threadNames.set(slot, threadName);
      }
      return slot;
    }
  }

  private static void leave(int slot)
  {
    synchronized (runningQueues) {
      // Only the queue is cleared; the thread name stays, so a freed slot still shows the last
      // thread that used it.
      runningQueues.set(slot, null);
    }
  }

  /** The queues now running, with nulls for idle slots; parallel to getThreadNames(). */
  public static Runnable[] getRunningQueues()
  {
    synchronized (runningQueues) {
      return (Runnable[])runningQueues.toArray(new Runnable[runningQueues.size()]);
    }
  }

  public static String[] getThreadNames()
  {
    synchronized (runningQueues) {
      return (String[])threadNames.toArray(new String[threadNames.size()]);
    }
  }
}
