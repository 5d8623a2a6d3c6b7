/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.util.Vector;

/** A method of a class: return type, origin class, qualifiers and parameters. */
public class CIMMethod extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMDataType type;
    private String originClass;
    private boolean propagated;
    private Vector qualifiers = new Vector();
    private Vector parameters = new Vector();

    public CIMMethod(String name) {
        super(name);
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

    public Vector getParameters() {
        return parameters;
    }

    public void setParameters(Vector parameters) {
        this.parameters = parameters == null ? new Vector() : parameters;
    }

    public String toMOF() {
        StringBuffer sb = new StringBuffer();
        sb.append(qualifiersMOF(qualifiers, "\n    "));
        sb.append(type == null ? "void" : type.toMOF()).append(' ').append(name).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(((CIMParameter) parameters.elementAt(i)).toMOF());
        }
        return sb.append(");").toString();
    }

    public String toString() {
        return toMOF();
    }
}
