/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import javax.wbem.cim.CIMException;

/** A CIMException raised because the object manager could not be reached. */
public class CIMTransportException extends CIMException {

    private static final long serialVersionUID = 1L;

    public CIMTransportException(String id) {
        super(id);
    }
}
