/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.io.Serializable;

/** A qualifier flavor. */
public class CIMFlavor implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int ENABLEOVERRIDE = 0;
    public static final int DISABLEOVERRIDE = 1;
    public static final int RESTRICTED = 2;
    public static final int TOSUBCLASS = 3;
    public static final int TRANSLATE = 4;

    private static final String[] NAMES = { "EnableOverride", "DisableOverride", "Restricted",
            "ToSubclass", "Translatable" };

    private final int flavor;

    public CIMFlavor(int flavor) {
        this.flavor = flavor;
    }

    public String toString() {
        return flavor >= 0 && flavor < NAMES.length ? NAMES[flavor] : String.valueOf(flavor);
    }

    public boolean equals(Object o) {
        return o instanceof CIMFlavor && ((CIMFlavor) o).flavor == flavor;
    }

    public int hashCode() {
        return flavor;
    }
}
