/*
 * Produces one method-result instance per job known to CxJobControl. For each job it finds the
 * originating method on the parent instance's class and turns the job's arguments into a parameter
 * instance. That instance is then embedded, as a string, in an instance-method-call indication.
 * Whether the indication lands in the pre-call or the post-call slot depends on whether the job
 * has finished. The property-handle caches are resolved once per provider in the constructor.
 * Per-method parameter classes are cached in a static map shared by all providers.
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
import com.talranix.cxws.jws.ToJws;
import com.talranix.log.TalraNixLogger;

import java.util.HashMap;
import java.util.Map;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;

import net.cxws.cim.dmtf.MethodResult;

public class MethodResultProvider implements Provider, MethodResult
{
    /**
     * The class is looked up by name through classForName, which also fills cachedClass on first
     * use.
     */
    private static TalraNixLogger logger = TalraNixLogger.getLogger((MethodResultProvider.cachedClass == null ? (MethodResultProvider.cachedClass = classForName("com.talranix.providers.job.MethodResultProvider")) : MethodResultProvider.cachedClass).getName());
    private MethodResultProperties props;
    private InstMethodCallProperties instMethodCallProperties;
    
    /**
     * Maps each CxMethod to its generated parameter class. Filled lazily by getCimClass and never
     * cleared.
     */
    private static Map methodToCimClass = new HashMap();

    public MethodResultProvider(CxClass cc)
    {
        props = MethodResultProperties.getProperties(cc);
        // The indication class is taken from the same namespace as the result class, so both sets
        // of handles belong to one namespace.
        CxClass instMethodCls = cc.getNamespace().getExpectedClass("CIM_InstMethodCall");
        instMethodCallProperties = InstMethodCallProperties.getProperties(instMethodCls);
    }
    
    public static MethodResultProvider forClass(CxClass cc)
    {
        // The cast throws ClassCastException if the class is served by some other provider type.
        return (MethodResultProvider)cc.getProvider();
    }
    
    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception
    {
        // Yields one result instance per job, in the order getAllJobs returns them; cond is not
        // consulted here.
        Job[] jobs = CxJobControl.getAllJobs();
        for (int ii = 0; ii < jobs.length; ii++)
        {
            r.test(getResultInstance(jobs[ii]));
        }
    }
    
    /**
     * Builds the method result instance for a job.  While the job is still
     * running, the result carries a pre-call indication; once it has finished,
     * a post-call indication.
     * @param job
     */
    public CxInstance getResultInstance(Job job) throws Exception
    {
        // A job that has not finished is reported with PreCall true and fills preCallIndication; a
        // finished job fills postCallIndication.
        boolean precall = !job.isJobFinished();
        
        CxInstance parent = job.getParent();
        Object[] args = job.getParameters();
        CxClass cc = props.cc;
        
            Object[] values = cc.getDefaultValues();
            // The job's originator is used as the method name on the parent instance's class.
            CxMethod method = parent.getCimClass().getMethod(job.getOriginator());
            CIMClass cimCls = getCimClass(method);
            CIMInstance inst = cimCls.newInstance();

            CxParameter[] inParams = method.getParameters();
            
            // This assumes args has at least as many entries as the method has parameters, matched
            // by position.
            for (int ii = 0; ii < inParams.length; ii++)
            {
                Object param = args[ii];
                // Output parameters are wrapped, so their current value is unwrapped before it is
                // stored.
                if (param != null && param instanceof CxOutParameter)
                    param = ((CxOutParameter)param).getValue();
                
                // A null argument leaves its property unset on the parameter instance rather than
                // setting a null value.
                if (param != null)
                    inst.setProperty(inParams[ii].getName(), new CIMValue(param));
            }

            // Only MethodName, MethodParameters and PreCall are set. Every other indication
            // property keeps its class default.
            Object[] instMethodValues = instMethodCallProperties.cc.getDefaultValues();
            instMethodCallProperties.methodName.set(instMethodValues, method.getName());
            // The whole parameter instance is embedded as its string form.
            instMethodCallProperties.methodParameters.set(instMethodValues, inst.toString());
            instMethodCallProperties.preCall.set(instMethodValues, new Boolean(precall));
            CxInstance indicationInst = new CxInstance(instMethodCallProperties.cc, instMethodValues);

            // For example, a running job with id 42 gets a PreCall true indication in
            // preCallIndication, and postCallIndication keeps its default.
            if (precall)
                props.preCallIndication.set(values, indicationInst.toString());
            else
                props.postCallIndication.set(values, indicationInst.toString());

            // The instance ID is derived from the job id, so job 42 yields CXWS_Cimom:JobId-42.
            props.instanceID.set(values, "CXWS_Cimom:JobId-"+job.getId());
            return new CxInstance(props.cc, values);
    }

    private CIMClass getCimClass(CxMethod method)
        throws Exception
    {
        // A later call for the same method returns the cached class, keeping one class per method.
        if (methodToCimClass.containsKey(method))
            return (CIMClass)methodToCimClass.get(method);
        
        // Each parameter class is named __MethodParameters and gets one property per method
        // parameter, typed through ToJws.type.
        CIMClass cimCls = new CIMClass("__MethodParameters");
        CxParameter[] params = method.getParameters();
        for (int ii = 0; ii < params.length; ii++)
        {
            CxParameter param = params[ii];
            CIMProperty property = new CIMProperty(param.getName());
            property.setType(ToJws.type(param.getType()));
            cimCls.addProperty(property);
        }

        methodToCimClass.put(method, cimCls);
        return cimCls;
    }

    static Class cachedClass;
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps the original exception
     * as its cause.
     */
    static Class classForName(String className)
    {
    	try { return Class.forName(className); }
        catch (ClassNotFoundException e)
        { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); }
    }

}
