/*
 * Builds a small CIM schema in its own namespace, attaches the job providers to the job,
 * association and method-result classes, and then runs real jobs through CxJobControl to check
 * what those providers report. Each test starts a LatchJob. Its run blocks until the test releases
 * the latch, so the job's instance and associations can be read while the job is held at state 4,
 * and read again after it finishes. instances() finds one job's rows by comparing InstanceID with
 * "CXWS_Cimom:JobId-" plus the job id, either on the row itself or on the job it references. The
 * schema and the parent and target instances are static and shared by every test, and each test
 * keeps to its own rows through its job id.
 */
package com.talranix.providers.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.jobControl.CxJobControl;
import com.talranix.cxws.jobControl.Job;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The job providers' instances for jobs run by CxJobControl, and the CIM methods on them.
 */
public class JobProvidersTest {
    private static CxClass element, concreteJob, owning, affected, methodResult, jobResult;
    private static CxInstance parent, target;

    /**
     * The single Key qualifier. schema() must build it before the first props call, because props
     * attaches it to every name written with a leading "*".
     */
    private static CxQualifier[] key;

    /**
     * Declares properties from a whitespace-separated list of type and name pairs. For example,
     * "*string InstanceID uint16[] OperationalStatus" gives a key string InstanceID and an
     * array-of-uint16 OperationalStatus. trim comes before the split so that leading or trailing
     * spaces produce no empty token. A list with an odd number of tokens throws when t[i + 1] is
     * read.
     */
    private static void props(CxClass cc, String types) throws Exception {
        String[] t = types.trim().split("\\s+");
        for (int i = 0; i < t.length; i += 2) {
            boolean isKey = t[i].startsWith("*");
            String type = isKey ? t[i].substring(1) : t[i];
            // For "uint16[]" the last two characters are cut, leaving "uint16", and that type's
            // array type is used.
            CxType ct = type.endsWith("[]") ? CxType.getType(type.substring(0, type.length() - 2)).getArrayType()
                : CxType.getType(type);
            cc.declareProperty(t[i + 1], ct, isKey ? key : null, null);
        }
    }

    @BeforeClass
    public static void schema() throws Exception {
        CxNamespace ns = CxNamespace.getOrCreateNamespace("test/jobProviders");
        // A boolean qualifier with default false, usable on properties and references, that cannot
        // be overridden and passes to subclasses. The value given here is true.
        key = new CxQualifier[] {new CxQualifier(new CxQualifierDefinition(ns, "Key", CxType.BOOLEAN, Boolean.FALSE,
            new String[] {"property", "reference"}, CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS), Boolean.TRUE, 0)};

        // The objects a job runs against. DoIt with its Target reference is the call every
        // LatchJob is built on, which is why the method-result test looks for "DoIt", "Target" and
        // "target" in the pre-call text.
        element = new CxClass(ns, "Test_Element", null, null);
        props(element, "*string Name");
        element.declareMethod("DoIt", CxType.UINT32, null,
            new CxParameter[] {new CxParameter("Target", element.getReferenceType(), null)});

        concreteJob = new CxClass(ns, "CIM_ConcreteJob", null, null);
        props(concreteJob, "string Caption string Description string ElementName datetime InstallDate string Name"
            + " uint16[] OperationalStatus string[] StatusDescriptions string Status uint16 HealthState string JobStatus"
            + " datetime TimeSubmitted datetime ScheduledStartTime datetime StartTime datetime ElapsedTime"
            + " uint32 JobRunTimes uint8 RunMonth sint8 RunDay sint8 RunDayOfWeek datetime RunStartInterval"
            + " uint16 LocalOrUtcTime datetime UntilTime string Notify string Owner uint32 Priority"
            + " uint16 PercentComplete boolean DeleteOnCompletion uint16 ErrorCode string ErrorDescription"
            + " uint16 RecoveryAction string OtherRecoveryAction *string InstanceID uint16 JobState"
            + " datetime TimeOfLastStateChange datetime TimeBeforeRemoval");
        concreteJob.declareMethod("KillJob", CxType.UINT32, null,
            new CxParameter[] {new CxParameter("DeleteOnKill", CxType.BOOLEAN, null)});
        concreteJob.declareMethod("RequestStateChange", CxType.UINT32, null, new CxParameter[] {
            new CxParameter("RequestedState", CxType.UINT16, null), new CxParameter("TimeoutPeriod", CxType.DATETIME, null)});
        // The provider is attached only after KillJob and RequestStateChange are declared on the
        // class, so the methods the tests invoke already exist when it is set.
        concreteJob.setProvider(new ConcreteJobProvider(concreteJob));

        owning = new CxClass(ns, "CIM_OwningJobElement", null, null);
        owning.declareProperty("OwningElement", element.getReferenceType(), key, null);
        owning.declareProperty("OwnedElement", concreteJob.getReferenceType(), key, null);
        owning.setProvider(new OwningJobElementProvider(owning));

        affected = new CxClass(ns, "CIM_AffectedJobElement", null, null);
        affected.declareProperty("AffectedElement", element.getReferenceType(), key, null);
        affected.declareProperty("AffectingElement", concreteJob.getReferenceType(), key, null);
        props(affected, "uint16[] ElementEffects string[] OtherElementEffectsDescriptions");
        affected.setProvider(new AffectedJobElementProvider(affected));

        // This class gets properties but no provider.
        CxClass call = new CxClass(ns, "CIM_InstMethodCall", null, null);
        props(call, "string IndicationIdentifier string[] CorrelatedIndications datetime IndicationTime"
            + " uint16 PerceivedSeverity string OtherSeverity string SourceInstance string SourceInstanceModelPath"
            + " string SourceInstanceHost string MethodName string MethodParameters string ReturnValue"
            + " uint16 ReturnValueType string[] Error boolean PreCall");
        methodResult = new CxClass(ns, "CIM_MethodResult", null, null);
        props(methodResult, "string Caption string Description string ElementName *string InstanceID"
            + " string PreCallIndication string PostCallIndication");
        methodResult.setProvider(new MethodResultProvider(methodResult));
        jobResult = new CxClass(ns, "CIM_AssociatedJobMethodResult", null, null);
        jobResult.declareProperty("Job", concreteJob.getReferenceType(), key, null);
        jobResult.declareProperty("JobParameters", methodResult.getReferenceType(), key, null);
        jobResult.setProvider(new AssociatedJobMethodResultProvider(jobResult));

        // parent and target differ only in their key Name. Each job is created on parent with
        // target as DoIt's argument, and the association tests compare the OwningElement and
        // AffectedElement references against these two instances.
        Object[] v = element.getDefaultValues();
        element.getExpectedProperty("Name").set(v, "parent");
        parent = new CxInstance(element, v);
        v = element.getDefaultValues();
        element.getExpectedProperty("Name").set(v, "target");
        target = new CxInstance(element, v);
    }

    /**
     * A Job on parent.DoIt(target) whose run waits on release and then throws failure if one was
     * given. The test therefore decides when the job ends, and whether it ends with an error.
     */
    static class LatchJob extends Job {
        final CountDownLatch release = new CountDownLatch(1);
        final Exception failure;

        LatchJob(Exception failure) {
            super(parent, "DoIt", new Object[] {target});
            this.failure = failure;
        }

        protected void run() throws Exception {
            release.await();
            if (failure != null) throw failure;
        }
    }

    /**
     * Adds the job, then polls every 10 ms, at most 500 times (about 5 seconds), until the job
     * reaches state 4. If it does not get there, the test fails at the assert.
     */
    static LatchJob start(Exception failure) throws InterruptedException {
        LatchJob job = new LatchJob(failure);
        CxJobControl.addJob(job);
        for (int i = 0; i < 500 && job.getState() != 4; i++) Thread.sleep(10);
        assertEquals(4, job.getState());
        return job;
    }

    static void waitFinished(Job job) throws InterruptedException {
        // Uses the same 5-second polling. A completion time of 0 means not yet completed, and once
        // it is set the job must report itself finished.
        for (int i = 0; i < 500 && job.getTimeCompleted() == 0; i++) Thread.sleep(10);
        assertTrue(job.isJobFinished());
    }

    /** The instances of cc (an association if ref != null, then those whose ref is the job's). */
    static ArrayList instances(CxClass cc, String ref, Job job) {
        ArrayList all = new ArrayList(), mine = new ArrayList();
        // Every instance the provider yields is collected first, and the rows for this job are
        // filtered out afterwards.
        cc.getAllInstances(CxCondition.ALWAYS, InstanceReceiver.collector(CxCondition.ALWAYS, all));
        for (int i = 0; i < all.size(); i++) {
            CxInstance inst = (CxInstance) all.get(i);
            // For an association, ref names the reference holding the job instance, and that job's
            // InstanceID is compared. For the job class itself, the row is compared directly.
            CxInstance jobInst = ref == null ? inst : (CxInstance) inst.getExpected(ref);
            if (("CXWS_Cimom:JobId-" + job.getId()).equals(jobInst.getExpected("InstanceID"))) mine.add(inst);
        }
        return mine;
    }

    static CxInstance jobInstance(Job job) {
        ArrayList l = instances(concreteJob, null, job);
        // Exactly one instance must carry this job's id, both while the job runs and after it has
        // finished.
        assertEquals(1, l.size());
        return (CxInstance) l.get(0);
    }

    @Test
    public void runningJobAndItsAssociationsThenCompletion() throws Exception {
        LatchJob job = start(null);
        CxInstance inst = jobInstance(job);
        assertEquals(new UnsignedInt16(4), inst.getExpected("JobState"));
        assertEquals(new UnsignedInt16(2), ((Object[]) inst.getExpected("OperationalStatus"))[0]);
        // ElapsedTime must be an interval string: fourteen digits, a dot, six digits and ":000".
        assertTrue(((String) inst.getExpected("ElapsedTime")).matches("\\d{14}\\.\\d{6}:000"));

        ArrayList a = instances(affected, "AffectingElement", job);
        assertEquals(1, a.size());
        assertEquals(target, ((CxInstance) a.get(0)).getExpected("AffectedElement"));
        ArrayList o = instances(owning, "OwnedElement", job);
        assertEquals(1, o.size());
        assertEquals(parent, ((CxInstance) o.get(0)).getExpected("OwningElement"));

        // A RequestStateChange to 3 while the job is held returns 4099 and leaves the job at state
        // 4.
        Object[] busy = concreteJob.getMethod("RequestStateChange").invoke(inst, new Object[] {new UnsignedInt16(3), null});
        assertEquals(new UnsignedInt32(4099), busy[0]);
        assertEquals(4, job.getState());

        // Releasing the latch lets run return normally. Afterwards the instance shows state 7 and
        // 100 percent, and the affected-element row for this job is gone.
        job.release.countDown();
        waitFinished(job);
        inst = jobInstance(job);
        assertEquals(new UnsignedInt16(7), inst.getExpected("JobState"));
        assertEquals(new UnsignedInt16(100), inst.getExpected("PercentComplete"));
        assertEquals(0, instances(affected, "AffectingElement", job).size());
    }

    @Test
    public void killJobStopsARunningJob() throws Exception {
        LatchJob job = start(null);
        // KillJob with DeleteOnKill false returns 0. The job instance remains listed afterwards,
        // at state 9, with a change time set and no error description.
        Object[] x = concreteJob.getMethod("KillJob").invoke(jobInstance(job), new Object[] {Boolean.FALSE});
        assertEquals(new UnsignedInt32(0), x[0]);
        waitFinished(job);
        CxInstance inst = jobInstance(job);
        assertEquals(new UnsignedInt16(9), inst.getExpected("JobState"));
        assertNotNull(inst.getExpected("TimeOfLastStateChange"));
        assertSame(null, inst.getExpected("ErrorDescription"));
    }

    @Test
    public void methodResultCarriesTheCallBeforeAndAfter() throws Exception {
        LatchJob job = start(null);
        // Each job has one method-result association. The pre-call text names the method, the
        // parameter and the argument's key value, and the post-call text stays null until the job
        // completes.
        ArrayList r = instances(jobResult, "Job", job);
        assertEquals(1, r.size());
        CxInstance result = (CxInstance) ((CxInstance) r.get(0)).getExpected("JobParameters");
        assertEquals("CXWS_Cimom:JobId-" + job.getId(), result.getExpected("InstanceID"));
        String pre = (String) result.getExpected("PreCallIndication");
        assertTrue(pre, pre.contains("DoIt") && pre.contains("Target") && pre.contains("target"));
        assertSame(null, result.getExpected("PostCallIndication"));

        job.release.countDown();
        waitFinished(job);
        result = (CxInstance) ((CxInstance) instances(jobResult, "Job", job).get(0)).getExpected("JobParameters");
        // The post-call text is passed as the assert message, so a failure shows what the provider
        // produced.
        assertTrue((String) result.getExpected("PostCallIndication"), ((String) result.getExpected("PostCallIndication")).contains("DoIt"));
    }
}
