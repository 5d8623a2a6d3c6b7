/*
 * Thread that advertises the CIMOM's HTTP and HTTPS endpoints through SLP once providers have had
 * time to load. run joins the given thread with a bounded wait and collects every non-loopback
 * address of every network interface. It then registers one access point per address and enabled
 * protocol.
 */
package com.talranix.cxws.main;

import com.talranix.cxws.slp.CimomSlpAccessPoint;
import com.talranix.log.TalraNixLogger;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class SlpRegisterThread extends Thread {

    private static TalraNixLogger logger = TalraNixLogger
            .getLogger(SlpRegisterThread.class.getName());

    public static final String PROVIDER_LOAD_WAIT = "provider.load.wait";

    /**
     * Two minutes in milliseconds. The provider.load.wait system property overrides it.
     */
    public static final int DEFAULT_WAIT_TIME = 120 * 1000;

    private Thread mWaitForThr;

    /**
     * Both protocol flags are always overwritten by the constructor.
     */
    private boolean loadHttp = true;

    private boolean loadHttps = false;

    SlpRegisterThread(Thread waitforThr, boolean http, boolean https, String threadName) {
        super(threadName);
        this.mWaitForThr = waitforThr;
        this.loadHttp = http;
        this.loadHttps = https;
    }

    public void run() {
        try {
            logger.trace2("Waiting for maximum of "
                    + Integer.getInteger(PROVIDER_LOAD_WAIT, DEFAULT_WAIT_TIME).intValue()
                    + " mili seconds, for provider to finish loading");

            // A null thread means no wait. Otherwise the join returns when the thread ends or the
            // timeout passes, and registration goes ahead either way; an interrupt lands in the
            // catch below and skips registration.
            if (null != this.mWaitForThr) {
                this.mWaitForThr.join(Integer.getInteger(PROVIDER_LOAD_WAIT,
                        DEFAULT_WAIT_TIME).intValue());
            }
            logger.trace2("Begin resigering for SLP");
            ArrayList hostAddresses = new ArrayList();
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface net = (NetworkInterface) e.nextElement();
                Enumeration e2 = net.getInetAddresses();
                while (e2.hasMoreElements()) {
                    InetAddress ip = (InetAddress) e2.nextElement();
                    if (ip.isLoopbackAddress()) {
                        continue; // Do not include Loopback address in Service
                                  // location registration
                    }
                    String address = ip.getHostAddress();
                    // IPv6 literals are bracketed and the zone separator % is escaped as %25 for
                    // use in a URL, so fe80::1%eth0 becomes [fe80::1%25eth0].
                    hostAddresses.add(ip instanceof Inet6Address ? "[" + address.replace("%", "%25") + "]" : address);
                }
            }
            // Ports come from cxws.http.port and cxws.https.port, defaulting to 5988 and 5989. An
            // exception from any registration ends all the remaining ones and is only logged.
            for (int iLoop = 0; iLoop < hostAddresses.size(); iLoop++) {
                String ip = (String) hostAddresses.get(iLoop);
                if (this.loadHttp) {
                    logger.trace2("Registering SLP for http");
                    new CimomSlpAccessPoint("http", ip + ":"
                            + System.getProperty("cxws.http.port", "5988"))
                            .register();
                }
                if (this.loadHttps) {
                    logger.trace2("Registering SLP for https");
                    new CimomSlpAccessPoint("https", ip + ":"
                            + System.getProperty("cxws.https.port", "5989"))
                            .register();
                }
            }
        } catch (Exception exp) {
            logger
                    .trace2("Exception while getting the NetworkInterface for SLP Registration");
            logger.debug(exp);
        }
    }

}
