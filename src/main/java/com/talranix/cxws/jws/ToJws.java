/*
 * Turns the model's types, values, instances, classes and failures into their javax.wbem
 * counterparts. type and scalarCode map a CxType to a CIMDataType. value, element and scalar build
 * CIMValues, calling objectName for references and instance1 for embedded objects, so reference
 * keys and embedded values recurse through the same methods. instance and convertClass assemble
 * whole objects from these pieces; both filter with listed and share property and qualifiers.
 * exception maps model failures to CIMException codes, and instance routes runtime failures
 * through it. Every member is static and nothing holds state.
 */
package com.talranix.cxws.jws;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifiable;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxType;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.InvalidParameterException;
import com.talranix.cxws.exceptions.MethodNotFoundException;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.exceptions.ProviderSpecificException;
import com.talranix.cxws.exceptions.WrongTypeException;

import java.util.Iterator;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMFlavor;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMMethod;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMParameter;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;

/**
 * Conversions from the model to javax.wbem objects. References become CIMObjectPaths, embedded
 * objects CIMInstances, datetime strings CIMDateTimes, arrays Vectors (inside CIMValue).
 */
public class ToJws
{
  /**
   * Arrays are tested first, so the scalar type decides the element kind. An array of references
   * becomes a reference-array type naming the referenced class, and any other array takes the
   * array code found for its scalar code. A scalar reference names its class, and everything else
   * is a predefined type. A type with no code makes scalarCode throw IllegalArgumentException.
   */
  public static CIMDataType type(CxType t)
  {
    if (t.isArrayType()) {
      CxType s = t.getScalarType();
      if (s.isReferenceType()) {
        return new CIMDataType(s.getReferenceClass().getName(),
                               CIMDataType.SIZE_REFERENCE_ARRAY);
      }
      return new CIMDataType(CIMDataType.findArrayType(scalarCode(s)));
    }
    if (t.isReferenceType()) {
      return new CIMDataType(t.getReferenceClass().getName());
    }
    return CIMDataType.getPredefinedType(scalarCode(t));
  }

  /**
   * Maps a non-array, non-reference type to its code by identity with the CxType constants. The
   * embedded test comes first, so any embedded type gives OBJECT whatever else it matches. A type
   * matching no constant throws IllegalArgumentException.
   */
  private static int scalarCode(CxType t)
  {
    if (t.isEmbeddedType()) return CIMDataType.OBJECT;
    if (t == CxType.STRING) return CIMDataType.STRING;
    if (t == CxType.BOOLEAN) return CIMDataType.BOOLEAN;
    if (t == CxType.CHAR16) return CIMDataType.CHAR16;
    if (t == CxType.DATETIME) return CIMDataType.DATETIME;
    if (t == CxType.REAL32) return CIMDataType.REAL32;
    if (t == CxType.REAL64) return CIMDataType.REAL64;
    if (t == CxType.SINT8) return CIMDataType.SINT8;
    if (t == CxType.SINT16) return CIMDataType.SINT16;
    if (t == CxType.SINT32) return CIMDataType.SINT32;
    if (t == CxType.SINT64) return CIMDataType.SINT64;
    if (t == CxType.UINT8) return CIMDataType.UINT8;
    if (t == CxType.UINT16) return CIMDataType.UINT16;
    if (t == CxType.UINT32) return CIMDataType.UINT32;
    if (t == CxType.UINT64) return CIMDataType.UINT64;
    throw new IllegalArgumentException("No javax.wbem type for " + t);
  }

  /**
   * A value without type information: a CIMValue passes through, a CxInstance becomes its object
   * path, an Object[] an array of converted elements; other values (model values, or what
   * JwsValueReader reads) are wrapped as they are. Null gives null.
   */
  public static CIMValue value(Object v)
  {
    if (v == null) {
      return null;
    }
    if (v instanceof CIMValue) {
      return (CIMValue)v;
    }
    return new CIMValue(element(v));
  }

  /**
   * Recursive: an Object[] inside an Object[] becomes a Vector inside a Vector. Every CxInstance
   * at any depth becomes an object path, never an embedded instance, because no type says
   * otherwise.
   */
  private static Object element(Object v)
  {
    if (v instanceof CxInstance) {
      return objectName((CxInstance)v);
    }
    if (v instanceof Object[]) {
      Object[] a = (Object[])v;
      Vector vec = new Vector(a.length);
      for (int i = 0; i < a.length; i++) {
        vec.addElement(element(a[i]));
      }
      return vec;
    }
    return v;
  }

  /** A value of a known model type. */
  private static CIMValue value(Object v, CxType t)
  {
    if (v == null) {
      return null;
    }
    // Unlike value(Object), the CIMValue here is built with the declared type, so an array Vector
    // is typed even when it is empty or holds null elements.
    CIMDataType jt = type(t);
    if (t.isArrayType()) {
      // A single value given for an array type is wrapped as a one-element array; a lone String
      // for a string array becomes a Vector of one String. Null elements stay null instead of
      // going through scalar.
      Object[] a = v instanceof Object[] ? (Object[])v : new Object[] { v };
      Vector vec = new Vector(a.length);
      for (int i = 0; i < a.length; i++) {
        vec.addElement(a[i] == null ? null : scalar(a[i], t.getScalarType()));
      }
      return new CIMValue(vec, jt);
    }
    return new CIMValue(scalar(v, t), jt);
  }

  private static Object scalar(Object v, CxType t)
  {
    // A CxInstance becomes a full instance (all properties, no qualifiers, no class origin) when
    // the type is embedded, and only its object path otherwise.
    if (v instanceof CxInstance) {
      return t.isEmbeddedType() ? (Object)instance1((CxInstance)v, false, false, null)
        : objectName((CxInstance)v);
    }
    // Only a String given for DATETIME is parsed into a CIMDateTime. Other values, including an
    // already built CIMDateTime, pass through unchanged.
    if (t == CxType.DATETIME && v instanceof String) {
      return new CIMDateTime((String)v);
    }
    return v;
  }

  public static CIMObjectPath className(CxClass cc)
  {
    // A class path carries the class name and its namespace's name, with no keys.
    return new CIMObjectPath(cc.getName(), cc.getNamespace().getName());
  }

  /** The instance's namespace, class and key values. */
  public static CIMObjectPath objectName(CxInstance inst)
  {
    CxClass cc = inst.getCimClass();
    CIMObjectPath op = className(cc);
    // Keys are added in the order getKeyProperties yields them, each converted with its declared
    // type, so a reference key becomes a nested CIMObjectPath built by this same method.
    for (Iterator i = cc.getKeyProperties(); i.hasNext();) {
      CxProperty p = (CxProperty)i.next();
      op.addKey(p.getName(), value(p.get(inst), p.getType()));
    }
    return op;
  }

  /**
   * The path of an object-path condition: its domain class and the key values it restricts
   * (keys it leaves open are missing).
   */
  public static CIMObjectPath objectName(CxCondition cond)
  {
    CxClass cc = cond.getDomain();
    CIMObjectPath op = className(cc);
    for (Iterator i = cc.getKeyProperties(); i.hasNext();) {
      CxProperty p = (CxProperty)i.next();
      // A key without a restriction is skipped. A condition fixing one of two keys yields a path
      // with one key, and nothing here checks that the path names a single instance.
      if (cond.hasRestriction(p)) {
        op.addKey(p.getName(), value(cond.getRestriction(p), p.getType()));
      }
    }
    return op;
  }

  public static CIMInstance instance(CxInstance inst) throws CIMException
  {
    return instance(inst, false, false, null);
  }

  /** propertyList null gives all properties, else only those named (any case). */
  public static CIMInstance instance(CxInstance inst, boolean includeQualifiers,
                                     boolean includeClassOrigin, String[] propertyList)
    throws CIMException
  {
    // instance1 signals failures as unchecked exceptions, such as the IllegalArgumentException
    // from scalarCode. Catching RuntimeException here makes each of them reach the caller as a
    // CIMException built by exception.
    try {
      return instance1(inst, includeQualifiers, includeClassOrigin, propertyList);
    } catch (RuntimeException e) {
      throw exception(e);
    }
  }

  private static CIMInstance instance1(CxInstance inst, boolean includeQualifiers,
                                       boolean includeClassOrigin, String[] propertyList)
  {
    CxClass cc = inst.getCimClass();
    // CIMInstance gets only the class name here; the namespace reaches the result through the
    // object path set at the end.
    CIMInstance ci = new CIMInstance(cc.getName());
    Vector props = new Vector();
    for (Iterator i = cc.getProperties(); i.hasNext();) {
      CxProperty p = (CxProperty)i.next();
      if (listed(p.getName(), propertyList)) {
        props.addElement(property(p, p.get(inst), includeQualifiers, includeClassOrigin));
      }
    }
    ci.setProperties(props);
    // Only the class's own qualifiers are attached at instance level; property qualifiers are
    // added per property by property.
    if (includeQualifiers) {
      ci.setQualifiers(qualifiers(cc));
    }
    // The path is built from every key property whatever propertyList says, so a key left out of
    // the list still appears in the path.
    ci.setObjectPath(objectName(inst));
    return ci;
  }

  /**
   * Package-visible so other classes here can apply the same filter. A null list admits every name
   * and an empty list admits none. Matching ignores case, so "Name" is found by "name".
   */
  static boolean listed(String name, String[] propertyList)
  {
    if (propertyList == null) {
      return true;
    }
    for (int i = 0; i < propertyList.length; i++) {
      if (name.equalsIgnoreCase(propertyList[i])) {
        return true;
      }
    }
    return false;
  }

  private static CIMProperty property(CxProperty p, Object v, boolean includeQualifiers,
                                      boolean includeClassOrigin)
  {
    CIMProperty cp = new CIMProperty(p.getName(), value(v, p.getType()));
    // The type is set explicitly because value(v, t) returns null for a null value, and the
    // property still needs its declared type.
    cp.setType(type(p.getType()));
    if (includeClassOrigin) {
      // The origin class is the property's domain, the class that declares it, which can differ
      // from the class being converted.
      cp.setOriginClass(p.getDomain().getName());
    }
    if (includeQualifiers) {
      cp.setQualifiers(qualifiers(p));
    }
    return cp;
  }

  private static Vector qualifiers(CxQualifiable q)
  {
    // Serves classes, properties, methods and parameters alike. Each value is converted with the
    // type of the qualifier's definition, not a type inferred from the value.
    CxQualifier[] qs = q.getQualifiers();
    Vector v = new Vector(qs.length);
    for (int i = 0; i < qs.length; i++) {
      CIMQualifier cq = new CIMQualifier(qs[i].getName(),
                                         value(qs[i].getValue(), qs[i].getDefinition().getType()));
      // The flavor bits always give two flavors plus an optional third. DISABLE_OVERRIDE chooses
      // DISABLEOVERRIDE over ENABLEOVERRIDE, RESTRICTED chooses RESTRICTED over TOSUBCLASS, and
      // TRANSLATE is added only when its bit is set. For example, flags holding only RESTRICTED
      // give ENABLEOVERRIDE and RESTRICTED.
      int f = qs[i].getFlavor();
      cq.addFlavor(new CIMFlavor((f & CxFlavor.DISABLE_OVERRIDE) != 0
                                 ? CIMFlavor.DISABLEOVERRIDE : CIMFlavor.ENABLEOVERRIDE));
      cq.addFlavor(new CIMFlavor((f & CxFlavor.RESTRICTED) != 0
                                 ? CIMFlavor.RESTRICTED : CIMFlavor.TOSUBCLASS));
      if ((f & CxFlavor.TRANSLATABLE) != 0) {
        cq.addFlavor(new CIMFlavor(CIMFlavor.TRANSLATE));
      }
      v.addElement(cq);
    }
    return v;
  }

  /**
   * localOnly keeps the properties and methods the class declares or overrides itself; the
   * property defaults become the properties' values.
   */
  public static CIMClass convertClass(CxClass cc, boolean localOnly, boolean includeQualifiers,
                                      boolean includeClassOrigin, String[] propertyList)
  {
    CIMClass jc = new CIMClass(cc.getName());
    // A root class gets an empty superclass name rather than null.
    jc.setSuperClass(cc.getSuperclass() == null ? "" : cc.getSuperclass().getName());
    if (includeQualifiers) {
      jc.setQualifiers(qualifiers(cc));
    }
    Vector props = new Vector();
    for (Iterator i = cc.getProperties(); i.hasNext();) {
      CxProperty p = (CxProperty)i.next();
      // With localOnly, a property counts as local only when its domain is cc itself, so inherited
      // properties are dropped. propertyList filters properties only, never methods.
      if ((!localOnly || p.getDomain() == cc) && listed(p.getName(), propertyList)) {
        props.addElement(property(p, p.getDefaultValue(), includeQualifiers,
                                  includeClassOrigin));
      }
    }
    jc.setProperties(props);
    Vector meths = new Vector();
    for (Iterator i = cc.getMethods(); i.hasNext();) {
      CxMethod m = (CxMethod)i.next();
      // Methods follow the same localOnly rule as properties: only those whose domain is cc are
      // kept.
      if (localOnly && m.getDomain() != cc) {
        continue;
      }
      CIMMethod jm = new CIMMethod(m.getName());
      jm.setType(type(m.getReturnType()));
      if (includeClassOrigin) {
        jm.setOriginClass(m.getDomain().getName());
      }
      if (includeQualifiers) {
        jm.setQualifiers(qualifiers(m));
      }
      // Parameters carry only a name, a type and, when asked, qualifiers; they get no values and
      // no origin class.
      CxParameter[] params = m.getParameters();
      Vector jparams = new Vector(params.length);
      for (int k = 0; k < params.length; k++) {
        CIMParameter jp = new CIMParameter(params[k].getName());
        jp.setType(type(params[k].getType()));
        if (includeQualifiers) {
          jp.setQualifiers(qualifiers(params[k]));
        }
        jparams.addElement(jp);
      }
      jm.setParameters(jparams);
      meths.addElement(jm);
    }
    jc.setMethods(meths);
    return jc;
  }

  /**
   * The CIMException for a failure, with the same codes as the CIM-XML service: a CIMException
   * passes through, a ProviderSpecificException is unwrapped to its cause.
   */
  public static CIMException exception(Throwable t)
  {
    // Order matters: an existing CIMException is returned as is. A ProviderSpecificException with
    // a cause is unwrapped recursively, so a cause that is itself a model exception gets that
    // exception's code; one without a cause falls through to the mapping below.
    if (t instanceof CIMException) {
      return (CIMException)t;
    }
    if (t instanceof ProviderSpecificException && t.getCause() != null) {
      return exception(t.getCause());
    }
    String id;
    // The class-, property- and method-not-found tests come before NotFoundException, so where one
    // of those types is also a NotFoundException it keeps its own code. Anything unmatched, such
    // as an IllegalArgumentException, gives CIM_ERR_FAILED.
    if (t instanceof NamespaceNotFoundException) {
      id = CIMException.CIM_ERR_INVALID_NAMESPACE;
    } else if (t instanceof CimClassNotFoundException) {
      id = CIMException.CIM_ERR_INVALID_CLASS;
    } else if (t instanceof PropertyNotFoundException) {
      id = CIMException.CIM_ERR_NO_SUCH_PROPERTY;
    } else if (t instanceof MethodNotFoundException) {
      id = CIMException.CIM_ERR_METHOD_NOT_FOUND;
    } else if (t instanceof NotFoundException) {
      id = CIMException.CIM_ERR_NOT_FOUND;
    } else if (t instanceof InvalidParameterException) {
      id = CIMException.CIM_ERR_INVALID_PARAMETER;
    } else if (t instanceof UnsupportedOperationException) {
      id = CIMException.CIM_ERR_NOT_SUPPORTED;
    } else if (t instanceof AlreadyExistsException) {
      id = CIMException.CIM_ERR_ALREADY_EXISTS;
    } else if (t instanceof WrongTypeException) {
      id = CIMException.CIM_ERR_TYPE_MISMATCH;
    } else {
      id = CIMException.CIM_ERR_FAILED;
    }
    // A null message falls back to toString. The original throwable is kept as the cause so its
    // stack trace stays reachable.
    CIMException e = new CIMException(id, t.getMessage() != null ? t.getMessage() : t.toString());
    e.initCause(t);
    return e;
  }

  private ToJws() {}
}
