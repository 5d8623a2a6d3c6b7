/*
 * Holds a CIM instance or path in serializable fields that use no javax.wbem types. PropertyValue
 * carries each property's name, type text and value, and toString renders the whole as path-like
 * text.
 */
package com.talranix.cxws.client;

import java.io.Serializable;

/**
 * A portable instance or instance path: namespace, class name and named property values. A
 * reference value is itself an InstanceResponse (a path).
 */
public class InstanceResponse implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static class PropertyValue implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private String name;
    private String portableTypeName;
    private String portableTypeInterp;
    /**
     * Kept as given: neither checked nor copied, and null is allowed.
     */
    private Object value;

    /**
     * portableTypeName is the CIM type name ("uint16", "string[]", "reference"),
     * portableTypeInterp the referenced class for references, "EmbeddedObject" for embedded
     * objects, else null; either may be null when not known.
     */
    public PropertyValue(String name, String portableTypeName,
                         String portableTypeInterp, Object value)
    {
      this.name = name;
      this.portableTypeName = portableTypeName;
      this.portableTypeInterp = portableTypeInterp;
      this.value = value;
    }

    public String getName() { return name; }
    public String getPortableTypeName() { return portableTypeName; }
    public String getPortableTypeInterp() { return portableTypeInterp; }
    public Object getValue() { return value; }

    public String toString()
    {
      // Strings are quoted and anything else goes through String.valueOf: "disk1" prints as
      // Name="disk1", 3 as K2=3, null as K2=null, and a nested InstanceResponse as its own path
      // text.
      return name + "=" + (value instanceof String ? "\"" + value + "\"" : String.valueOf(value));
    }
  }

  private String namespace;
  private String className;
  private PropertyValue[] values;

  public InstanceResponse(String namespaceName, String className, PropertyValue[] values)
  {
    this.namespace = namespaceName;
    this.className = className;
    // null becomes an empty array, so toString and callers of getPropertyValues need no null
    // check; a non-null array is kept, not copied.
    this.values = values == null ? new PropertyValue[0] : values;
  }

  public String getNamespace() { return namespace; }
  public String getClassName() { return className; }
  public PropertyValue[] getPropertyValues() { return values; }

  /** ns:Class.K1="v",K2=3 (without "ns:" when there is no namespace). */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (namespace != null && namespace.length() > 0) {
      sb.append(namespace).append(':');
    }
    sb.append(className);
    for (int i = 0; i < values.length; i++) {
      // Example: namespace "root/cimv2", class CIM_Disk and values DeviceID="d1" and Id=3 give
      // root/cimv2:CIM_Disk.DeviceID="d1",Id=3; with no values only the class name follows the
      // namespace.
      sb.append(i == 0 ? '.' : ',').append(values[i]);
    }
    return sb.toString();
  }
}
