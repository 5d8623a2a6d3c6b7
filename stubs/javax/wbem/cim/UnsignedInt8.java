/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** An unsigned 8-bit CIM integer. */
public class UnsignedInt8 extends UnsignedInt {

    private static final long serialVersionUID = 1L;

    public UnsignedInt8(short value) {
        super(value, 255, "uint8");
    }

    /** Throws NumberFormatException for text that is no number or out of range. */
    public UnsignedInt8(String s) {
        this(Short.parseShort(s.trim()));
    }
}
