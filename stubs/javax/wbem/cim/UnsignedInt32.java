/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** An unsigned 32-bit CIM integer. */
public class UnsignedInt32 extends UnsignedInt {

    private static final long serialVersionUID = 1L;

    public UnsignedInt32(long value) {
        super(value, 4294967295L, "uint32");
    }

    /** Throws NumberFormatException for text that is no number or out of range. */
    public UnsignedInt32(String s) {
        this(Long.parseLong(s.trim()));
    }
}
