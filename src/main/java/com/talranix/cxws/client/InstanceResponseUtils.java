/*
 * Converts a javax.wbem object path into an InstanceResponse, turning each key into a
 * PropertyValue and each nested path into a nested InstanceResponse.
 */
package com.talranix.cxws.client;

import com.talranix.cxws.jws.FromJws;

import java.util.Vector;

import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;

/** Conversions from javax.wbem objects to InstanceResponse values. */
public class InstanceResponseUtils
{
  /**
   * The path's namespace, class and keys; a key whose value is an object path becomes a nested
   * path.
   */
  public static InstanceResponse path(CIMObjectPath op)
  {
    Vector keys = op.getKeys();
    // A path with no key vector yields an empty values array.
    int n = keys == null ? 0 : keys.size();
    InstanceResponse.PropertyValue[] values = new InstanceResponse.PropertyValue[n];
    for (int i = 0; i < n; i++) {
      CIMProperty key = (CIMProperty)keys.elementAt(i);
      CIMValue cv = key.getValue();
      // The value's own type is used when present; the key's declared type is the fallback when
      // the value or its type is missing.
      CIMDataType t = cv != null && cv.getType() != null ? cv.getType() : key.getType();
      Object v = FromJws.value(cv);
      if (v instanceof CIMObjectPath) {
        // The recursion also handles a reference key whose path has reference keys of its own.
        v = path((CIMObjectPath)v);
      }
      boolean ref = t != null && t.isReferenceType();
      // The type text is the XML type name plus "[]" for arrays, e.g. "string[]"; only reference
      // types get the referenced class name as interp, and an unknown type leaves both null.
      values[i] = new InstanceResponse.PropertyValue(key.getName(),
                                                     t == null ? null : t.getXmlName() + (t.isArrayType() ? "[]" : ""),
                                                     ref ? t.getRefClassName() : null,
                                                     v);
    }
    return new InstanceResponse(op.getNameSpace(), op.getObjectName(), values);
  }

  private InstanceResponseUtils() {}
}
