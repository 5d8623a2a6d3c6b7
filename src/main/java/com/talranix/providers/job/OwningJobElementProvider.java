/*
 * Links every job known to CxJobControl to the instance that owns it. For each job it pairs the
 * job's parent instance with the job instance built by the CIM_ConcreteJob provider of the same
 * namespace.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.jobControl.CxJobControl;
import com.talranix.cxws.jobControl.Job;

import net.cxws.cim.dmtf.OwningJobElement;

public class OwningJobElementProvider implements Provider, OwningJobElement 
{
	private OwningJobElementProperties props;
	public OwningJobElementProvider(CxClass cc) 
	{
		this.props = OwningJobElementProperties.getProperties(cc);
	}
	
	public static OwningJobElementProvider forClass(CxClass cc) 
	{
		return (OwningJobElementProvider)cc.getProvider();
	}
	
	public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception 
	{
		CxNamespace ns = props.cc.getNamespace();
		// The ConcreteJob provider is resolved on each enumeration, so job instances come from
		// whichever provider that class currently has.
		ConcreteJobProvider jobProvider = ConcreteJobProvider.forClass(ns.getExpectedClass("CIM_ConcreteJob"));
		
		Job[] jobs = CxJobControl.getAllJobs();
		for (int ii=0; ii<jobs.length; ii++) 
		{
			Job job = jobs[ii];
			// Produces exactly one association per job, handed to the receiver as it is built.
			r.test(makeInstance(job.getParent(), jobProvider.getInstance(job)));
		}
	}
	
	private CxInstance makeInstance(CxInstance parent, CxInstance job) 
	{
		// Starts from the class defaults, so only the two references differ between associations.
		Object[] values = props.cc.getDefaultValues();
		props.owningElement.set(values, parent);
		props.ownedElement.set(values, job);
		
		return new CxInstance(props.cc, values);
	}

}
