/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** An unsigned 64-bit CIM integer. */
public class UnsignedInt64 extends Number implements Comparable {

    private static final long serialVersionUID = 1L;

    private static final java.math.BigInteger MAX_VALUE = java.math.BigInteger.ONE.shiftLeft(64).subtract(java.math.BigInteger.ONE);
    private final java.math.BigInteger value;

    /** From 8 big-endian bytes. */
    public UnsignedInt64(byte[] bytes) {
        this(new java.math.BigInteger(1, bytes));
    }

    public UnsignedInt64(java.math.BigInteger value) {
        if (value.signum() < 0 || value.compareTo(MAX_VALUE) > 0) {
            throw new NumberFormatException("Out of range for uint64: " + value);
        }
        this.value = value;
    }

    /** The low 64 bits: values above Long.MAX_VALUE come out negative. */
    public long longValue() {
        return value.longValue();
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString();
    }

    public UnsignedInt64(String s) {
        this(parse(s));
    }

    private static java.math.BigInteger parse(String s) {
        return new java.math.BigInteger(s.trim());
    }

    public int intValue() {
        return (int) longValue();
    }

    public float floatValue() {
        return (float) doubleValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public int compareTo(Object o) {
        return value.compareTo(((UnsignedInt64) o).value);
    }

    public boolean equals(Object o) {
        return o instanceof UnsignedInt64 && compareTo(o) == 0;
    }
}
