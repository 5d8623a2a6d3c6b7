/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** An unsigned 16-bit CIM integer. */
public class UnsignedInt16 extends Number implements Comparable {

    private static final long serialVersionUID = 1L;

    public static final int MAX_VALUE = 65535;
    private final int value;

    public UnsignedInt16(int value) {
        if (value < 0 || value > MAX_VALUE) {
            throw new NumberFormatException("Out of range for uint16: " + value);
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

    public UnsignedInt16(String s) {
        this(parse(s));
    }

    private static int parse(String s) {
        long v = Long.parseLong(s.trim());
        if (v < 0 || v > MAX_VALUE) {
            throw new NumberFormatException("Out of range for uint16: " + s);
        }
        return (int) v;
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
        return o instanceof UnsignedInt16 && compareTo(o) == 0;
    }
}
