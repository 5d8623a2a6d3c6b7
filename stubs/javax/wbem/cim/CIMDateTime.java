/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.io.Serializable;

/** A CIM datetime, kept in its DMTF text form (yyyymmddhhmmss.mmmmmmsutc or an interval). */
public class CIMDateTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dmtf;

    public CIMDateTime(String dmtf) {
        this.dmtf = dmtf;
    }

    public String toString() {
        return dmtf;
    }

    public boolean equals(Object o) {
        return o instanceof CIMDateTime && String.valueOf(dmtf).equals(String.valueOf(((CIMDateTime) o).dmtf));
    }

    public int hashCode() {
        return String.valueOf(dmtf).hashCode();
    }
}
