/*
 * Stand-in for the SLP API (RFC 2614, package com.sun.slp), which no registry serves. There is no
 * SLP daemon here: the advertiser only logs what it registers and deregisters.
 */
package com.sun.slp;

import java.util.Vector;

public interface Advertiser {
    /**
     * The SLP API's Advertiser also has getLocale and attribute methods, which are left out here.
     */
    void register(ServiceURL url, Vector attributes) throws ServiceLocationException;

    void deregister(ServiceURL url) throws ServiceLocationException;
}
