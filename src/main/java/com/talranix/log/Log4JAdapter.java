/*
 * Exposes log4j-style method names (debug, info, warn, error, fatal, and log by Level) on top of
 * TalraNixLogger, forwarding each call to the inherited message methods so code written against
 * log4j Logger signatures can use this logger. The Level-based log methods map a log4j Level onto
 * one of those forwarding methods, and from there every message reaches the log4j appenders
 * through the parent class.
 */
package com.talranix.log;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 *  Adapter class around TalraNix's logging class.
 */
public class Log4JAdapter extends TalraNixLogger {
    protected Log4JAdapter(String name, String location) {
        super(name, location);
    }
    
    protected  Log4JAdapter(String name) {
        // Passes a null location to the parent, which hands it unchanged to the factory's bundle
        // lookup.
        this(name, null);
    }
    
    /**
     * Unlike TalraNixLogger.getLogger, this does not register the new logger with the factory.
     */
    public static Log4JAdapter  getLogger(Class cl) {
        Log4JAdapter l = new Log4JAdapter(cl.getName());
        return l;
    }
    
    public void debug(Object message) {
        super.debug(message);
    }
    
    public void debug(Object message, Throwable t) {
        super.debug(message, t);
    }
    
    public boolean isDebugEnabled() {   
        return super.isDebugEnabled();
    }
    
    
    // INFO
    public void info(Object message) {
        // The cast means a non-String message, such as an exception object, fails with
        // ClassCastException here instead of being logged; warn, error and fatal cast the same
        // way.
        super.infoMessage((String) message);
    }
    public void info(Object message, Throwable t) {
        super.infoMessage((String) message, t);
    }
    public boolean isInfoEnabled() {
        return super.isInfoEnabled();
    }
    
    
    public void warn(Object message) {
        super.warnMessage((String) message);
    }
    
    
    public void warn(Object message, Throwable th) {
        super.warnMessage((String) message, th);
    }
    
    // ERROR
    public void error(Object message) {
        super.errorMessage((String) message);
    }
    
    public void error(Object message, Throwable th) {
        super.errorMessage((String) message, th);
    }
    
    
    // FATAL
    public void fatal(Object message) {
        super.errorMessage((String) message);
    }
    
    public void fatal(Object message, Throwable th) {
        super.errorMessage((String) message, th);
    }

	public void log(Level l, Object message) {
		// Tests run from the highest level down, so the first threshold the level meets wins:
		// Level.WARN fails the FATAL and ERROR tests and goes to warn, while DEBUG and anything
		// lower falls through to debug.
		if (l.isGreaterOrEqual(Priority.FATAL)) {
			fatal(message);
		}
		else if (l.isGreaterOrEqual(Priority.ERROR)) {
			error(message);
		}
		else if (l.isGreaterOrEqual(Priority.WARN)) {
			warn(message);
		}
		else if (l.isGreaterOrEqual(Priority.INFO)) {
			info(message);
		}
		else {
				debug(message);
		}
	}

	public void log(Level l, Object message, Throwable th) {
		if (l.isGreaterOrEqual(Priority.FATAL)) {
			fatal(message, th);
		}
		else if (l.isGreaterOrEqual(Priority.ERROR)) {
			error(message, th);
		}
		else if (l.isGreaterOrEqual(Priority.WARN)) {
			warn(message, th);
		}
		else if (l.isGreaterOrEqual(Priority.INFO)) {
			info(message, th);
		}
		else {
			debug(message, th);
		}
	}
}
