/*
 * Methods an instance writer provides; CombinedInstanceDumper forwards closedown, dumpInstance and
 * annotate to two such writers with the same arguments.
 */
package com.talranix.wbemext.apps.mofDumper;

import java.io.PrintStream;

import javax.wbem.cim.CIMInstance;

public interface InstanceDumper
{
    public void initialize(PrintStream out);
    public void closedown();

    public void dumpInstance(DumpService dumper, String namespaceName, String name, CIMInstance ci, CIMInstance baseline);

    public void annotate(String annotation);
}
