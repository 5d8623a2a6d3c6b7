/*
 * Stand-in for the SNIA CIM-XML client's debug property owner, which is not here. Its client is
 * replaced by javax.wbem.client.CIMClient, so DEBUG_XML switches that client's XML tracing
 * (the wbem.debug.xml system property).
 */
package org.snia.wbemcmd.cimom;

public class DebugXMLPropertyOwner {

    public void updateProperty(String name, String value) throws Exception {
        if (!"DEBUG_XML".equalsIgnoreCase(name)) {
            throw new IllegalArgumentException("Unknown property " + name);
        }
        System.setProperty("wbem.debug.xml", "TRUE".equalsIgnoreCase(value) ? "1" : "0");
    }
}
