/*
 * Enumerates AffectedJobElement associations, each linking a job's ConcreteJob instance to a CIM
 * instance passed to or produced by the method that created the job. For each job from
 * CxJobControl.getAllJobs, it finds the originating method on the job's parent class and pairs
 * that method's declared parameters with the job's stored argument values by position. Finished
 * jobs contribute reference-typed output values, and unfinished jobs contribute reference-typed
 * input values. References that are themselves CIM_ConcreteJob instances are left out. The
 * condition argument is not consulted.
 */
package com.talranix.providers.job;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxOutParameter;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.jobControl.CxJobControl;
import com.talranix.cxws.jobControl.Job;

import net.cxws.cim.dmtf.AffectedJobElement;

public class AffectedJobElementProvider
    implements Provider, AffectedJobElement
{
    private AffectedJobElementProperties props;

    public AffectedJobElementProvider(CxClass cc) {
        props = AffectedJobElementProperties.getProperties(cc);
    }

    public static AffectedJobElementProvider forClass(CxClass cc) {
        return (AffectedJobElementProvider) cc.getProvider();
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r)
        throws Exception
    {
        Job [] jobs = CxJobControl.getAllJobs();
        
        // The job class serves twice: to reach its provider and to filter out references that
        // point at jobs.
        CxClass cc = props.cc.getNamespace().getExpectedClass("CIM_ConcreteJob");
        ConcreteJobProvider jobProvider = ConcreteJobProvider.forClass(cc);

        for (int ii = 0; ii < jobs.length; ii++) {
            Job job = jobs[ii];
            
            CxInstance parent = job.getParent();
            // The job's originator string is the name used to look up the method on the parent's
            // class.
            CxMethod method = parent.getCimClass().getMethod(job.getOriginator());
            Object [] params = job.getParameters();
            CxParameter [] methodParams = method.getParameters();
            CxInstance jobInstance = jobProvider.getInstance(job);

            boolean jobComplete = job.isJobFinished();

            // params[jj] must line up with methodParams[jj]; the stored argument array follows the
            // method's parameter order.
            for (int jj = 0; jj < methodParams.length; jj++) {
                CxParameter param = methodParams[jj];
                if (param.getType().isReferenceType()) {
                    if (jobComplete && param.isOutParameter()) {
                        // An output value is held in a CxOutParameter whose value the method set;
                        // a null value yields no association.
                        CxInstance inst = (CxInstance)((CxOutParameter) params[jj]).getValue();

                        if (inst != null && !inst.instanceOf(cc)) 
                            r.test(makeInstance(jobInstance, inst));
                    }
                    else if (!jobComplete && param.isInParameter()) {
                        // Unfinished jobs use input references; a reference that is both in and
                        // out is stored as a holder and unwrapped below.
                        Object inParam = params[jj];

                        if(inParam instanceof CxOutParameter) {
                            inParam = ((CxOutParameter)inParam).getValue();

                            // Job references are filtered here only for holder values; a plain
                            // input value is used as is.
                            if (inParam != null && ((CxInstance)inParam).instanceOf(cc)) 
                                inParam = null;
                        }
                        if(inParam != null)
                            r.test(makeInstance(jobInstance, (CxInstance)inParam));
                    }
                }
            }
        }
    }

    private CxInstance makeInstance(CxInstance job, CxInstance affectedElement) {
        // Starts from the class defaults each time, so properties other than the two references
        // keep their default values.
        Object [] values = props.cc.getDefaultValues();

        props.affectedElement.set(values, affectedElement);
        props.affectingElement.set(values, job);

        return new CxInstance(props.cc, values);
    }
}
