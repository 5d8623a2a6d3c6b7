/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import java.io.Serializable;

/** A list of operations to run in one request (no caller builds one; CIMClient refuses it). */
public class BatchHandle implements Serializable {

    private static final long serialVersionUID = 1L;
}
