/*
 * Declares on M_Volume a uint32 method Resize with an In string, an Out-only string and an In/Out
 * string. Checks both provider styles: a same-named Java method taking the target and holders, or
 * DispatchingMethodProvider with one invoke for every method.
 */
package com.talranix.cxws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.wbem.cim.UnsignedInt32;

import org.junit.Before;
import org.junit.Test;

/** Extrinsic methods: positional in values, {return, out values...} back. */
public class MethodTest {
	private TestSchema s;
	private CxClass cc;
	private CxMethod resize;
	private CxInstance target;

	/** A provider with the method as a Java method of its own. */
	public static class OwnMethods extends ListProvider {
		public Object self;
		public OwnMethods(CxClass cc) { super(cc); }
		/**
		 * Unit arrives as a plain value, while OldSize and Note arrive as CxOutParameter holders,
		 * with Note pre-filled with its input.
		 */
		public UnsignedInt32 Resize(CxInstance self, String unit, CxOutParameter old, CxOutParameter both) {
			this.self = self;
			old.setValue("12" + unit);
			both.setValue(both.getValue() + "!");
			return new UnsignedInt32(0);
		}
	}

	@Before
	public void setUp() throws Exception {
		s = new TestSchema();
		cc = s.cls("M_Volume", null);
		CxProperty id = s.key(cc, "Id", CxType.STRING);
		// OldSize sets In to false, so it counts only as output; Note counts as both.
		resize = cc.declareMethod("Resize", CxType.UINT32, new CxQualifier[0], new CxParameter[] {
			new CxParameter("Unit", CxType.STRING, new CxQualifier[] { s.q(s.in) }),
			new CxParameter("OldSize", CxType.STRING, new CxQualifier[] { s.q(s.in, Boolean.FALSE), s.q(s.out) }),
			new CxParameter("Note", CxType.STRING, new CxQualifier[] { s.q(s.in), s.q(s.out) }) });
		target = TestSchema.inst(cc, new CxProperty[] { id }, new Object[] { "v1" });
	}

	@Test
	public void providerMethodGetsTargetInsAndOutHolders() throws Exception {
		OwnMethods p = new OwnMethods(cc);
		cc.setProvider(p);
		assertSame(resize, cc.getMethod("RESIZE"));
		// Unit and Note are inputs and OldSize and Note are outputs, hence two of each.
		assertEquals(2, resize.getInputParameterCount());
		assertEquals(2, resize.getOutputParameterCount());
		Object[] x = resize.invoke(target, new Object[] { "GB", "hi" });
		// Return value first, then out values in parameter order: OldSize "12GB", then Note "hi"
		// plus "!".
		assertArrayEquals(new Object[] { new UnsignedInt32(0), "12GB", "hi!" }, x);
		assertSame(target, p.self);
	}

	@Test
	public void dispatchingProviderGetsTheNativeArguments() throws Exception {
		final Object[][] got = new Object[1][];
		cc.setProvider(new DispatchingMethodProvider() {
			public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {}
			public Object invoke(CxMethod m, Object[] args) {
				got[0] = args;
				((CxOutParameter) args[2]).setValue("old");
				return Integer.valueOf(3);   // converted to the return type
			}
		});
		Object[] x = resize.invokeStatic(new Object[] { "MB", "n" });
		// invokeStatic has no target, so slot 0 is the class; Unit follows at 1, with the OldSize
		// holder at 2 and the Note holder at 3.
		assertSame(cc, got[0][0]);
		assertEquals("MB", got[0][1]);
		assertEquals("n", ((CxOutParameter) got[0][3]).getValue());
		assertArrayEquals(new Object[] { new UnsignedInt32(3), "old", "n" }, x);
	}

	@Test
	public void unprovidedMethodIsUnsupported() throws Exception {
		cc.setProvider(new DispatchingMethodProvider() {
			public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {}
			public Object invoke(CxMethod m, Object[] args) throws Exception {
				throw new NoSuchMethodException();
			}
		});
		try {
			// A NoSuchMethodException from the dispatcher reaches the caller as
			// UnsupportedOperationException.
			resize.invoke(target, new Object[] { "GB", null });
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}
}
