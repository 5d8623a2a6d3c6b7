/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** The common part of UnsignedInt8, UnsignedInt16 and UnsignedInt32: a value from 0 to a maximum. */
abstract class UnsignedInt extends Number implements Comparable {

    private static final long serialVersionUID = 1L;

    private final long value;

    UnsignedInt(long value, long max, String type) {
        if (value < 0 || value > max) {
            throw new NumberFormatException("Out of range for " + type + ": " + value);
        }
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    public float floatValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    public String toString() {
        return String.valueOf(value);
    }

    public int compareTo(Object o) {
        return Long.compare(value, ((Number) o).longValue());
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((UnsignedInt) o).value == value;
    }
}
