/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** An unsigned 16-bit CIM integer. */
public class UnsignedInt16 extends UnsignedInt {

    private static final long serialVersionUID = 1L;

    public UnsignedInt16(int value) {
        super(value, 65535, "uint16");
    }

    /** Throws NumberFormatException for text that is no number or out of range. */
    public UnsignedInt16(String s) {
        this(Integer.parseInt(s.trim()));
    }
}
