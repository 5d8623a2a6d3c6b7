/*
 * Sends every call to two InstanceDumper instances, first one and then the other, so a single pass
 * feeds both. initialize does nothing, so each wrapped dumper must be initialized before it is
 * passed to the constructor; closedown, dumpInstance and annotate are forwarded with the same
 * arguments.
 */
package com.talranix.wbemext.apps.mofDumper;

import java.io.PrintStream;

import javax.wbem.cim.CIMInstance;

public class CombinedInstanceDumper implements InstanceDumper
{
    private InstanceDumper instanceDumper1;
    private InstanceDumper instanceDumper2;

    public CombinedInstanceDumper(InstanceDumper initializedInstanceDumper1,
				  InstanceDumper initializedInstanceDumper2)
    {
	instanceDumper1 = initializedInstanceDumper1;
	instanceDumper2 = initializedInstanceDumper2;
    }

    public void initialize(PrintStream ignored)
    {
    }

    public void closedown()
    {
	instanceDumper1.closedown();
	instanceDumper2.closedown();
    }

    public void dumpInstance(DumpService dumper, String namespaceName, String name, CIMInstance ci, CIMInstance baseline)
    {
	instanceDumper1.dumpInstance(dumper, namespaceName, name, ci, baseline);
	instanceDumper2.dumpInstance(dumper, namespaceName, name, ci, baseline);
    }

    public void annotate(String annotation)
    {
	instanceDumper1.annotate(annotation);
	instanceDumper2.annotate(annotation);
    }
}
