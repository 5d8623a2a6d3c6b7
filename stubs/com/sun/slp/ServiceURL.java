/*
 * Stand-in for the SLP API (RFC 2614, package com.sun.slp), which no registry serves. There is no
 * SLP daemon here: the advertiser only logs what it registers and deregisters.
 */
package com.sun.slp;

import java.io.Serializable;

public class ServiceURL implements Serializable {
    private final String url;

    /**
     * The lifetime argument is dropped and the URL is not checked, unlike the SLP API's
     * ServiceURL, which keeps the lifetime and rejects a malformed URL.
     */
    public ServiceURL(String url, int lifetime) {
        this.url = url;
    }

    public String toString() {
        return url;
    }
}
