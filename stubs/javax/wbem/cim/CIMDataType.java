/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * A CIM data type: one of the intrinsic types 0..13, their arrays (code + 14), or a reference
 * (to a named class), scalar or array.
 */
public class CIMDataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int UINT8 = 0;
    public static final int SINT8 = 1;
    public static final int UINT16 = 2;
    public static final int SINT16 = 3;
    public static final int UINT32 = 4;
    public static final int SINT32 = 5;
    public static final int UINT64 = 6;
    public static final int SINT64 = 7;
    public static final int STRING = 8;
    public static final int BOOLEAN = 9;
    public static final int REAL32 = 10;
    public static final int REAL64 = 11;
    public static final int DATETIME = 12;
    public static final int CHAR16 = 13;
    public static final int UINT8_ARRAY = 14;
    public static final int UINT16_ARRAY = 16;
    public static final int CHAR16_ARRAY = 27;
    public static final int REFERENCE = 28;
    public static final int REFERENCE_ARRAY = 29;
    public static final int NULL = 30;
    /** Element types of an object (CIMInstance/CIMClass) value; no CIM-XML type name. */
    public static final int OBJECT = 31;
    public static final int OBJECT_ARRAY = 32;

    /** Size of a scalar type. */
    public static final int SIZE_SINGLE = -1;
    /** Size of an array without a fixed size. */
    public static final int SIZE_UNLIMITED = 0;
    /** Size given with a reference class name for a reference array. */
    public static final int SIZE_REFERENCE_ARRAY = -2;

    private static final String[] NAMES = { "uint8", "sint8", "uint16", "sint16", "uint32",
            "sint32", "uint64", "sint64", "string", "boolean", "real32", "real64", "datetime",
            "char16" };

    private static final CIMDataType[] PREDEFINED = new CIMDataType[OBJECT_ARRAY + 1];
    static {
        for (int i = 0; i < PREDEFINED.length; i++) {
            PREDEFINED[i] = new CIMDataType(i);
        }
    }

    private final int type;
    private final int size;
    private final String refClassName;

    public CIMDataType(int type) {
        this.type = type;
        this.size = isArray(type) ? SIZE_UNLIMITED : SIZE_SINGLE;
        this.refClassName = null;
    }

    /** A reference to the named class. */
    public CIMDataType(String refClassName) {
        this.type = REFERENCE;
        this.size = SIZE_SINGLE;
        this.refClassName = refClassName;
    }

    /** A reference array (size -2) or a reference (SIZE_SINGLE) to the named class. */
    public CIMDataType(String refClassName, int size) {
        this.type = size == SIZE_SINGLE ? REFERENCE : REFERENCE_ARRAY;
        this.size = size == SIZE_SINGLE ? SIZE_SINGLE : SIZE_UNLIMITED;
        this.refClassName = refClassName;
    }

    private static boolean isArray(int type) {
        return (type >= UINT8_ARRAY && type <= CHAR16_ARRAY) || type == REFERENCE_ARRAY
                || type == OBJECT_ARRAY;
    }

    public static CIMDataType getPredefinedType(int type) {
        return type >= 0 && type < PREDEFINED.length ? PREDEFINED[type] : new CIMDataType(type);
    }

    /** The array type of a scalar type; an array type is returned as it is. */
    public static int findArrayType(int type) {
        if (type >= UINT8 && type <= CHAR16) {
            return type + UINT8_ARRAY;
        }
        if (type == REFERENCE) {
            return REFERENCE_ARRAY;
        }
        if (type == OBJECT) {
            return OBJECT_ARRAY;
        }
        return type;
    }

    /** The scalar type of an array type; a scalar type is returned as it is. */
    public static int findScalarType(int type) {
        if (type >= UINT8_ARRAY && type <= CHAR16_ARRAY) {
            return type - UINT8_ARRAY;
        }
        if (type == REFERENCE_ARRAY) {
            return REFERENCE;
        }
        if (type == OBJECT_ARRAY) {
            return OBJECT;
        }
        return type;
    }

    /** The type code of a Java value; a Vector or array gives the array type of its first element. */
    public static int findType(Object o) {
        if (o == null) {
            return NULL;
        }
        if (o instanceof Vector) {
            Vector v = (Vector) o;
            return v.isEmpty() ? NULL : findArrayType(findType(v.firstElement()));
        }
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            return a.length == 0 ? NULL : findArrayType(findType(a[0]));
        }
        if (o instanceof UnsignedInt8) return UINT8;
        if (o instanceof Byte) return SINT8;
        if (o instanceof UnsignedInt16) return UINT16;
        if (o instanceof Short) return SINT16;
        if (o instanceof UnsignedInt32) return UINT32;
        if (o instanceof Integer) return SINT32;
        if (o instanceof UnsignedInt64) return UINT64;
        if (o instanceof Long) return SINT64;
        if (o instanceof String) return STRING;
        if (o instanceof Boolean) return BOOLEAN;
        if (o instanceof Float) return REAL32;
        if (o instanceof Double) return REAL64;
        if (o instanceof CIMDateTime || o instanceof Date) return DATETIME;
        if (o instanceof Character) return CHAR16;
        if (o instanceof CIMObjectPath) return REFERENCE;
        if (o instanceof CIMInstance || o instanceof CIMClass) return OBJECT;
        return NULL;
    }

    /** The type for a value, with the class name of a reference value. */
    static CIMDataType typeOf(Object o) {
        int t = findType(o);
        if (t == REFERENCE) {
            return new CIMDataType(((CIMObjectPath) o).getObjectName());
        }
        return getPredefinedType(t);
    }

    /** The type whose CIM-XML name is given (uint8 ... char16, reference), null if unknown. */
    public static CIMDataType getType(String name, boolean array) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return getPredefinedType(array ? findArrayType(i) : i);
            }
        }
        if (name.equalsIgnoreCase("reference") || name.equalsIgnoreCase("ref")) {
            return getPredefinedType(array ? REFERENCE_ARRAY : REFERENCE);
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public String getRefClassName() {
        return refClassName;
    }

    public boolean isArrayType() {
        return isArray(type);
    }

    public boolean isReferenceType() {
        return type == REFERENCE || type == REFERENCE_ARRAY;
    }

    /** The CIM-XML name of the scalar type: "uint16", "string", "reference"... */
    public String getXmlName() {
        int t = findScalarType(type);
        if (t >= 0 && t < NAMES.length) {
            return NAMES[t];
        }
        if (t == REFERENCE) {
            return "reference";
        }
        return t == OBJECT ? "object" : "null";
    }

    /** The MOF type name: "uint16", "string", "CIM_X REF"... (without array brackets). */
    public String toMOF() {
        if (isReferenceType()) {
            return (refClassName == null ? "Object" : refClassName) + " REF";
        }
        return getXmlName();
    }

    /** The CIM-XML name of the scalar type ("ref" for references), without array brackets. */
    public String toString() {
        return isReferenceType() ? "ref" : getXmlName();
    }

    public boolean equals(Object o) {
        if (!(o instanceof CIMDataType)) {
            return false;
        }
        CIMDataType d = (CIMDataType) o;
        return d.type == type && d.size == size
                && (refClassName == null ? d.refClassName == null
                        : refClassName.equalsIgnoreCase(d.refClassName));
    }

    public int hashCode() {
        return type * 31 + size;
    }
}
