/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import java.io.Serializable;

/** The results of a BatchHandle's operations (no caller builds a BatchHandle). */
public class BatchResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
