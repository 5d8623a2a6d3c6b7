/*
 * Turns a javax.wbem CIMValue back into a plain Java value. value unwraps the CIMValue and convert
 * recurses through what it holds, so nested Vectors become nested Object[] arrays, and a CIMValue
 * found inside one is unwrapped the same way.
 */
package com.talranix.cxws.jws;

import java.util.Vector;

import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMValue;

/**
 * Conversions from javax.wbem values to the model's Java values (see ToJws for the other way).
 */
public class FromJws
{
  /**
   * The Java value of a CIMValue: null for null, an array (Vector) as an Object[], a CIMDateTime
   * as its datetime String; numbers, UnsignedIntN, strings, booleans and characters as they are.
   * A reference stays a CIMObjectPath and an embedded object a CIMInstance: no namespace is at
   * hand here, so a caller that needs a CxInstance resolves the path itself (the agent protocol
   * writes a CIMObjectPath as an instance path).
   */
  public static Object value(CIMValue v)
  {
    return v == null ? null : convert(v.getValue());
  }

  private static Object convert(Object o)
  {
    // Each element is converted as well; for example, a Vector of two CIMDateTimes becomes an
    // Object[] of two Strings.
    if (o instanceof Vector) {
      Vector vec = (Vector)o;
      Object[] a = new Object[vec.size()];
      for (int i = 0; i < a.length; i++) {
        a[i] = convert(vec.elementAt(i));
      }
      return a;
    }
    if (o instanceof CIMDateTime) {
      return o.toString();
    }
    if (o instanceof CIMValue) {
      return value((CIMValue)o);
    }
    return o;
  }

  private FromJws() {}
}
