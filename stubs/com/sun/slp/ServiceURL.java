/*
 * Stand-in for the SLP API (RFC 2614, package com.sun.slp), which no registry serves. There is no
 * SLP daemon here: the advertiser only logs what it registers and deregisters.
 */
package com.sun.slp;

import java.io.Serializable;

public class ServiceURL implements Serializable {
    private final String url;
    private final int lifetime;

    public ServiceURL(String url, int lifetime) {
        this.url = url;
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    public String toString() {
        return url;
    }
}
