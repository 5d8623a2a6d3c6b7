/*
 * Lookups a dumper can call back into: a name for an instance path and the superclass name for a
 * class name.
 */
package com.talranix.wbemext.apps.mofDumper;

import javax.wbem.cim.CIMObjectPath;

public interface DumpService
{
    public String getInstanceName(CIMObjectPath instanceNameOp);
    public String getParentClassName(String className);
}
