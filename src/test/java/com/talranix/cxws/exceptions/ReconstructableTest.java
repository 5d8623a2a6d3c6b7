/*
 * Checks that Reconstructable exceptions can be rebuilt by reflection from their class and
 * constructor arguments, the way a peer does. rebuild calls the public constructor taking one
 * Object[] with getConstructorArguments(); the test then compares message, affected class, system
 * names and class of the rebuilt objects.
 */
package com.talranix.cxws.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Exceptions that travel to a peer as class name plus constructor arguments. */
public class ReconstructableTest {
	private static Object rebuild(Reconstructable r) throws Exception {
		// The Object[] is wrapped in another array so newInstance passes it as the single argument
		// instead of spreading it.
		return r.getClass().getConstructor(new Class[] { Object[].class })
			.newInstance(new Object[] { r.getConstructorArguments() });
	}

	@Test
	public void partialFailuresAndMessagesAreRebuiltByThePeer() throws Exception {
		PartialFailureException pfe = new PartialFailureException("down", new String[] { "hostA", "hostB" }, null);
		pfe.initAffectedClassName("root/cimv2:CIM_Disk");
		pfe.initAffectedClassName("root/cimv2:Other");      // the first one stays
		RemotePartialFailureException back = (RemotePartialFailureException) rebuild(pfe);
		assertEquals("down", back.getMessage());
		assertEquals("root/cimv2:CIM_Disk", back.getAffectedClassName());
		assertEquals("hostB", back.getSystemName(1));
		// An index past the last system gives null rather than throwing.
		assertNull(back.getSystemName(2));
		// The second affected path takes its namespace from "root/cimv2:CIM_Disk".
		assertEquals("root/cimv2", ExceptionUtils.getAffectedSystemPaths(back)[1].getNameSpace());

		UnknownPartialFailureException u = new UnknownPartialFailureException(new java.io.IOException("io"));
		u.initAffectedClassName("ns:C");
		// sanitize drops the IOException cause but keeps the affected class name.
		PartialFailureException clean = u.sanitize();
		assertNull(clean.getCause());
		assertEquals("ns:C", clean.getAffectedClassName());

		assertEquals("boom", ((MessageOnlyException) rebuild(new MessageOnlyException("boom"))).getMessage());
		assertSame(CimClassNotFoundException.class, rebuild(new CimClassNotFoundException(new Object[] { "X" })).getClass());
	}
}
