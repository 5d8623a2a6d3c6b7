/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.util.Vector;

/**
 * A CIM value and its data type. Array values are held as a Vector (an Object[] given to a
 * constructor is turned into one); the type is inferred from the Java class when not given.
 */
public class CIMValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final CIMValue TRUE = new CIMValue(Boolean.TRUE);
    public static final CIMValue FALSE = new CIMValue(Boolean.FALSE);

    private final Object value;
    private final CIMDataType type;

    public CIMValue(Object value) {
        this.value = toVector(value);
        this.type = CIMDataType.typeOf(this.value);
    }

    public CIMValue(Object value, CIMDataType type) {
        this.value = toVector(value);
        this.type = type != null ? type : CIMDataType.typeOf(this.value);
    }

    private static Object toVector(Object value) {
        if (value instanceof Object[]) {
            Object[] a = (Object[]) value;
            Vector v = new Vector(a.length);
            for (int i = 0; i < a.length; i++) {
                v.addElement(a[i]);
            }
            return v;
        }
        return value;
    }

    public Object getValue() {
        return value;
    }

    public CIMDataType getType() {
        return type;
    }

    /** True for a null value or an empty array. */
    public boolean isEmpty() {
        return value == null || (value instanceof Vector && ((Vector) value).isEmpty());
    }

    /** The number of array elements; 1 for a scalar, 0 for null. */
    public int size() {
        if (value == null) {
            return 0;
        }
        return value instanceof Vector ? ((Vector) value).size() : 1;
    }

    /** MOF literal; arrays in braces. */
    public String toMOF() {
        return value instanceof Vector ? "{" + toString() + "}" : toString();
    }

    /** MOF literal; array elements separated by ", " without braces. */
    public String toString() {
        if (value instanceof Vector) {
            Vector v = (Vector) value;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < v.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(literal(v.elementAt(i)));
            }
            return sb.toString();
        }
        return literal(value);
    }

    static String literal(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof String) {
            return quote((String) o);
        }
        if (o instanceof Character) {
            char c = ((Character) o).charValue();
            return c == '\'' || c == '\\' ? "'\\" + c + "'" : "'" + c + "'";
        }
        if (o instanceof CIMObjectPath) {
            return quote(o.toString());
        }
        if (o instanceof CIMInstance) {
            return ((CIMInstance) o).toMOF();
        }
        if (o instanceof CIMClass) {
            return ((CIMClass) o).toMOF();
        }
        return o.toString();
    }

    /** A MOF/path string literal: in double quotes, with \ " and control characters escaped. */
    public static String quote(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof CIMValue)) {
            return false;
        }
        Object v = ((CIMValue) o).value;
        return value == null ? v == null : value.equals(v);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
