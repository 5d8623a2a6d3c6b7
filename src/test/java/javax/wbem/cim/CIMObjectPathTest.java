package javax.wbem.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talranix.wbemext.client.ObjectPathUtils;

import org.junit.Test;

public class CIMObjectPathTest {

    private static CIMObjectPath sample() {
        CIMObjectPath ref = new CIMObjectPath("CIM_System", "root/cimv2");
        ref.addKey("Name", new CIMValue("host \"a\""));
        CIMObjectPath op = new CIMObjectPath("CIM_Dep", "root/cimv2");
        op.addKey("Antecedent", new CIMValue(ref));
        op.addKey("Id", new CIMValue(new UnsignedInt32(70000)));
        op.addKey("Path", new CIMValue("C:\\dir"));
        return op;
    }

    /** The text form reads back, through the constructor and through ObjectPathUtils, to an equal path. */
    @Test
    public void textRoundTrip() throws Exception {
        CIMObjectPath op = sample();
        String text = op.toString();
        assertEquals("root/cimv2:CIM_Dep.Antecedent=\"root/cimv2:CIM_System.Name=\\\"host \\\\\\\"a\\\\\\\"\\\"\","
                + "Id=70000,Path=\"C:\\\\dir\"", text);
        CIMObjectPath back = new CIMObjectPath(text);
        assertEquals(op, back);
        assertTrue(back.getKey("Antecedent").getValue().getValue() instanceof CIMObjectPath);
        assertEquals(op, ObjectPathUtils.makeObjectPath(text));
        CIMObjectPath plain = new CIMObjectPath("CIM_Foo");
        assertEquals("CIM_Foo", plain.getObjectName());
        assertEquals("", plain.getNameSpace());
        assertTrue(plain.getKeys().isEmpty());
    }

    /** Equality ignores namespace separators and case, class name case and key order. */
    @Test
    public void equality() {
        CIMObjectPath a = new CIMObjectPath("CIM_X", "\\root\\cimv2");
        a.addKey("A", new CIMValue("1"));
        a.addKey("B", new CIMValue(new UnsignedInt16(2)));
        CIMObjectPath b = new CIMObjectPath("cim_x", "/ROOT/cimv2");
        b.addKey("b", new CIMValue(new UnsignedInt16(2)));
        b.addKey("a", new CIMValue("1"));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.setNameSpace("root/other");
        assertFalse(a.equals(b));
    }
}
