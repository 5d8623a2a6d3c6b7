package com.talranix.wbemext.client;

import com.talranix.log.TalraNixLogger;
import com.talranix.wbemext.Logging;

/**
 * Provides a debugging facility.
 */
public class Debug {

	/**
	 * One logger per class load, shared by every Debug instance.
	 */
	private static final TalraNixLogger traceLogger;
	
	static {
		traceLogger = TalraNixLogger.getLogger(Debug.class.getName());
	}
	
	/**
	 * Initializes logging. Both arguments are ignored.
	 * 
	 * @param level
	 *            can be null
	 * @param filename
	 *            can be null
	 */
	public void traceOpen(String level, String filename) {
		Logging.initializeLogging();
	}

	/**
	 * Prints the message if trace level 1 is enabled.
	 */
	public void trace1(String message) {
		// Whether anything prints depends on the trace level set in TalraNixLogger, not in this
		// class.
		traceLogger.trace1(message);
	}

	/**
	 * Prints the message if trace level 2 is enabled.
	 */
	public  void trace2(String message) {
		traceLogger.trace2(message);
	}

	/**
	 * Prints the message if trace level 3 is enabled.
	 */
	public  void trace3(String message) {
		traceLogger.trace3(message);
	}

	/**
	 * Prints the message if trace level 1 is enabled.
	 */
	public  void trace1(String message, Throwable e) {
		traceLogger.trace1(message, e);
	}

	/**
	 * Prints the message if trace level 2 is enabled.
	 */
	public  void trace2(String message, Throwable e) {
		traceLogger.trace2(message, e);
	}

	/**
	 * Prints the message if trace level 3 is enabled.
	 */
	public  void trace3(String message, Throwable e) {
		traceLogger.trace3(message, e);
	}

}
