/*
 * Builds CIM_ComputerSystem object paths from a RemotePartialFailureException, one for each of its
 * system names.
 */
package com.talranix.cxws.exceptions;

import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

public class ExceptionUtils {
    /**
     * One CIM_ComputerSystem path (keys CreationClassName and Name) per system named by the
     * failure, in the namespace of its affected class ("ns:Class").
     */
    public static CIMObjectPath[] getAffectedSystemPaths(RemotePartialFailureException e) {
        String cls = e.getAffectedClassName();
        // The namespace is the text before the last colon: "root/cimv2:CIM_Disk" gives
        // "root/cimv2"; a null class name, or one with no colon, gives a null namespace.
        int colon = cls == null ? -1 : cls.lastIndexOf(':');
        String ns = colon < 0 ? null : cls.substring(0, colon);
        CIMObjectPath[] paths = new CIMObjectPath[e.getSystemCount()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new CIMObjectPath("CIM_ComputerSystem", ns);
            paths[i].addKey("CreationClassName", new CIMValue("CIM_ComputerSystem"));
            paths[i].addKey("Name", new CIMValue(e.getSystemName(i)));
        }
        return paths;
    }
}
