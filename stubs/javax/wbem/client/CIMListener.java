/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import java.util.EventListener;

/** Receives the indications delivered to a client's indication listener. */
public interface CIMListener extends EventListener {

    void indicationOccured(CIMEvent e);
}
