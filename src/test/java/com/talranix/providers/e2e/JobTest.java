/*
 * Drives asynchronous jobs through CIM-XML. A test-class method, StartJob, starts a job on a
 * target element and returns the job's path. The test then polls that job until its JobState
 * reaches an expected value and checks its associations, its method-result instance and its own
 * methods. Four jobs are made: one left running and then ended by RequestStateChange, one ended by
 * KillJob, one that completes and one that fails. None is deleted, so all four remain at the end.
 * The server start used here is shared with IndicationTest.
 */
package com.talranix.providers.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.client.CIMClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talranix.cxws.main.ServerProcess;

/**
 * Jobs handed to CxJobControl by a provider (the stand-in JobMakerProvider of device-providers.mof),
 * seen through CIM-XML as CIM_ConcreteJob and its associations in root/cimv2.
 */
public class JobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerProcess server;
	/**
	 * Set by the test and used by every helper below.
	 */
	private CIMClient c;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the server on the default schema, the device providers' stand-ins and the test class. */
	static ServerProcess startWithTestClasses(File dir) throws Exception {
		// The MOF files are turned from classpath resources into file paths, because the server
		// process takes them as arguments. The "u:p" credentials match what client() sends.
		String schema = new File(JobTest.class.getResource("/mof/cxws/cxws-generic.mof").toURI()).getPath();
		String devices = new File(JobTest.class.getResource("/mof/device-providers.mof").toURI()).getPath();
		String test = new File(JobTest.class.getResource("/profile/test-classes.mof").toURI()).getPath();
		return new ServerProcess(dir).start("HTTP service started", schema, devices, test, "-http", "-credentials", "u:p");
	}

	/**
	 * A root/cimv2 path with a single string key.
	 */
	private static CIMObjectPath path(String className, String key, String value) {
		CIMObjectPath p = new CIMObjectPath(className, "root/cimv2");
		p.addKey(key, new CIMValue(value));
		return p;
	}

	/** Runs StartJob and returns the path of the job it started. */
	private CIMObjectPath startJob(CIMObjectPath target, long millis, boolean fail) throws Exception {
		// Two slots for the output arguments filled in by the call. The Job argument is searched
		// for by name, case-insensitively, and empty slots are skipped.
		CIMArgument[] out = new CIMArgument[2];
		CIMValue rc = c.invokeMethod(path("Test_JobMaker", "Name", "maker"), "StartJob", new CIMArgument[] {
				new CIMArgument("Target", new CIMValue(target)), new CIMArgument("Millis", new CIMValue(new UnsignedInt32(millis))),
				new CIMArgument("Fail", new CIMValue(Boolean.valueOf(fail))) }, out);
		// StartJob must return 4096; any other code fails here, before the Job output is looked
		// for.
		assertEquals(new UnsignedInt32(4096), rc.getValue());
		for (int i = 0; i < out.length; i++) {
			if (out[i] != null && out[i].getName().equalsIgnoreCase("Job")) {
				return (CIMObjectPath) out[i].getValue().getValue();
			}
		}
		throw new AssertionError("no Job out parameter");
	}

	private CIMInstance job(CIMObjectPath job) throws Exception {
		return c.getInstance(job, false, false, false, null);
	}

	/** Waits until the job's JobState is the one given. */
	private CIMInstance await(CIMObjectPath job, int state) throws Exception {
		// Polls every 50 ms for up to 20 seconds. JobState comes back as UnsignedInt16, so the
		// expected state is wrapped the same way. On timeout the message shows the job's latest
		// instance.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			CIMInstance ci = job(job);
			if (ServerProfileTest.value(ci, "JobState").equals(new UnsignedInt16(state))) {
				return ci;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("job not in state " + state + ": " + job(job));
	}

	private long call(CIMObjectPath job, String method, CIMArgument[] in, CIMArgument[] out) throws Exception {
		// Every job method called here returns its code as UnsignedInt32. It is unwrapped to a
		// long for comparison.
		return ((UnsignedInt32) c.invokeMethod(job, method, in, out).getValue()).longValue();
	}

	/** The value of the other reference of the one association instance of the class that refers to the job. */
	private String other(String assocClass, CIMObjectPath job, String role) throws Exception {
		// References are filtered by association class and by the role the job plays, and exactly
		// one must match. The value returned is that of the first property not named after the
		// job's role. For CIM_OwningJobElement with role "OwnedElement", that is the owning
		// maker's path.
		List l = ServerProfileTest.list(c.references(job, assocClass, role, false, false, null));
		assertEquals(assocClass + " " + l, 1, l.size());
		CIMInstance assoc = (CIMInstance) l.get(0);
		for (Iterator it = assoc.getProperties().iterator(); it.hasNext();) {
			javax.wbem.cim.CIMProperty p = (javax.wbem.cim.CIMProperty) it.next();
			if (!p.getName().equals(role)) {
				return p.getValue().getValue().toString();
			}
		}
		throw new AssertionError(assoc.toString());
	}

	@Test
	public void jobsShowAsConcreteJobsWithTheirAssociationsAndAnswerTheirMethods() throws Exception {
		// A fresh server in this test's own folder.
		server = startWithTestClasses(tmp.getRoot());
		c = ServerProfileTest.client(server);
		// The target element has to exist before jobs refer to it.
		CIMInstance thing = new CIMInstance("Test_Thing");
		thing.setProperty("Name", new CIMValue("t1"));
		c.createInstance(new CIMObjectPath("Test_Thing", "root/cimv2"), thing);
		CIMObjectPath target = path("Test_Thing", "Name", "t1");

		// a running job: its owner, the element it works on, its pre-call result
		CIMObjectPath running = startJob(target, 60000, false);
		// 60000 ms keeps the job running through every check below. State 4 goes with JobStatus
		// "Running".
		CIMInstance ci = await(running, 4);
		assertEquals("Running", ServerProfileTest.value(ci, "JobStatus"));
		// The owner is the maker whose StartJob was called, and the affected element is the Target
		// passed in.
		assertTrue(other("CIM_OwningJobElement", running, "OwnedElement").contains("Test_JobMaker.Name=\"maker\""));
		assertTrue(other("CIM_AffectedJobElement", running, "AffectingElement").contains("Test_Thing.Name=\"t1\""));
		// With the job on the "Job" side, the other end is its CIM_MethodResult.
		String result = other("CIM_AssociatedJobMethodResult", running, "Job");
		assertTrue(result, result.contains("CIM_MethodResult"));
		// The job and its method result share an InstanceID, so the job's InstanceID is used as
		// the key of the result.
		CIMInstance mr = c.getInstance(path("CIM_MethodResult", "InstanceID", (String) ServerProfileTest.value(ci, "InstanceID")),
				false, false, false, null);
		// While the job runs, the result's pre-call indication names StartJob.
		assertTrue(mr.toString(), ((String) ServerProfileTest.value(mr, "PreCallIndication")).contains("StartJob"));
		// Requested state 2 on a running job is answered with 4099. Requested state 4 is accepted
		// with 0 and ends the job in state 9.
		assertEquals(4099, call(running, "RequestStateChange", new CIMArgument[] {
				new CIMArgument("RequestedState", new CIMValue(new UnsignedInt16(2))) }, new CIMArgument[0]));
		assertEquals(0, call(running, "RequestStateChange", new CIMArgument[] {
				new CIMArgument("RequestedState", new CIMValue(new UnsignedInt16(4))) }, new CIMArgument[0]));
		await(running, 9);
		// A second long job is ended by KillJob. DeleteOnKill false keeps it, so it still counts
		// among the four jobs at the end.
		CIMObjectPath killed = startJob(target, 60000, false);
		await(killed, 4);
		assertEquals(0, call(killed, "KillJob", new CIMArgument[] { new CIMArgument("DeleteOnKill", CIMValue.FALSE) },
				new CIMArgument[0]));
		await(killed, 9);

		// a completed job: its result element, post-call result; no error to get
		CIMObjectPath done = startJob(target, 0, false);
		// With 0 ms the job finishes at once: state 7 and PercentComplete 100.
		ci = await(done, 7);
		assertEquals(new UnsignedInt16(100), ServerProfileTest.value(ci, "PercentComplete"));
		assertTrue(other("CIM_AffectedJobElement", done, "AffectingElement").contains("Test_Thing.Name=\"t1\""));
		// Once the job is done, the post-call indication of its result names StartJob.
		mr = c.getInstance(path("CIM_MethodResult", "InstanceID", (String) ServerProfileTest.value(ci, "InstanceID")),
				false, false, false, null);
		assertTrue(mr.toString(), ((String) ServerProfileTest.value(mr, "PostCallIndication")).contains("StartJob"));
		try {
			call(done, "GetError", new CIMArgument[0], new CIMArgument[1]);
			fail("GetError of a job without failure");
		} catch (CIMException e) {
			// the code throws Unexpected
		}

		// a failed job
		CIMObjectPath failed = startJob(target, 0, true);
		// Fail true ends in state 10. ErrorDescription holds the thrown exception's text, which
		// GetError then returns with code 0.
		ci = await(failed, 10);
		assertEquals("java.lang.Exception: asked to fail", ServerProfileTest.value(ci, "ErrorDescription"));
		// A single slot receives the error text.
		CIMArgument[] out = new CIMArgument[1];
		assertEquals(0, call(failed, "GetError", new CIMArgument[0], out));
		assertEquals("java.lang.Exception: asked to fail", out[0].getValue().getValue());

		// The running, killed, completed and failed jobs are all still listed, and each is owned
		// by the maker.
		assertEquals(4, ServerProfileTest.list(c.enumerateInstanceNames(new CIMObjectPath("CIM_ConcreteJob", "root/cimv2"))).size());
		Enumeration e = c.associatorNames(path("Test_JobMaker", "Name", "maker"), "CIM_OwningJobElement", null, null, null);
		assertEquals(4, ServerProfileTest.list(e).size());
	}
}
