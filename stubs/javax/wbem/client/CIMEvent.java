/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import java.util.EventObject;

import javax.wbem.cim.CIMInstance;

/** An indication delivered to a CIMListener. */
public class CIMEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient CIMInstance indication;

    public CIMEvent(Object source, CIMInstance indication) {
        super(source);
        this.indication = indication;
    }

    public CIMInstance getIndication() {
        return indication;
    }

    public String toString() {
        return "CIMEvent[" + (indication == null ? "null" : indication.getClassName()) + "]";
    }
}
