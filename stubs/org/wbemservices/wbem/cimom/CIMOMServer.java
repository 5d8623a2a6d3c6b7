/*
 * Stand-in for the WBEM Services CIMOM (org.wbemservices.wbem.cimom.CIMOMServer), a host program
 * no registry serves: the object manager core that protocol adapters are initialized with. Here
 * it only names the server; the RMI adapter stand-in serves its calls through the CIMOMHandle it
 * is given.
 */
package org.wbemservices.wbem.cimom;

public class CIMOMServer {

    public CIMOMServer() {
    }
}
