/*
 * Frames outgoing messages in a reused in-memory buffer and writes each frame to the stream in one
 * go. Every write starts with begin, which checks closed and resets the frame. It then appends its
 * fields big-endian and ends with send, which logs the frame and writes it. Because the frame
 * buffer is shared, each writing method holds the writer's lock from begin to send.
 */
package com.talranix.cxws.agency;

import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes whole messages (see Message for the forms) to the connection. Each message is built
 * first and written with one write and a flush; all writes are synchronized on this writer.
 * After close or a failed write the writer is closed and writes throw.
 */
public class MessageWriter
{
  private static TalraNixLogger logger =
    TalraNixLogger.getLogger(MessageWriter.class.getName());

  private OutputStream ostream;
  protected String name;
  private boolean closed = false;
  /**
   * Holds one message at a time and is reset at each begin, so its contents are only valid while
   * the lock is held.
   */
  private ByteArrayOutputStream frame = new ByteArrayOutputStream();

  public MessageWriter(OutputStream ostream, String name)
  {
    this.ostream = ostream;
    this.name = name;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public synchronized void close()
  {
    if (!closed) {
      closed = true;
      try {
        ostream.close();
      } catch (IOException e) {
        logger.trace1(name + ": " + e.getMessage() + " while closing output stream");
      }
    }
  }

  /** A code without payload. */
  public synchronized void writeMessage(byte code) throws IOException
  {
    begin(code);
    // Payload-less codes such as the pings are logged only when TRACE3 is enabled as well as
    // TRACE2.
    send(code, (short)0, false, logger.isEnabledFor(TalraNixPriority.TRACE3));
  }

  /** A code and a short. */
  public synchronized void writeMessage(byte code, short two) throws IOException
  {
    begin(code);
    writeShort(two);
    send(code, two, true, true);
  }

  /** A code, the payload's length and the payload. */
  public synchronized void writeMessage(byte code, ValueWriter payload) throws IOException
  {
    begin(code);
    writeInt(payload.size());
    payload.writeTo(frame);
    send(code, (short)0, false, true);
  }

  /** A reply: code, request number, the payload's length and the payload. */
  protected synchronized void write(byte code, short reqno, ValueWriter payload)
    throws IOException
  {
    writeReply(code, reqno, payload, true);
  }

  public synchronized void writeWithoutLogging(byte code, short reqno, ValueWriter payload)
    throws IOException
  {
    writeReply(code, reqno, payload, false);
  }

  private void writeReply(byte code, short reqno, ValueWriter payload, boolean log)
    throws IOException
  {
    begin(code);
    writeShort(reqno);
    writeInt(payload.size());
    payload.writeTo(frame);
    send(code, reqno, true, log);
  }

  private void begin(byte code) throws IOException
  {
    if (closed) {
      throw new IOException(name + ": message writer closed, can't write "
                            + Message.getCodeName(code));
    }
    frame.reset();
    frame.write(code);
  }

  private void writeShort(short v)
  {
    // Big-endian: 0x1234 gives 0x12 then 0x34; the mask drops the sign bits that v >> 8 brings in
    // for negative values.
    frame.write(0xFF & (v >> 8));
    frame.write(0xFF & v);
  }

  private void writeInt(int v)
  {
    // High half first: 0x00012345 goes out as 00 01 23 45.
    writeShort((short)(v >> 16));
    writeShort((short)v);
  }

  private void send(byte code, short reqno, boolean hasReqno, boolean log)
    throws IOException
  {
    // The logged size is the whole frame: a reply with a 10-byte payload shows 17 bytes (code 1,
    // short 2, int 4, payload 10).
    if (log && logger.isEnabledFor(TalraNixPriority.TRACE2)) {
      logger.trace2(" -> " + name + " " + Message.getCodeName(code)
                    + (hasReqno ? " " + reqno : "")
                    + " (" + frame.size() + " bytes)");
    }
    try {
      frame.writeTo(ostream);
      ostream.flush();
    } catch (IOException e) {
      // A failed write marks the writer closed, so every later write fails at begin with the
      // closed-writer message.
      closed = true;
      throw e;
    }
  }
}
