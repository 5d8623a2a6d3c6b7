/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** An unsigned 8-bit CIM integer. */
public class UnsignedInt8 extends Number implements Comparable {

    private static final long serialVersionUID = 1L;

    public static final short MAX_VALUE = 255;
    private final short value;

    public UnsignedInt8(short value) {
        if (value < 0 || value > MAX_VALUE) {
            throw new NumberFormatException("Out of range for uint8: " + value);
        }
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }

    public UnsignedInt8(String s) {
        this(parse(s));
    }

    private static short parse(String s) {
        long v = Long.parseLong(s.trim());
        if (v < 0 || v > MAX_VALUE) {
            throw new NumberFormatException("Out of range for uint8: " + s);
        }
        return (short) v;
    }

    public int intValue() {
        return (int) longValue();
    }

    public float floatValue() {
        return (float) doubleValue();
    }

    public double doubleValue() {
        return value;
    }

    public int compareTo(Object o) {
        return Long.compare(longValue(), ((Number) o).longValue());
    }

    public boolean equals(Object o) {
        return o instanceof UnsignedInt8 && compareTo(o) == 0;
    }
}
