/*
 * Keeps two per-thread MDC entries for log layouts: enter starts an activity, and switchProvider
 * marks the provider within it.
 */
package com.talranix.cxws;

import org.apache.log4j.MDC;

/**
 * Per-thread log context (log4j MDC): the activity a thread works for and the provider it is in.
 */
public class LogContext {
	public static final String CONTEXT = "context";
	public static final String PROVIDER = "provider";

	public static void enter(String context) {
		MDC.put(CONTEXT, context);
		// A new activity starts outside any provider, so a provider left over from earlier work on
		// this thread is cleared.
		MDC.remove(PROVIDER);
	}

	public static void switchProvider(String providerClassName) {
		if (providerClassName == null) MDC.remove(PROVIDER);
		else MDC.put(PROVIDER, providerClassName);
	}
}
