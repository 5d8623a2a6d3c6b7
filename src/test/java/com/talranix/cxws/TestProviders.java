/*
 * Provider classes covering each constructor shape: (CxClass, String[]) and (CxClass), no
 * arguments, an abstract class whose static forClass makes the provider, and a constructor that
 * always throws IllegalStateException. WithArgs keeps its class and arguments in public fields so
 * SchemaTest can check what it was given.
 */
package com.talranix.cxws;

/** Providers with the constructor shapes CxClass.makeProviderInstance tries. */
public class TestProviders {
	public static class WithArgs implements Provider {
		public final CxClass cc;
		public final String[] args;
		public WithArgs(CxClass cc, String[] args) { this.cc = cc; this.args = args; }
		public WithArgs(CxClass cc) { this(cc, null); }
		public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {}
	}

	public static class NoArgs implements Provider {
		public NoArgs() {}
		public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {}
	}

	public static abstract class Factory implements Provider {
		public static Provider forClass(CxClass cc) { return new WithArgs(cc, new String[] { "made" }); }
	}

	public static class Failing implements Provider {
		public Failing(CxClass cc) { throw new IllegalStateException("no config"); }
		public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {}
	}
}
