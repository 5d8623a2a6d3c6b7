/*
 * Checks the wire form of failure messages written by AgentMessageWriter and how JwsValueReader
 * turns them back into exceptions. roundTrip writes one failure with request number 42 into
 * memory, checks the seven-byte header, and hands the remaining bytes to readException. The tests
 * feed in different exception chains and compare the classes, messages, causes and system names
 * that come back.
 */
package com.talranix.cxws.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.agency.agent.AgentMessageWriter;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.MessageOnlyException;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.cxws.exceptions.RemotePartialFailureException;
import com.talranix.wbemext.client.JwsValueReader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * FAILURE / PARTIAL_FAILURE as AgentMessageWriter frames them ([code][reqno][length][chain]) and
 * PatronValueReader rebuilds them.
 */
public class FailureChainTest {

  private static Exception roundTrip(boolean partial, Throwable t) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    AgentMessageWriter w = new AgentMessageWriter(bytes, "test");
    w.writeFailure(partial, (short)42, t);
    byte[] a = bytes.toByteArray();
    ByteBuffer frame = ByteBuffer.wrap(a);
    // The header is one code byte, a short request number and an int length, seven bytes in all.
    byte code = frame.get();
    // The code byte alone tells a partial failure from a full one.
    assertEquals(partial ? Message.PARTIAL_FAILURE : Message.FAILURE, code);
    assertEquals(42, frame.getShort());
    // The length counts only the chain after the header; for example a 57-byte frame must carry
    // 50.
    assertEquals(a.length - 7, frame.getInt());
    // The reader gets only the payload; the code, a connection name and the request number are
    // passed to it separately.
    ByteBuffer payload = ByteBuffer.wrap(Arrays.copyOfRange(a, 7, a.length));
    // "localhost:4673" is the connection name that the partial-failure test below expects to find
    // as the system name.
    return new JwsValueReader("host").readException(code, payload, "localhost:4673", (short)42);
  }

  @Test
  public void chainIsRebuiltOutermostFirst() throws Exception {
    // IllegalStateException comes back as a MessageOnlyException keeping its message, while its
    // cause keeps its own class and class name.
    Exception e = roundTrip(false, new IllegalStateException("outer",
                                     new CimClassNotFoundException(null, "CIM_Gone")));
    assertEquals(MessageOnlyException.class, e.getClass());
    assertEquals("outer", e.getMessage());
    CimClassNotFoundException cause = (CimClassNotFoundException)e.getCause();
    assertEquals("CIM_Gone", cause.getClassName());
  }

  /** A checked exception travels by class name only and comes back through its no-arg ctor. */
  @Test
  public void plainCheckedExceptionKeepsItsClass() throws Exception {
    // Only the class name travels, so the message "not sent" is lost and comes back null.
    Exception e = roundTrip(false, new NotFoundException("not sent"));
    assertEquals(NotFoundException.class, e.getClass());
    assertNull(e.getMessage());
  }

  /** An exception class without a public constructor for its arguments is only named. */
  @Test
  public void unrebuildableClassBecomesMessageOnly() throws Exception {
    // The anonymous subclass is named after the test class, so the rebuilt message must start with
    // that name.
    Exception e = roundTrip(false, new Exception() { });
    assertEquals(MessageOnlyException.class, e.getClass());
    assertTrue(e.getMessage(), e.getMessage().startsWith(FailureChainTest.class.getName()));
  }

  /** A partial failure keeps its systems (sent as a String[]); any other is wrapped for the connection. */
  @Test
  public void partialFailures() throws Exception {
    // The cast below works, so a rebuilt PartialFailureException is also a
    // RemotePartialFailureException; index 1 gives the second system.
    Exception e = roundTrip(true, new PartialFailureException("half", "root/cimv2:CIM_X",
                                                              new String[] { "s1", "s2" }));
    assertEquals(PartialFailureException.class, e.getClass());
    assertEquals("s2", ((RemotePartialFailureException)e).getSystemName(1));
    // Any other exception sent as a partial failure comes back wrapped, naming the connection as
    // its only system and keeping the original as its cause.
    e = roundTrip(true, new RuntimeException("lost"));
    assertEquals(RemotePartialFailureException.class, e.getClass());
    assertEquals("localhost:4673", ((RemotePartialFailureException)e).getSystemName(0));
    assertEquals("lost", e.getCause().getMessage());
  }
}
