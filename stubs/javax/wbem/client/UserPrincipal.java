/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import java.io.Serializable;
import java.security.Principal;

/** The user name a client logs in with. */
public class UserPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public UserPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof UserPrincipal && String.valueOf(name).equals(String.valueOf(((UserPrincipal) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }
}
