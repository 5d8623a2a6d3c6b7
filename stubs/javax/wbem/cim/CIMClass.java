/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.util.Vector;

/** A class: name, superclass ("" when none), qualifiers, properties and methods. */
public class CIMClass extends CIMElement {

    private static final long serialVersionUID = 1L;

    private String superClass = "";
    private Vector qualifiers = new Vector();
    private Vector properties = new Vector();
    private Vector methods = new Vector();

    public CIMClass(String name) {
        super(name);
    }

    public String getSuperClass() {
        return superClass;
    }

    public void setSuperClass(String superClass) {
        this.superClass = superClass == null ? "" : superClass;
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

    public Vector getProperties() {
        return properties;
    }

    /** All properties, inherited ones included (as received). */
    public Vector getAllProperties() {
        return properties;
    }

    public void setProperties(Vector properties) {
        this.properties = properties == null ? new Vector() : properties;
    }

    public CIMProperty getProperty(String name) {
        return (CIMProperty) find(properties, name);
    }

    public void addProperty(CIMProperty property) {
        remove(properties, property.getName());
        properties.addElement(property);
    }

    /** The key properties. */
    public Vector getKeys() {
        Vector v = new Vector();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            if (p.isKey()) {
                v.addElement(p);
            }
        }
        return v;
    }

    public Vector getMethods() {
        return methods;
    }

    public void setMethods(Vector methods) {
        this.methods = methods == null ? new Vector() : methods;
    }

    public CIMMethod getMethod(String name) {
        return (CIMMethod) find(methods, name);
    }

    /** True when the Association qualifier is present and true. */
    public boolean isAssociation() {
        CIMQualifier q = getQualifier("Association");
        return q != null && (q.getValue() == null || Boolean.TRUE.equals(q.getValue().getValue()));
    }

    private boolean isLocal(String origin, boolean propagated) {
        return origin == null || origin.length() == 0 ? !propagated : origin.equalsIgnoreCase(name);
    }

    /** A class with only the elements defined in this class (not inherited). */
    public CIMClass localElements() {
        CIMClass c = new CIMClass(name);
        c.superClass = superClass;
        for (int i = 0; i < qualifiers.size(); i++) {
            CIMQualifier q = (CIMQualifier) qualifiers.elementAt(i);
            if (!q.isPropagated()) {
                c.qualifiers.addElement(q);
            }
        }
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            if (isLocal(p.getOriginClass(), p.isPropagated())) {
                c.properties.addElement(p);
            }
        }
        for (int i = 0; i < methods.size(); i++) {
            CIMMethod m = (CIMMethod) methods.elementAt(i);
            if (isLocal(m.getOriginClass(), m.isPropagated())) {
                c.methods.addElement(m);
            }
        }
        return c;
    }

    /** An instance of this class with copies of its properties (qualifiers, default values). */
    public CIMInstance newInstance() {
        CIMInstance ci = new CIMInstance(name);
        Vector v = new Vector();
        for (int i = 0; i < properties.size(); i++) {
            v.addElement(((CIMProperty) properties.elementAt(i)).copy());
        }
        ci.setProperties(v);
        return ci;
    }

    public String toMOF() {
        StringBuffer sb = new StringBuffer();
        sb.append(qualifiersMOF(qualifiers, "\n"));
        sb.append("class ").append(name);
        if (superClass.length() > 0) {
            sb.append(" : ").append(superClass);
        }
        sb.append("\n{\n");
        for (int i = 0; i < properties.size(); i++) {
            sb.append("    ").append(((CIMProperty) properties.elementAt(i)).toMOF()).append('\n');
        }
        for (int i = 0; i < methods.size(); i++) {
            sb.append("    ").append(((CIMMethod) methods.elementAt(i)).toMOF()).append('\n');
        }
        return sb.append("};\n").toString();
    }

    public String toString() {
        return toMOF();
    }
}
