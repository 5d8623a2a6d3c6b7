package javax.wbem.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class CIMValueTest {

    /** Types come from the Java class; arrays are Vectors; toString is the MOF literal without braces. */
    @Test
    public void valuesAndTypes() {
        CIMValue arr = new CIMValue(new Object[] { "a", "b\"c" });
        assertTrue(arr.getValue() instanceof Vector);
        assertEquals(CIMDataType.STRING_ARRAY, arr.getType().getType());
        assertTrue(arr.getType().isArrayType());
        assertEquals("\"a\", \"b\\\"c\"", arr.toString());
        assertEquals("{\"a\", \"b\\\"c\"}", arr.toMOF());
        assertEquals(2, arr.size());
        assertEquals(CIMDataType.UINT16, new CIMValue(new UnsignedInt16(5)).getType().getType());
        assertEquals("uint16", new CIMValue(new UnsignedInt16(5)).getType().toString());
        assertEquals("20240101000000.000000+000",
                new CIMValue(new CIMDateTime("20240101000000.000000+000")).toString());
        CIMValue ref = new CIMValue(new CIMObjectPath("CIM_X"));
        assertTrue(ref.getType().isReferenceType());
        assertEquals("CIM_X", ref.getType().getRefClassName());
        CIMDataType refArray = new CIMDataType("CIM_X", -2);
        assertTrue(refArray.isArrayType() && refArray.isReferenceType());
        assertEquals(CIMDataType.findArrayType(CIMDataType.CHAR16),
                CIMDataType.findType(new Vector(java.util.Arrays.asList(new Character('x')))));
        assertTrue(new CIMValue(new Vector(), CIMDataType.getPredefinedType(CIMDataType.UINT8_ARRAY)).isEmpty());
    }

    /** Host strings and URIs: default scheme, no port unless given, the URI path as namespace. */
    @Test
    public void nameSpaces() {
        CIMNameSpace plain = new CIMNameSpace("localhost", "\\root\\cimv2");
        assertEquals("http", plain.getScheme());
        assertNull(plain.getPort());
        assertEquals("localhost", plain.getHost());
        assertEquals("\\root\\cimv2", plain.getNameSpace());
        CIMNameSpace uri = new CIMNameSpace("https://h.example:5989/root/cimv2");
        assertEquals("https", uri.getScheme());
        assertEquals("h.example", uri.getHost());
        assertEquals("5989", uri.getPort());
        assertEquals("/root/cimv2", uri.getNameSpace());
        CIMNameSpace agent = new CIMNameSpace("cxws://h:4673", "root/cimv2");
        assertEquals("cxws", agent.getScheme());
        assertEquals("4673", agent.getPort());
        assertEquals("127.0.0.1", new CIMNameSpace("127.0.0.1:5990", "x").getHost());
        assertEquals("5990", new CIMNameSpace("127.0.0.1:5990", "x").getPort());
    }
}
