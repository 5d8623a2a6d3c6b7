/*
 * Defines the protocol's message codes and, for each code, how the rest of the message is read off
 * the connection and where it is handled. The static tables map a code byte to its name and its
 * ProcessingRule. For an incoming code the dispatcher looks up the rule, formMessage reads the
 * remaining bytes through the dispatcher, and the handling number decides where the message goes.
 * Message itself only holds what was read, together with the dispatcher's context.
 */
package com.talranix.cxws.agency;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One message of the agent protocol: a code byte and what its processing rule reads after it.
 *
 * Forms on the wire (all numbers big-endian):
 * <ul>
 * <li>NONE: the code byte only (pings);
 * <li>TWO: code, short (a request number, or the protocol in WELCOME);
 * <li>VARIABLE: code, int length, payload;
 * <li>REQUEST: the same, the payload starting with its short request number, which stays in the
 * buffer (the agent reads it first);
 * <li>REPLY: code, short request number, int length, payload; the buffer holds the payload only.
 * </ul>
 * Handling 0 runs on the reader thread, 1 goes to the dispatcher's new-request queue, 2 to the
 * queue registered under the request number.
 */
public class Message
{
  public static final byte HELLO = (byte)0x80;
  public static final byte SET_NAMESPACE = (byte)0x82;
  public static final byte CANCEL = (byte)0x83;
  public static final byte VERSION = (byte)0x84;
  public static final byte LISTEN = (byte)0x85;
  public static final byte ENUM_INSTANCES = (byte)0x88;
  public static final byte CREATE_INSTANCE = (byte)0x8A;
  public static final byte SET_PROPERTIES = (byte)0x8B;
  public static final byte DELETE_INSTANCE = (byte)0x8C;
  public static final byte INVOKE = (byte)0x8D;
  public static final byte INVOKE_STATIC = (byte)0x8E;
  public static final byte WELCOME = (byte)0x91;
  public static final byte END = (byte)0x98;
  public static final byte VALUE = (byte)0x99;
  public static final byte FAILURE = (byte)0x9A;
  public static final byte PARTIAL_FAILURE = (byte)0x9B;
  public static final byte INDICATION = (byte)0x9D;
  public static final byte METHOD_RESPONSE = (byte)0x9E;
  public static final byte GET_CLASS = (byte)0xA0;
  public static final byte ENUM_CLASSES = (byte)0xA1;
  public static final byte ENUM_INSTANCES_EX = (byte)0xA2;
  public static final byte ASSOCIATORS = (byte)0xA3;
  public static final byte PING = (byte)0xC0;
  public static final byte PONG = (byte)0xC1;
  public static final byte WRITE_STATUS = (byte)0xCF;

  static final int NONE = 0;
  static final int TWO = 1;
  static final int VARIABLE = 2;
  static final int REQUEST = 3;
  static final int REPLY = 4;

  /**
   * Both tables are indexed by the code as an unsigned byte: HELLO is (byte)0x80, which is -128,
   * and it lands at index 128.
   */
  private static final ProcessingRule[] rules = new ProcessingRule[256];
  private static final String[] names = new String[256];

  private static void define(byte code, String name, int form, int handling)
  {
    rules[0xFF & code] = new ProcessingRule(code, form, handling);
    names[0xFF & code] = name;
  }

  static {
    // HELLO, WELCOME and the three payload-less codes are handled on the reader thread itself.
    define(HELLO, "HELLO", VARIABLE, 0);
    define(WELCOME, "WELCOME", TWO, 0);
    // SET_NAMESPACE, VERSION, LISTEN and INDICATION go to the new-request queue with the requests,
    // so they are handled in arrival order with them.
    define(SET_NAMESPACE, "SET_NAMESPACE", VARIABLE, 1);
    define(VERSION, "VERSION", TWO, 1);
    define(LISTEN, "LISTEN", TWO, 1);
    define(INDICATION, "INDICATION", VARIABLE, 1);
    define(ENUM_INSTANCES, "ENUM_INSTANCES", REQUEST, 1);
    define(ENUM_INSTANCES_EX, "ENUM_INSTANCES_EX", REQUEST, 1);
    define(ASSOCIATORS, "ASSOCIATORS", REQUEST, 1);
    define(INVOKE, "INVOKE", REQUEST, 1);
    define(INVOKE_STATIC, "INVOKE_STATIC", REQUEST, 1);
    define(CREATE_INSTANCE, "CREATE_INSTANCE", REQUEST, 1);
    define(SET_PROPERTIES, "SET_PROPERTIES", REQUEST, 1);
    define(DELETE_INSTANCE, "DELETE_INSTANCE", REQUEST, 1);
    define(ENUM_CLASSES, "ENUM_CLASSES", REQUEST, 1);
    define(GET_CLASS, "GET_CLASS", REQUEST, 1);
    // CANCEL and the replies go through the queue registered under their request number, not
    // through the new-request queue.
    define(CANCEL, "CANCEL", TWO, 2);
    define(VALUE, "VALUE", REPLY, 2);
    define(END, "END", TWO, 2);
    define(FAILURE, "FAILURE", REPLY, 2);
    define(PARTIAL_FAILURE, "PARTIAL_FAILURE", REPLY, 2);
    define(METHOD_RESPONSE, "METHOD_RESPONSE", REPLY, 2);
    define(PING, "PING", NONE, 0);
    define(PONG, "PONG", NONE, 0);
    define(WRITE_STATUS, "WRITE_STATUS", NONE, 0);
  }

  /**
   * The name of a message code, or the code in hex when it has none (value type codes also come
   * here in error messages).
   */
  public static String getCodeName(byte code)
  {
    String name = names[0xFF & code];
    // The 0x100 keeps a leading zero: code 0x0A becomes 0x10a, substring(1) gives 0a, and the text
    // is 0x0a.
    return name != null ? name
      : "0x" + Integer.toHexString(0x100 | (0xFF & code)).substring(1);
  }

  /**
   * Unknown codes get a rule with no payload and handling 0, so that handle() rejects them and
   * the connection ends.
   */
  public static ProcessingRule getProcessingRule(byte code)
  {
    ProcessingRule rule = rules[0xFF & code];
    // A fresh rule on each call; the tables keep only the defined codes, so getCodeName still
    // prints such a code in hex.
    return rule != null ? rule : new ProcessingRule(code, NONE, 0);
  }

  public static class ProcessingRule
  {
    private final byte code;
    private final int form;
    private final int handling;

    ProcessingRule(byte code, int form, int handling)
    {
      this.code = code;
      this.form = form;
      this.handling = handling;
    }

    public int getHandling()
    {
      return handling;
    }

    public short getRequestNumber(Message m)
    {
      return m.getRequestNumber();
    }

    public Message formMessage(MessageDispatcher disp) throws IOException
    {
      // Forms without a short leave it 0, and forms without a payload leave the buffer null, so a
      // NONE message reads nothing past its code.
      short two = 0;
      ByteBuffer buff = null;
      switch (form) {
        case TWO:
          two = disp.getTwo();
          break;
        case VARIABLE:
          buff = disp.getVariableMessage();
          break;
        case REQUEST:
          buff = disp.getVariableMessage();
          // getShort(0) is an absolute read, so the position stays at 0; a payload shorter than
          // two bytes leaves the request number 0.
          if (buff.limit() >= 2) {
            two = buff.getShort(0);
          }
          break;
        case REPLY:
          // On the wire the short comes before the length, so it is read first, then the
          // length-prefixed payload.
          two = disp.getTwo();
          buff = disp.getVariableMessage();
          break;
        default:
          break;
      }
      return new Message(code, two, buff, disp.getContext());
    }
  }

  private final byte code;
  private final short two;
  private ByteBuffer buffer;
  private final int size;
  private final MessageDispatcher.Context context;

  public Message(byte code, short two, ByteBuffer buffer,
                 MessageDispatcher.Context context)
  {
    this.code = code;
    this.two = two;
    this.buffer = buffer;
    // Kept apart from the buffer, so toString can still report the size after consumed().
    this.size = buffer == null ? 0 : buffer.limit();
    this.context = context;
  }

  public byte getCode()
  {
    return code;
  }

  /** Array-backed, position 0 at first; null after consumed(). */
  public ByteBuffer getBuffer()
  {
    return buffer;
  }

  /** The payload has been read: drop it. The code and the short stay. */
  public void consumed()
  {
    buffer = null;
  }

  public short getTwo()
  {
    return two;
  }

  /** The request number, whichever form carried it (0 for messages without one). */
  public short getRequestNumber()
  {
    return two;
  }

  public MessageDispatcher.Context getContext()
  {
    return context;
  }

  public String toString()
  {
    return toString(false);
  }

  public String toString(boolean verbose)
  {
    ProcessingRule rule = getProcessingRule(code);
    StringBuffer sb = new StringBuffer(getCodeName(code));
    // WELCOME is a TWO form whose short is a protocol, so it is labelled protocol= instead of
    // reqno=.
    if (rule.form == TWO || rule.form == REQUEST || rule.form == REPLY) {
      sb.append(code == WELCOME ? " protocol=" : " reqno=").append(two);
    }
    if (rule.form == VARIABLE || rule.form == REQUEST || rule.form == REPLY) {
      sb.append(" (").append(size).append(" bytes");
      if (buffer == null) {
        sb.append(", consumed");
      }
      sb.append(')');
      // HELLO carries the password, so its bytes are not shown.
      if (verbose && buffer != null && code != HELLO) {
        byte[] a = buffer.array();
        // Reads the backing array from index 0 up to size, which is why the buffer must be
        // array-backed from offset 0; each line holds 16 two-digit hex bytes, so byte -1 prints as
        // ff.
        for (int i = 0; i < size; i++) {
          sb.append(i % 16 == 0 ? "\n    " : " ");
          sb.append(Integer.toHexString(0x100 | (0xFF & a[i])).substring(1));
        }
      }
    }
    return sb.toString();
  }
}
