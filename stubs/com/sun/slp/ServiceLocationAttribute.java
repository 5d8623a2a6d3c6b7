/*
 * Stand-in for the SLP API (RFC 2614, package com.sun.slp), which no registry serves. There is no
 * SLP daemon here: the advertiser only logs what it registers and deregisters.
 */
package com.sun.slp;

import java.io.Serializable;
import java.util.Vector;

public class ServiceLocationAttribute implements Serializable {
    private final String id;
    private final Vector values;

    /**
     * No getId or getValues here, unlike the SLP API's class.
     */
    public ServiceLocationAttribute(String id, Vector values) {
        this.id = id;
        this.values = values;
    }

    public String toString() {
        return "(" + id + "=" + values + ")";
    }
}
