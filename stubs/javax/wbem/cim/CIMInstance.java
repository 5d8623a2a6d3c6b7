/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.util.Vector;

/** An instance: class name, properties, qualifiers and its object path. */
public class CIMInstance extends CIMElement {

    private static final long serialVersionUID = 1L;

    private Vector properties = new Vector();
    private Vector qualifiers = new Vector();
    private CIMObjectPath objectPath;

    public CIMInstance() {
        super(null);
    }

    public CIMInstance(String className) {
        super(className);
    }

    public String getClassName() {
        return name;
    }

    public void setClassName(String className) {
        this.name = className;
    }

    /**
     * The path set (e.g. received from the server); without one, a path of the class name and
     * the key properties, made once and kept.
     */
    public CIMObjectPath getObjectPath() {
        if (objectPath == null) {
            objectPath = new CIMObjectPath(name, getKeyValuePairs());
        }
        return objectPath;
    }

    public void setObjectPath(CIMObjectPath objectPath) {
        this.objectPath = objectPath;
    }

    public Vector getProperties() {
        return properties;
    }

    public void setProperties(Vector properties) {
        this.properties = properties == null ? new Vector() : properties;
    }

    public CIMProperty getProperty(String name) {
        return (CIMProperty) find(properties, name);
    }

    /** Sets the value of the named property, adding the property when there is none. */
    public void setProperty(String name, CIMValue value) {
        CIMProperty p = getProperty(name);
        if (p == null) {
            properties.addElement(new CIMProperty(name, value));
        } else {
            p.setValue(value);
        }
    }

    public Vector getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(Vector qualifiers) {
        this.qualifiers = qualifiers == null ? new Vector() : qualifiers;
    }

    /** A new Vector of new key properties (name and value). */
    public Vector getKeyValuePairs() {
        Vector v = new Vector();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            if (p.isKey()) {
                CIMProperty k = new CIMProperty(p.getName(), p.getValue());
                if (p.getType() != null) {
                    k.setType(p.getType());
                }
                v.addElement(k);
            }
        }
        return v;
    }

    public String toMOF() {
        StringBuffer sb = new StringBuffer();
        sb.append(qualifiersMOF(qualifiers, "\n"));
        sb.append("instance of ").append(name).append("\n{\n");
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            sb.append("    ").append(p.getName()).append(" = ");
            sb.append(p.getValue() == null ? "null" : p.getValue().toMOF()).append(";\n");
        }
        return sb.append("};\n").toString();
    }

    public String toString() {
        return toMOF();
    }
}
