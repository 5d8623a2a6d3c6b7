/*
 * Encodes the client's requests into agent protocol payloads. Each request method resets the one
 * PatronValueWriter and writes the request number and the request's fields into it. It then passes
 * the writer to writeMessage, which frames it with the code and the length. Because that writer is
 * shared, every method holds the lock. PatronValueWriter adds instance paths, and the few
 * conditions the client may send, to what ValueWriter writes.
 */
package com.talranix.cxws.agency.patron;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.agency.Message;
import com.talranix.cxws.agency.MessageWriter;
import com.talranix.cxws.agency.ValueWriter;
import com.talranix.cxws.client.InstanceResponse;
import com.talranix.cxws.client.InstanceResponseUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.wbem.cim.CIMObjectPath;

/**
 * The patron's requests. A request's payload starts with its request number; the agent answers
 * on that number. All methods share one buffer, so each is synchronized.
 */
public class PatronMessageWriter extends MessageWriter
{
  /** Writes instance paths (InstanceResponse, CIMObjectPath) as keys-only instances. */
  private static class PatronValueWriter extends ValueWriter
  {
    protected boolean writeValueHook(Object value) throws IOException
    {
      // A CIMObjectPath is turned into an InstanceResponse first, so both kinds end up written in
      // the same path form.
      if (value instanceof CIMObjectPath) {
        value = InstanceResponseUtils.path((CIMObjectPath)value);
      }
      if (value instanceof InstanceResponse) {
        // Tag 31 is followed by the path: the class name, the key count, then a name and a value
        // for each key.
        write(31);
        writePath((InstanceResponse)value);
        // true tells the caller the value was written here; false means this hook wrote nothing.
        return true;
      }
      return false;
    }

    void writePath(InstanceResponse path) throws IOException
    {
      InstanceResponse.PropertyValue[] keys = path.getPropertyValues();
      writeString(path.getClassName());
      writeCount(keys.length);
      for (int i = 0; i < keys.length; i++) {
        writeString(keys[i].getName());
        // Key values go through writeValue, so a key that is itself a path comes back through the
        // hook.
        writeValue(keys[i].getValue());
      }
    }

    /** Only the constant conditions are sent by the patron. */
    void writeCondition(CxCondition cond)
    {
      if (cond != CxCondition.ALWAYS && cond != CxCondition.NEVER) {
        throw new UnsupportedOperationException("Can't send condition " + cond);
      }
      write(64);
      // Two bytes in all: 64, then 0xFF for ALWAYS or 0 for NEVER.
      write(cond == CxCondition.ALWAYS ? 0xFF : 0);
    }

    /** An equality per key, joined by ANDs; ALWAYS for a path without keys. */
    void writeKeyCondition(InstanceResponse path, int from) throws IOException
    {
      InstanceResponse.PropertyValue[] keys = path.getPropertyValues();
      // Reached only when the path has no keys (or from is past them), and the condition is then
      // ALWAYS.
      if (from >= keys.length) {
        writeCondition(CxCondition.ALWAYS);
        return;
      }
      // 68 comes before every equality but the last: keys a=1 and b=2 of class C give 68, 65 C a
      // 1, 65 C b 2, and three keys nest as 68 (k0) 68 (k1) (k2).
      if (from < keys.length - 1) {
        write(68);
      }
      write(65);
      writeString(path.getClassName());
      writeString(keys[from].getName());
      writeValue(keys[from].getValue());
      if (from < keys.length - 1) {
        writeKeyCondition(path, from + 1);
      }
    }
  }

  private PatronValueWriter writer = new PatronValueWriter();

  public PatronMessageWriter(OutputStream ostream, String name)
  {
    super(ostream, name);
  }

  private static String nonNull(String s)
  {
    return s == null ? "" : s;
  }

  public synchronized void hello(int protocol, String user, String password)
    throws IOException
  {
    // Clears what the previous request left in the shared writer.
    writer.reset();
    // The payload is protocol, user and password; a null user or password goes as an empty string.
    writer.writeShort((short)protocol);
    writer.writeString(nonNull(user));
    writer.writeString(nonNull(password));
    writeMessage(Message.HELLO, writer);
  }

  /** The namespace as its '/'-separated parts. */
  public synchronized void setNamespace(String namespace) throws IOException
  {
    // Backslashes count as separators and empty parts are dropped: root/cimv2 and \root\cimv2 both
    // give count 2, root, cimv2; an empty namespace gives count 0.
    String[] parts = namespace.replace('\\', '/').split("/");
    int n = 0;
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].length() > 0) n++;
    }
    writer.reset();
    // The count goes out first, so the parts are counted in a separate pass.
    writer.writeCount(n);
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].length() > 0) writer.writeString(parts[i]);
    }
    writeMessage(Message.SET_NAMESPACE, writer);
  }

  /** The agent answers with the listener's name, then sends INDICATION messages. */
  public synchronized void listen(short reqno) throws IOException
  {
    // A TWO-form message: the code and the request number, with no payload.
    writeMessage(Message.LISTEN, reqno);
  }

  public synchronized void enumerateInstancesEx(short reqno, int flags, String className,
                                                CxCondition cond)
    throws IOException
  {
    writer.reset();
    writer.writeShort(reqno);
    writer.writeInt(flags);
    writer.writeString(className);
    // Any condition other than ALWAYS or NEVER throws UnsupportedOperationException before
    // anything is sent; the partial payload is discarded by the next reset.
    writer.writeCondition(cond);
    writeMessage(Message.ENUM_INSTANCES_EX, writer);
  }

  /** The instances of the path's class whose keys equal the path's. */
  public synchronized void enumerateMatchingInstances(short reqno, int flags,
                                                      InstanceResponse path)
    throws IOException
  {
    writer.reset();
    writer.writeShort(reqno);
    writer.writeInt(flags);
    writer.writeString(path.getClassName());
    // The class name appears twice: once as the class to enumerate, and once inside each key
    // equality.
    writer.writeKeyCondition(path, 0);
    writeMessage(Message.ENUM_INSTANCES_EX, writer);
  }

  public synchronized void associators(short reqno, int flags, InstanceResponse path,
                                       String assocClass, String role,
                                       String resultClass, String resultRole)
    throws IOException
  {
    writer.reset();
    writer.writeShort(reqno);
    writer.writeInt(flags);
    // Null filters go as empty strings; the path's class and its key condition follow the four
    // filters.
    writer.writeString(nonNull(assocClass));
    writer.writeString(nonNull(role));
    writer.writeString(nonNull(resultClass));
    writer.writeString(nonNull(resultRole));
    writer.writeString(path.getClassName());
    writer.writeKeyCondition(path, 0);
    writeMessage(Message.ASSOCIATORS, writer);
  }

  /** A new instance of the class with these property values (names and values in step). */
  public synchronized void createInstance(short reqno, String className, String[] names,
                                          Object[] values)
    throws IOException
  {
    writer.reset();
    writer.writeShort(reqno);
    writer.writeString(className);
    // values must have at least names.length entries; each pair is written name first, then value.
    writer.writeCount(names.length);
    for (int i = 0; i < names.length; i++) {
      writer.writeString(names[i]);
      writer.writeValue(values[i]);
    }
    writeMessage(Message.CREATE_INSTANCE, writer);
  }

  /** The instance whose keys equal the path's. */
  public synchronized void deleteInstance(short reqno, InstanceResponse path) throws IOException
  {
    writer.reset();
    writer.writeShort(reqno);
    writer.writeKeyCondition(path, 0);
    writeMessage(Message.DELETE_INSTANCE, writer);
  }

  /** Flags: 1 names only, 0x10 direct subclasses only, 4 qualifiers, 8 class origin. */
  public synchronized void enumerateClasses(short reqno, String className, boolean namesOnly,
                                            boolean shallow, boolean includeQualifiers,
                                            boolean includeClassOrigin)
    throws IOException
  {
    writer.reset();
    writer.writeShort(reqno);
    // namesOnly and shallow together give 0x11; all four flags give 0x1D.
    writer.writeInt((namesOnly ? 1 : 0) | (shallow ? 0x10 : 0)
                    | (includeQualifiers ? 4 : 0) | (includeClassOrigin ? 8 : 0));
    writer.writeString(nonNull(className));
    writeMessage(Message.ENUM_CLASSES, writer);
  }

  /** localOnly has no flag in the protocol and is not sent. */
  public synchronized void getClass(short reqno, String className, boolean localOnly,
                                    boolean includeQualifiers, boolean includeClassOrigin)
    throws IOException
  {
    writer.reset();
    writer.writeShort(reqno);
    // Only two flag bits are used here: qualifiers and class origin together give 12.
    writer.writeInt((includeQualifiers ? 4 : 0) | (includeClassOrigin ? 8 : 0));
    writer.writeString(className);
    writeMessage(Message.GET_CLASS, writer);
  }

  /**
   * On the instance the path names (INVOKE), or on the class when the path has no keys
   * (INVOKE_STATIC). Arguments are positional; their names go as "".
   */
  public synchronized void invokeMethod(short reqno, InstanceResponse path, String method,
                                        Object[] inValues)
    throws IOException
  {
    // Decides both the message code and how the target is written: a bare class-name string, or
    // tag 31 and the full path.
    boolean onClass = path.getPropertyValues().length == 0;
    writer.reset();
    writer.writeShort(reqno);
    if (onClass) {
      writer.writeString(path.getClassName());
    } else {
      writer.write(31);
      writer.writePath(path);
    }
    writer.writeString(method);
    writer.writeCount(inValues.length);
    for (int i = 0; i < inValues.length; i++) {
      // Every argument is sent with an empty name, so only its order identifies it.
      writer.writeString("");
      writer.writeValue(inValues[i]);
    }
    writeMessage(onClass ? Message.INVOKE_STATIC : Message.INVOKE, writer);
  }
}
