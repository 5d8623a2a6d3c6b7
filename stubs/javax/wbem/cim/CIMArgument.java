/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/** A named method argument (in or out) and its value. */
public class CIMArgument extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMValue value;

    public CIMArgument(String name) {
        super(name);
    }

    public CIMArgument(String name, CIMValue value) {
        super(name);
        this.value = value;
    }

    public CIMValue getValue() {
        return value;
    }

    public void setValue(CIMValue value) {
        this.value = value;
    }

    /** The type of the value, null when there is no value. */
    public CIMDataType getType() {
        return value == null ? null : value.getType();
    }

    public String toString() {
        return name + " = " + (value == null ? "null" : value.toMOF());
    }
}
