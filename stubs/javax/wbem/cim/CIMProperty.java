/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.util.Vector;

/** A property (or key of an object path): name, type, value, origin class and qualifiers. */
public class CIMProperty extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMValue value;
    private CIMDataType type;
    private String originClass;
    private boolean propagated;
    private Vector qualifiers = new Vector();

    public CIMProperty(String name) {
        super(name);
    }

    public CIMProperty(String name, CIMValue value) {
        super(name);
        setValue(value);
    }

    public CIMValue getValue() {
        return value;
    }

    /** Sets the value; the type follows the value when none was set. */
    public void setValue(CIMValue value) {
        this.value = value;
        if (type == null && value != null && value.getType() != null
                && value.getType().getType() != CIMDataType.NULL) {
            type = value.getType();
        }
    }

    public CIMDataType getType() {
        return type;
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    public String getOriginClass() {
        return originClass;
    }

    public void setOriginClass(String originClass) {
        this.originClass = originClass;
    }

    public boolean isPropagated() {
        return propagated;
    }

    public void setPropagated(boolean propagated) {
        this.propagated = propagated;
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

    /** Adds a qualifier, replacing one of the same name. */
    public void addQualifier(CIMQualifier qualifier) {
        remove(qualifiers, qualifier.getName());
        qualifiers.addElement(qualifier);
    }

    public void removeQualifier(String name) {
        remove(qualifiers, name);
    }

    /** True when the Key qualifier is present and not false. */
    public boolean isKey() {
        CIMQualifier q = getQualifier("Key");
        return q != null && (q.getValue() == null || !Boolean.FALSE.equals(q.getValue().getValue()));
    }

    public boolean isReference() {
        return type != null && type.isReferenceType();
    }

    /** A copy with its own qualifier list. */
    CIMProperty copy() {
        CIMProperty p = new CIMProperty(name);
        p.value = value;
        p.type = type;
        p.originClass = originClass;
        p.propagated = propagated;
        p.qualifiers = copyQualifiers(qualifiers);
        return p;
    }

    /** MOF declaration (in a class) of this property. */
    public String toMOF() {
        StringBuffer sb = new StringBuffer();
        sb.append(qualifiersMOF(qualifiers, "\n    "));
        sb.append(type == null ? "string" : type.toMOF()).append(' ').append(name);
        if (type != null && type.isArrayType()) {
            sb.append("[]");
        }
        if (value != null && value.getValue() != null) {
            sb.append(" = ").append(value.toMOF());
        }
        return sb.append(';').toString();
    }

    public String toString() {
        return toMOF();
    }

    public boolean equals(Object o) {
        if (!(o instanceof CIMProperty)) {
            return false;
        }
        CIMProperty p = (CIMProperty) o;
        return name != null && name.equalsIgnoreCase(p.name)
                && (value == null ? p.value == null : value.equals(p.value));
    }

    public int hashCode() {
        return name == null ? 0 : name.toLowerCase().hashCode();
    }
}
