package com.talranix.log;

import org.apache.log4j.Level;

/**
 * Log4j levels below DEBUG for TalraNix trace output: TRACE1 is the coarsest, TRACE3 the finest.
 * Configured in log4j properties as e.g. "TRACE1#com.talranix.log.TalraNixPriority".
 */
public class TalraNixPriority extends Level {

	public static final int TRACE1_INT = 7500;
	public static final int TRACE2_INT = 5000;
	public static final int TRACE3_INT = 2500;

	public static final TalraNixPriority TRACE1 = new TalraNixPriority(TRACE1_INT, "TRACE1", 7);
	public static final TalraNixPriority TRACE2 = new TalraNixPriority(TRACE2_INT, "TRACE2", 7);
	public static final TalraNixPriority TRACE3 = new TalraNixPriority(TRACE3_INT, "TRACE3", 7);

	protected TalraNixPriority(int level, String levelStr, int syslogEquivalent) {
		super(level, levelStr, syslogEquivalent);
	}

	public static Level toLevel(String name) {
		return toLevel(name, TRACE1);
	}

	public static Level toLevel(int level) {
		return toLevel(level, TRACE1);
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

	public static Level toLevel(int level, Level defaultLevel) {
		switch (level) {
		case TRACE1_INT:
			return TRACE1;
		case TRACE2_INT:
			return TRACE2;
		case TRACE3_INT:
			return TRACE3;
		default:
			return Level.toLevel(level, defaultLevel);
		}
	}
}
