/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.util.Vector;

/** Common base of the named CIM elements. */
public abstract class CIMElement implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;

    protected CIMElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The element of a Vector of elements with the given name (case-insensitive), or null. */
    static CIMElement find(Vector v, String name) {
        if (v == null || name == null) {
            return null;
        }
        for (int i = 0; i < v.size(); i++) {
            CIMElement e = (CIMElement) v.elementAt(i);
            if (name.equalsIgnoreCase(e.getName())) {
                return e;
            }
        }
        return null;
    }

    /** Removes the elements of the given name (case-insensitive) from a Vector. */
    static void remove(Vector v, String name) {
        for (int i = v.size() - 1; i >= 0; i--) {
            if (name.equalsIgnoreCase(((CIMElement) v.elementAt(i)).getName())) {
                v.removeElementAt(i);
            }
        }
    }

    /** MOF text of qualifiers: "[Key, Description(\"x\")]" followed by the separator, or "". */
    static String qualifiersMOF(Vector qualifiers, String separator) {
        if (qualifiers == null || qualifiers.isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < qualifiers.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(((CIMQualifier) qualifiers.elementAt(i)).toMOF());
        }
        return sb.append("]").append(separator).toString();
    }

    /** A deep enough copy of a Vector of qualifiers (new Vector, new qualifier objects). */
    static Vector copyQualifiers(Vector qualifiers) {
        Vector v = new Vector();
        if (qualifiers != null) {
            for (int i = 0; i < qualifiers.size(); i++) {
                v.addElement(((CIMQualifier) qualifiers.elementAt(i)).copy());
            }
        }
        return v;
    }
}
