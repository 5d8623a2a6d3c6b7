/*
 * Keeps a per-thread user context: setContext stores it for the current thread, and getContext
 * reads it back.
 */
package com.talranix.cxws.context;

/**
 * The user on whose behalf the current thread serves a request. The HTTP servlet sets it for
 * each request before handing the body to WbemHttp.
 */
public class CimomContext {

	private static ThreadLocal current = new ThreadLocal();

	private String userName;

	public CimomContext(String userName) {
		this.userName = userName;
	}

	public static void setContext(CimomContext context) {
		current.set(context);
	}

	/** The context set on this thread, or one with no user when none was set. */
	public static CimomContext getContext() {
		// A thread with nothing set gets a fresh context with a null user on every call; it isn't
		// stored, so later calls still find none set.
		CimomContext ctx = (CimomContext) current.get();
		return ctx == null ? new CimomContext(null) : ctx;
	}

	public String getUserName() {
		return userName;
	}
}
