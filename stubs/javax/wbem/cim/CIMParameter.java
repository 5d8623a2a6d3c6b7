/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.util.Vector;

/** A method parameter: name, type and qualifiers. */
public class CIMParameter extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMDataType type;
    private Vector qualifiers = new Vector();

    public CIMParameter(String name) {
        super(name);
    }

    public CIMDataType getType() {
        return type;
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    public Vector getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(Vector qualifiers) {
        this.qualifiers = qualifiers == null ? new Vector() : qualifiers;
    }

    public CIMQualifier getQualifier(String name) {
        return (CIMQualifier) find(qualifiers, name);
    }

    public String toMOF() {
        return qualifiersMOF(qualifiers, " ") + (type == null ? "string" : type.toMOF()) + " "
                + name + (type != null && type.isArrayType() ? "[]" : "");
    }

    public String toString() {
        return toMOF();
    }
}
