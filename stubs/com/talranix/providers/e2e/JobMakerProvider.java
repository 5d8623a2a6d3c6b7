/*
 * Stand-in for a larger build's device providers, which are not here: serves Test_JobMaker of
 * stubs/mof/device-providers.mof, whose method hands a job to CxJobControl.
 */
package com.talranix.providers.e2e;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxOutParameter;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.jobControl.CxJobControl;
import com.talranix.cxws.jobControl.Job;
import com.talranix.providers.job.ConcreteJobProvider;

/**
 * Test_JobMaker (device-providers.mof): one instance whose StartJob hands a job to CxJobControl and
 * returns it at once, as a provider in a larger build does. The job sleeps Millis, then fails if
 * asked, else gives Target back as Result.
 */
public class JobMakerProvider implements Provider {

	private final CxClass cc;

	public JobMakerProvider(CxClass cc) {
		this.cc = cc;
	}

	public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
		Object[] values = cc.getDefaultValues();
		cc.getExpectedProperty("Name").set(values, "maker");
		r.test(new CxInstance(cc, values));
	}

	public Object StartJob(CxInstance self, final CxInstance target, final Number millis, final Boolean fail,
			CxOutParameter job, final CxOutParameter result) {
		Job j = new Job(self, "StartJob", new Object[] { target, millis, fail, job, result }) {
			protected void run() throws Exception {
				Thread.sleep(millis.longValue());
				if (fail.booleanValue()) {
					throw new Exception("asked to fail");
				}
				result.setValue(target);
			}
		};
		CxJobControl.addJob(j);
		job.setValue(ConcreteJobProvider.forClass(cc.getNamespace().getExpectedClass("CIM_ConcreteJob")).getInstance(j));
		return Long.valueOf(4096);
	}
}
