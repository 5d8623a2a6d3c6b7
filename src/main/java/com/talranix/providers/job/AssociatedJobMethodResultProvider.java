/*
 * Enumerates AssociatedJobMethodResult associations, one for each job known to CxJobControl,
 * pairing the job's ConcreteJob instance with its MethodResult instance. The constructor resolves
 * both target classes from the association's own reference property types. Enumeration then asks
 * the providers of those classes to build the two referenced instances.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.jobControl.CxJobControl;
import com.talranix.cxws.jobControl.Job;

import net.cxws.cim.dmtf.AssociatedJobMethodResult;

public class AssociatedJobMethodResultProvider
    implements Provider, AssociatedJobMethodResult
{
    private AssociatedJobMethodResultProperties props;
    private ConcreteJobProperties jobProps;
    private MethodResultProperties jobParametersProps;

    public AssociatedJobMethodResultProvider(CxClass cc) {
        props = AssociatedJobMethodResultProperties.getProperties(cc);
        // The job and result classes come from the types of the Job and JobParameters reference
        // properties, so the providers used below are those of the classes the association
        // declares.
        jobProps = ConcreteJobProperties.getProperties(props.job.getType().getReferenceClass());
        jobParametersProps = MethodResultProperties.getProperties(props.jobParameters.getType().getReferenceClass());
    }

    public static AssociatedJobMethodResultProvider forClass(CxClass cc) {
        return (AssociatedJobMethodResultProvider) cc.getProvider();
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r)
        throws Exception
    {
        ConcreteJobProvider jobProvider = ConcreteJobProvider.forClass(jobProps.cc);
        MethodResultProvider resultProvider = MethodResultProvider.forClass(jobParametersProps.cc);
        Job [] jobs = CxJobControl.getAllJobs();

        for (int ii = 0; ii < jobs.length; ii++) {
            Job job = jobs[ii];

            // No filtering by the condition: every job yields exactly one association instance.
            r.test(makeInstance(jobProvider.getInstance(job), resultProvider.getResultInstance(job)));
        }
    }

    private CxInstance makeInstance(CxInstance job, CxInstance methodResult) {
        // Fresh class defaults each time; only the two references are filled in.
        Object [] values = props.cc.getDefaultValues();

        props.job.set(values, job);
        props.jobParameters.set(values, methodResult);

        return new CxInstance(props.cc, values);
    }

}
