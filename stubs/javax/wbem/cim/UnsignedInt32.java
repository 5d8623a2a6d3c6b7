/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** An unsigned 32-bit CIM integer. */
public class UnsignedInt32 extends Number implements Comparable {

    private static final long serialVersionUID = 1L;

    public static final long MAX_VALUE = 4294967295L;
    private final long value;

    public UnsignedInt32(long value) {
        if (value < 0 || value > MAX_VALUE) {
            throw new NumberFormatException("Out of range for uint32: " + value);
        }
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    public String toString() {
        return String.valueOf(value);
    }

    public UnsignedInt32(String s) {
        this(parse(s));
    }

    private static long parse(String s) {
        long v = Long.parseLong(s.trim());
        if (v < 0 || v > MAX_VALUE) {
            throw new NumberFormatException("Out of range for uint32: " + s);
        }
        return v;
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
        return o instanceof UnsignedInt32 && compareTo(o) == 0;
    }
}
