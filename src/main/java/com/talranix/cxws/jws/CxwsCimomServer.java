package com.talranix.cxws.jws;

import org.wbemservices.wbem.cimom.CIMOMServer;

/**
 * The WBEM Services object manager as seen by its protocol adapters, served by the CX model
 * through a CxwsCimomHandle.
 */
public class CxwsCimomServer extends CIMOMServer {

    /** The handle reaches the RMI adapter through CIMOMRMIImpl.initialize. */
    public CxwsCimomServer(CxwsCimomHandle handle) {
    }
}
