/*
 * Turns CxWS objects into InstanceResponse values that name the namespace, the class and a list of
 * typed property values. An instance becomes either a full response from all class properties or a
 * path response from key properties only, and a condition becomes a path response from the key
 * restrictions it holds. Any property value that is itself a CxInstance is replaced by that
 * instance's path response, so nested objects are identified by their keys rather than copied in
 * full. The logger is bound once, when the class loads.
 */
package com.talranix.cxws.client;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.util.ArrayList;
import java.util.Iterator;

/** Convert CxWS objects into InstanceResponse values. */
public class ToResponse {
  /**
   * Caches the Class found by name so the logger below can be named after this class.
   */
  static Class ownClass;
  private static TalraNixLogger logger = TalraNixLogger.getLogger((ownClass == null ? (ownClass = classForName("com.talranix.cxws.client.ToResponse")) : ownClass).getName());
///CLOVER:OFF


  /** Convert a CxInstance into an InstanceResponse carrying all of its
   * properties. */
  public static InstanceResponse instanceResponse(CxInstance inst) {
    CxClass cc = inst.getCimClass();
    return makeInstanceResponse(cc, cc.getProperties(), inst);
  }


  /** Build an InstanceResponse from explicit property assignments;
   * instance-valued properties are reduced to their paths. */
  public static InstanceResponse instanceResponse(CxClass cc, CxProperty.Assignment[] props) {
    InstanceResponse.PropertyValue pvarray[] = new InstanceResponse.PropertyValue[props.length];
    for (int i=0; i<props.length; i++) {
      CxProperty prop = props[i].getProperty();
      Object val = props[i].getValue();
      // A referenced instance is reduced to its key-only path, so a reference chain is followed
      // only through key properties.
      if (val instanceof CxInstance) {
        val = instanceResponseForPath((CxInstance)val);
      }
      // Entries keep the order of the given assignments, one per assignment, so a zero-length
      // input yields a response with no values.
      pvarray[i] = new InstanceResponse.PropertyValue(prop.getName(),
                                      prop.getType().getPortableTypeName(),
                                      prop.getType().getPortableTypeInterp(),
                                      val);
    }
    return new InstanceResponse(cc.getNamespace().getName(), cc.getName(),
                                pvarray);
  }


  /** Convert a CxInstance into an InstanceResponse carrying only its key
   * properties. */
  public static InstanceResponse instanceResponseForPath(CxInstance inst) {
    CxClass cc = inst.getCimClass();
    return makeInstanceResponse(cc, cc.getKeyProperties(), inst);
  }

  /**
   * Reads each property the iterator yields from inst, in iterator order, and builds one
   * PropertyValue per property; an empty iterator gives an empty value array.
   */
  private static InstanceResponse makeInstanceResponse(CxClass cc,
                                                Iterator props, CxInstance inst) {
    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
      logger.trace2("Entering makeInstanceResponse("+inst+")");
    }

    ArrayList propVals = new ArrayList();

    while (props.hasNext()) {
      CxProperty prop = (CxProperty)props.next();
      Object val = prop.get(inst);
      if (val instanceof CxInstance) {
        val = instanceResponseForPath((CxInstance)val);
      }
      propVals.add(
        new InstanceResponse.PropertyValue(prop.getName(), 
                                        prop.getType().getPortableTypeName(),
                                        prop.getType().getPortableTypeInterp(),
                                        val));
    }

    InstanceResponse.PropertyValue pvarray[] = 
           new InstanceResponse.PropertyValue[propVals.size()];
    // The array is presized to the list length, so toArray fills and returns that same array.
    pvarray = (InstanceResponse.PropertyValue[])
                  propVals.toArray(pvarray);
    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
      logger.trace2("Leaving makeInstanceResponse("+inst+")");
    }
    return new InstanceResponse(cc.getNamespace().getName(),
                                cc.getName(), pvarray);
  }

  public static InstanceResponse path(CxClass cc, CxCondition cond) {
    ArrayList propVals = new ArrayList();
    Iterator props = cc.getKeyProperties();

    while (props.hasNext()) {
      CxProperty prop = (CxProperty)props.next();
      // Key properties the condition does not restrict are left out, so for keys A and B with only
      // A restricted the path holds one value.
      if (cond.hasRestriction(prop)) {
        Object val = cond.getRestriction(prop);
        if (val instanceof CxInstance) {
          val = instanceResponseForPath((CxInstance)val);
        }
        propVals.add(
          new InstanceResponse.PropertyValue(prop.getName(),
                                       prop.getType().getPortableTypeName(),
                                       prop.getType().getPortableTypeInterp(),
                                       val));
      }
    }

    InstanceResponse.PropertyValue pvarray[] = 
           new InstanceResponse.PropertyValue[propVals.size()];
    pvarray = (InstanceResponse.PropertyValue[])
                  propVals.toArray(pvarray);
    return new InstanceResponse(cc.getNamespace().getName(),
                                cc.getName(), pvarray);
  }

  /** Return a path of an object based on the condition.  The condition
   * must be a direct equality condition for all key properties or
   * else the result is undefined (it may do something radically
   * wrong). */
  public static InstanceResponse path(CxCondition cond) {
    return path(cond.getDomain(), cond);
  }

  /**
   * Only static methods are offered, so no instances are made.
   */
  private ToResponse() {}

static Class classForName(String classname)
{
  try {
    return Class.forName(classname);
  } catch (ClassNotFoundException e) {
    // Wrapping keeps the ClassNotFoundException as the cause, and because the lookup runs in the
    // logger initializer the failure surfaces as an error loading this class.
    throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
  }
}

}
