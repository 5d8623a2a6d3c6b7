/*
 * Stand-in for the SLP API (RFC 2614, package com.sun.slp), which no registry serves. There is no
 * SLP daemon here: the advertiser only logs what it registers and deregisters.
 */
package com.sun.slp;

import java.util.Locale;
import java.util.Properties;

public class ServiceLocationManager {

    private static Advertiser advertiser = new LoggingAdvertiser();

    /** The SLP settings; nothing to configure without a daemon. */
    public static void init(Properties p) {
    }

    /**
     * This ignores the locale and hands out one logging advertiser, whereas the SLP API contacts
     * an SLP agent and can throw.
     */
    public static Advertiser getAdvertiser(Locale locale) throws ServiceLocationException {
        return advertiser;
    }

    private static class LoggingAdvertiser implements Advertiser {
        private final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Advertiser.class);

        public void register(ServiceURL url, java.util.Vector attributes) throws ServiceLocationException {
            logger.info("SLP register " + url + " " + attributes);
        }

        public void deregister(ServiceURL url) throws ServiceLocationException {
            logger.info("SLP deregister " + url);
        }
    }
}
