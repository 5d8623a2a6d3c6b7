/*
 * Builds a class X_Thing whose properties cover a string key, unsigned and real numbers, a boolean
 * with a default, an array and a reference. The test writes two instances with CxToXml inside a
 * repository-instances element and reads them back with FromXml. The first instance sets only its
 * Id, while the second sets every property and refers to the first. Values are compared position
 * by position through each property's index.
 */
package com.talranix.cxws.wbem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.wbem.cim.UnsignedInt64;
import javax.wbem.cim.UnsignedInt8;

import org.junit.Test;

/**
 * The repository stores instances with CxToXml.instance and reads them back with FromXml.
 */
public class CxToXmlTest {

	@Test
	public void instanceReadsBackThroughFromXml() throws Exception {
		CxNamespace ns = CxNamespace.getOrCreateNamespace("root/xmltest");
		CxQualifierDefinition key = new CxQualifierDefinition(ns, "Key", CxType.BOOLEAN, Boolean.FALSE,
				new String[] { "property", "reference" }, CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);
		CxQualifier[] k = { new CxQualifier(key, Boolean.TRUE, 0) };
		CxClass thing = new CxClass(ns, "X_Thing", null, new CxQualifier[0]);
		CxProperty id = thing.declareProperty("Id", CxType.STRING, k, null);
		CxProperty small = thing.declareProperty("Small", CxType.UINT8, new CxQualifier[0], null);
		CxProperty big = thing.declareProperty("Big", CxType.UINT64, new CxQualifier[0], null);
		CxProperty real = thing.declareProperty("Real", CxType.REAL64, new CxQualifier[0], null);
		CxProperty flag = thing.declareProperty("Flag", CxType.BOOLEAN, new CxQualifier[0], Boolean.TRUE);
		CxProperty list = thing.declareProperty("List", CxType.SINT32.getArrayType(), new CxQualifier[0], null);
		CxProperty ref = thing.declareProperty("Other", thing.getReferenceType(), new CxQualifier[0], null);

		Object[] v1 = thing.getDefaultValues();
		// The Id holds XML special characters and a non-ASCII letter, so the round trip passes
		// only if the writer escapes them and the reader restores them.
		id.set(v1, "a<&>\"'b\u00e9");
		final CxInstance first = new CxInstance(thing, v1);
		// a reference is read back by looking the referred instance up
		thing.setProvider(new com.talranix.cxws.Provider() {
			public void enumerateDirectInstances(com.talranix.cxws.CxCondition c, InstanceReceiver r) {
				r.test(first);
			}
		});
		Object[] v2 = thing.getDefaultValues();
		id.set(v2, "two");
		// 200 lies above the signed byte range, so the comparison fails if the value is not kept
		// as an unsigned UINT8.
		small.set(v2, new UnsignedInt8((short) 200));
		big.set(v2, new UnsignedInt64(new java.math.BigInteger("9000000000000000000")));
		real.set(v2, new Double(2.5));
		// Flag's declared default is TRUE, and setting it to null checks that null is written and
		// read back as null rather than replaced by the default.
		flag.set(v2, null);
		list.set(v2, new Object[] { new Integer(-1), new Integer(2) });
		ref.set(v2, first);
		CxInstance second = new CxInstance(thing, v2);

		StringWriter sw = new StringWriter();
		CxToXml xml = new CxToXml(new PrintWriter(sw), false, false, null);
		xml.begin("repository-instances");
		xml.instance(first);
		xml.instance(second);
		xml.close();

		final List read = new ArrayList();
		// The assertions below take the read instances in the order they were written.
		FromXml.instances(new StringReader(sw.toString()), ns, new InstanceReceiver() {
			protected void accept(CxInstance inst) {
				read.add(inst);
			}
		});
		assertEquals(sw.toString(), 2, read.size());
		assertArrayEquals(first.getValues(), ((CxInstance) read.get(0)).getValues());
		Object[] back = ((CxInstance) read.get(1)).getValues();
		assertEquals(v2[small.getIndex()], back[small.getIndex()]);
		assertEquals(v2[big.getIndex()], back[big.getIndex()]);
		assertEquals(v2[real.getIndex()], back[real.getIndex()]);
		assertEquals(null, back[flag.getIndex()]);
		assertArrayEquals((Object[]) v2[list.getIndex()], (Object[]) back[list.getIndex()]);
		// assertSame, not assertEquals: the reference must resolve to the very instance the
		// provider returns.
		assertSame(first, back[ref.getIndex()]);
	}
}
