/*
 * Turns the payload of a FAILURE or PARTIAL_FAILURE message into one exception. readException
 * reads links with the inherited readString, readCount and readValue, and passes each argument
 * through restore. It builds each link with rebuild and chains it as the cause of the previous
 * link. It then turns the outermost link into the returned Exception.
 */
package com.talranix.cxws.agency.patron;

import com.talranix.cxws.agency.Message;
import com.talranix.cxws.agency.ValueReader;
import com.talranix.cxws.exceptions.MessageOnlyException;
import com.talranix.cxws.exceptions.Reconstructable;
import com.talranix.cxws.exceptions.RemotePartialFailureException;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

/**
 * The patron's reader: value decoding is left to subclasses; this class rebuilds the agent's
 * exceptions from FAILURE and PARTIAL_FAILURE messages.
 */
public abstract class PatronValueReader extends ValueReader
{
  public PatronValueReader(String hostName)
  {
  }

  /**
   * The payload is a chain of links, outermost first, up to the end of the buffer: class name,
   * argument count, arguments. A Reconstructable class is rebuilt through its (Object[])
   * constructor, a link without arguments through the no-argument constructor, any other
   * through a (String) constructor; a class that can't be rebuilt here becomes a
   * MessageOnlyException naming it. Each link is the cause of the one before. A partial failure
   * that isn't already one is wrapped in a RemotePartialFailureException for the connection.
   */
  public Exception readException(byte code, ByteBuffer buff, String connectionName, short reqno)
  {
    // outer becomes the result; last is the newest link, which the next link is attached to as its
    // cause.
    Throwable outer = null;
    Throwable last = null;
    try {
      while (buff.hasRemaining()) {
        String className = readString(buff);
        int n = readCount(buff);
        Object[] args = new Object[n];
        for (int i = 0; i < n; i++) {
          args[i] = restore(readValue(buff));
        }
        Throwable t = rebuild(className, args);
        if (outer == null) {
          outer = t;
        } else {
          // initCause also throws IllegalArgumentException if a link would be its own cause;
          // either way this link stays unattached and decoding goes on.
          try {
            last.initCause(t);
          } catch (IllegalStateException e) {
            // the constructor already set a cause
          } catch (IllegalArgumentException e) {
          }
        }
        last = t;
      }
    } catch (Exception e) {
      // Only reading can fail here, since rebuild catches its own errors; the links decoded so far
      // stay attached as the cause.
      Exception bad = new MessageOnlyException("Undecodable " + Message.getCodeName(code)
                                               + " from " + connectionName + " on request "
                                               + reqno + ": " + e);
      if (outer != null) {
        bad.initCause(outer);
      }
      return bad;
    }
    Exception result;
    if (outer == null) {
      result = new MessageOnlyException(Message.getCodeName(code) + " from " + connectionName
                                        + " on request " + reqno);
    } else if (outer instanceof Exception) {
      result = (Exception)outer;
    } else {
      result = new MessageOnlyException(outer.toString());
      result.initCause(outer);
    }
    if (code == Message.PARTIAL_FAILURE
        && !(result instanceof RemotePartialFailureException)) {
      result = new RemotePartialFailureException(result.getMessage(),
                                                 new String[] { connectionName }, result);
    }
    return result;
  }

  /** Arrays come back as Object[]; one holding only strings was a String[]. */
  private static Object restore(Object v)
  {
    // Only an Object[] of strings and nulls is converted: {"a", null} becomes a String[], {"a", 1}
    // is kept as it is, and an empty Object[] becomes an empty String[].
    if (!(v instanceof Object[]) || v instanceof String[]) {
      return v;
    }
    Object[] a = (Object[])v;
    for (int i = 0; i < a.length; i++) {
      if (a[i] != null && !(a[i] instanceof String)) {
        return v;
      }
    }
    String[] s = new String[a.length];
    System.arraycopy(a, 0, s, 0, a.length);
    return s;
  }

  private static Throwable rebuild(String className, Object[] args)
  {
    try {
      Class c = Class.forName(className);
      if (Throwable.class.isAssignableFrom(c)) {
        if (Reconstructable.class.isAssignableFrom(c)) {
          Constructor k = c.getConstructor(new Class[] { Object[].class });
          return (Throwable)k.newInstance(new Object[] { args });
        }
        if (args.length == 0) {
          return (Throwable)c.getConstructor(new Class[0]).newInstance(new Object[0]);
        }
        // Only args[0] is passed, through String.valueOf, so a null argument arrives as "null" and
        // any later arguments are dropped.
        Constructor k = c.getConstructor(new Class[] { String.class });
        return (Throwable)k.newInstance(new Object[] { String.valueOf(args[0]) });
      }
    } catch (Exception e) {
      // not rebuildable here; described below
    } catch (LinkageError e) {
    }
    // Example: className "x.Y" with args {"disk full", 3} gives "x.Y: disk full, 3"; with no args
    // the message is just "x.Y".
    StringBuffer sb = new StringBuffer(className);
    for (int i = 0; i < args.length; i++) {
      sb.append(i == 0 ? ": " : ", ").append(args[i]);
    }
    return new MessageOnlyException(sb.toString());
  }
}
