/*
 * Tests the conversion between the cxws object model and the javax.wbem CIM types in both
 * directions. The @BeforeClass method builds one namespace with a keyed class, a subclass of it
 * and a class whose only key is a reference, plus two instances that every test shares. The tests
 * then pass these through ToJws (instances, object names, classes, exceptions) and pass raw values
 * through FromJws, checking the results field by field. The fields are static and built once, so
 * no test may change t1 or l1.
 */
package com.talranix.cxws.jws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.cxws.exceptions.ProviderSpecificException;

import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToJwsTest {
  /**
   * thing declares Id, When and Counts, sub adds Extra on top of them, and link holds a reference
   * to a thing.
   */
  private static CxClass thing, sub, link;
  private static CxInstance t1, l1;
  /**
   * Stored in the cx model as a plain String; ToJws must turn it into an equal CIMDateTime, and
   * FromJws must turn that back into this same string.
   */
  private static final String WHEN = "20240102030405.000000+060";

  @BeforeClass
  public static void schema() throws Exception {
    CxNamespace ns = CxNamespace.getOrCreateNamespace("test/tojws");
    // Default FALSE, applicable to properties and references, with TO_SUBCLASS so that Jws_Sub
    // inherits the key mark checked on Id in classLocalOnlyAndQualifiers.
    CxQualifierDefinition key = new CxQualifierDefinition(ns, "Key", CxType.BOOLEAN, Boolean.FALSE,
        new String[] { "property", "reference" }, CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);
    CxQualifier[] k = { new CxQualifier(key, Boolean.TRUE, 0) };
    CxQualifier[] none = new CxQualifier[0];
    thing = new CxClass(ns, "Jws_Thing", null, none);
    thing.declareProperty("Id", CxType.STRING, k, null);
    thing.declareProperty("When", CxType.DATETIME, none, null);
    // The cx array type of UINT16, which the conversion is expected to report as
    // CIMDataType.UINT16_ARRAY.
    thing.declareProperty("Counts", CxType.UINT16.getArrayType(), none, null);
    // Jws_Thing is the superclass, so a conversion that includes inherited properties yields four:
    // Id, When, Counts and Extra.
    sub = new CxClass(ns, "Jws_Sub", thing, none);
    sub.declareProperty("Extra", CxType.BOOLEAN, none, null);
    link = new CxClass(ns, "Jws_Link", null, none);
    // The reference is itself the key, so the object name of l1 carries the whole path of t1 as
    // its Thing key.
    link.declareProperty("Thing", thing.getReferenceType(), k, null);

    // getDefaultValues gives an array indexed by property, set writes each value into its slot,
    // and the instance is built from the filled array.
    Object[] v = thing.getDefaultValues();
    thing.getProperty("Id").set(v, "t1");
    thing.getProperty("When").set(v, WHEN);
    thing.getProperty("Counts").set(v, new Object[] { new UnsignedInt16(1), new UnsignedInt16(2) });
    t1 = new CxInstance(thing, v);
    v = link.getDefaultValues();
    // The value is the CxInstance itself, and ToJws must turn it into a CIMObjectPath.
    link.getProperty("Thing").set(v, t1);
    l1 = new CxInstance(link, v);
  }

  @Test
  public void instanceValuesAndPaths() throws Exception {
    CIMInstance ci = ToJws.instance(t1);
    assertEquals("Jws_Thing", ci.getClassName());
    assertEquals(new CIMDateTime(WHEN), ci.getProperty("When").getValue().getValue());
    CIMValue counts = ci.getProperty("Counts").getValue();
    // The Object[] of UnsignedInt16 comes out as a Vector that keeps the order 1, 2.
    assertEquals(new Vector(java.util.List.of(new UnsignedInt16(1), new UnsignedInt16(2))), counts.getValue());
    assertEquals(CIMDataType.UINT16_ARRAY, counts.getType().getType());
    assertEquals("test/tojws", ci.getObjectPath().getNameSpace());

    CIMObjectPath ref = (CIMObjectPath)ToJws.instance(l1).getProperty("Thing").getValue().getValue();
    assertEquals("t1", ref.getKey("Id").getValue().getValue());
    // The path inside the converted property must equal the key in the link's own object name, so
    // both routes convert references the same way.
    assertEquals(ref, ToJws.objectName(l1).getKey("Thing").getValue().getValue());
    // The test expects the property list to match names without regard to case: "id" selects Id,
    // which leaves exactly one property.
    assertEquals(1, ToJws.instance(t1, false, false, new String[] { "id" }).getProperties().size());
  }

  @Test
  public void classLocalOnlyAndQualifiers() throws Exception {
    CIMClass all = ToJws.convertClass(sub, false, true, true, null);
    assertEquals("Jws_Thing", all.getSuperClass());
    // All four properties, three of them inherited, and the origin class of Id names the class
    // that declared it.
    assertEquals(4, all.getProperties().size());
    assertTrue(all.getProperty("Id").isKey());
    assertEquals("Jws_Thing", all.getProperty("Id").getOriginClass());
    // With the first flag set and the others cleared, only Extra, which Jws_Sub declares itself,
    // remains, and it has no qualifiers.
    CIMClass local = ToJws.convertClass(sub, true, false, false, null);
    assertEquals(1, local.getProperties().size());
    assertTrue(local.getProperty("Extra").getQualifiers().isEmpty());
  }

  @Test
  public void exceptionCodes() {
    // A missing class maps to INVALID_CLASS. A ProviderSpecificException maps by the exception it
    // wraps, here NOT_FOUND. Any other throwable maps to FAILED, and a CIMException passes through
    // unchanged.
    assertEquals(CIMException.CIM_ERR_INVALID_CLASS,
                 ToJws.exception(new CimClassNotFoundException(null, "X")).getID());
    assertEquals(CIMException.CIM_ERR_NOT_FOUND,
                 ToJws.exception(new ProviderSpecificException(new NotFoundException("x"))).getID());
    assertEquals(CIMException.CIM_ERR_FAILED, ToJws.exception(new IllegalStateException("x")).getID());
    CIMException same = new CIMException(CIMException.CIM_ERR_ACCESS_DENIED);
    assertEquals(same, ToJws.exception(same));
  }

  @Test
  public void fromJwsValues() {
    // A null value stays null rather than failing.
    assertNull(FromJws.value(null));
    // The array's elements are converted one by one: the CIMDateTime turns back into its string
    // and "s" stays as it is.
    Object[] a = (Object[])FromJws.value(new CIMValue(new Object[] { new CIMDateTime(WHEN), "s" }));
    assertArrayEquals(new Object[] { WHEN, "s" }, a);
    CIMObjectPath op = new CIMObjectPath("Jws_Thing");
    // Object paths come back unchanged.
    assertEquals(op, FromJws.value(new CIMValue(op)));
  }
}
