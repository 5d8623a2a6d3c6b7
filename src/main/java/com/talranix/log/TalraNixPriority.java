/*
 * Adds three log4j levels finer than DEBUG and maps level names from configuration onto them,
 * passing any other name to log4j's own parsing.
 */
package com.talranix.log;

import org.apache.log4j.Level;

/**
 * Log4j levels below DEBUG for TalraNix trace output: TRACE1 is the coarsest, TRACE3 the finest.
 * Configured in log4j properties as e.g. "TRACE1#com.talranix.log.TalraNixPriority".
 */
public class TalraNixPriority extends Level {

	/**
	 * All three sit below log4j's DEBUG of 10000, so a logger set to TRACE2 (5000) passes TRACE1
	 * events but drops TRACE3.
	 */
	public static final TalraNixPriority TRACE1 = new TalraNixPriority(7500, "TRACE1", 7);
	public static final TalraNixPriority TRACE2 = new TalraNixPriority(5000, "TRACE2", 7);
	public static final TalraNixPriority TRACE3 = new TalraNixPriority(2500, "TRACE3", 7);

	protected TalraNixPriority(int level, String levelStr, int syslogEquivalent) {
		super(level, levelStr, syslogEquivalent);
	}

	public static Level toLevel(String name, Level defaultLevel) {
		if (name == null) {
			return defaultLevel;
		}
		String s = name.trim().toUpperCase();
		if (s.equals(TRACE1.toString())) {
			return TRACE1;
		}
		if (s.equals(TRACE2.toString())) {
			return TRACE2;
		}
		if (s.equals(TRACE3.toString())) {
			return TRACE3;
		}
		return Level.toLevel(name, defaultLevel);
	}
}
