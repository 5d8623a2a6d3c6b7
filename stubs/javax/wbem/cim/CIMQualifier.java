/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.util.Vector;

/** A qualifier: name, value and flavors. Equal by name (case-insensitive). */
public class CIMQualifier extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMValue value;
    private Vector flavors = new Vector();
    private boolean propagated;

    public CIMQualifier(String name) {
        super(name);
    }

    public CIMQualifier(String name, CIMValue value) {
        super(name);
        this.value = value;
    }

    public CIMValue getValue() {
        return value;
    }

    public void setValue(CIMValue value) {
        this.value = value;
    }

    public boolean hasValue() {
        return value != null && value.getValue() != null;
    }

    public void addFlavor(CIMFlavor flavor) {
        if (!flavors.contains(flavor)) {
            flavors.addElement(flavor);
        }
    }

    public boolean hasFlavor(CIMFlavor flavor) {
        return flavors.contains(flavor);
    }

    public boolean isPropagated() {
        return propagated;
    }

    public void setPropagated(boolean propagated) {
        this.propagated = propagated;
    }

    CIMQualifier copy() {
        CIMQualifier q = new CIMQualifier(name, value);
        q.flavors = new Vector(flavors);
        q.propagated = propagated;
        return q;
    }

    /** Name(value); a boolean true qualifier is written as its name alone. */
    public String toMOF() {
        if (value == null || value.getValue() == null || Boolean.TRUE.equals(value.getValue())) {
            return name;
        }
        return value.getValue() instanceof Vector ? name + value.toMOF() : name + "(" + value + ")";
    }

    public String toString() {
        return toMOF();
    }

    public boolean equals(Object o) {
        return o instanceof CIMQualifier && name != null
                && name.equalsIgnoreCase(((CIMQualifier) o).name);
    }

    public int hashCode() {
        return name == null ? 0 : name.toLowerCase().hashCode();
    }
}
