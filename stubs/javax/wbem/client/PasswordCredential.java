/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import java.io.Serializable;

/** The password a client logs in with. */
public class PasswordCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String password;

    public PasswordCredential(String password) {
        this.password = password;
    }

    public String getUserPassword() {
        return password;
    }
}
