/*
 * Wraps a log4j Logger of the same name and builds each log event itself: it checks the logger's
 * level, then passes a LoggingEvent straight to callAppenders, so plain messages, keyed messages
 * and the extra trace levels all share one path. Keyed messages are resolved in llog against the
 * resource bundle attached to the log4j Logger at construction, with parameters filled in by
 * MessageFormat. When no bundle value is found, llog falls back to a system property or a warning
 * text. A shared TalraNixLoggerFactory supplies the bundles and receives each logger created
 * through the static getLogger methods.
 */
package com.talranix.log;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logger for TalraNix: A simple wrapper around Log4j's Logger class.
 * 
 * Uses resource bundles when asked (used for creating locale dependent
 * messages). Keyed messages are looked up as "<logger name>.<key>".
 * 
 * Log levels: error, warning, info, debug, trace1-3
 */
public class TalraNixLogger {

	/**
	 * Passed as the caller class name in every LoggingEvent, which log4j uses when it works out
	 * location information for the event.
	 */
	private final static String FQCN = TalraNixLogger.class.getName();
	protected TalraNixLoggerFactory factory;

	protected Logger logger;
	
	/**
	 * This creates a logger without a named message bundle.
	 * 
	 * @param loggerName
	 */
	protected  TalraNixLogger(String loggerName) {
	    this(loggerName, null);
	}

	/**
	 * This creates a logger that can do internationalization of error 
	 * messages.   
	 */
	protected TalraNixLogger(String loggerName, String location)  {
	    // log4j returns one shared Logger per name, so building a second wrapper with the same
	    // name replaces the resource bundle seen by the first.
	    logger = Logger.getLogger(loggerName);
	    factory = TalraNixLoggerFactory.getFactory();
	    ResourceBundle rb = factory.getMessageResource(location);
	    logger.setResourceBundle(rb);    
	}
	

	
	public static TalraNixLogger  getLogger(String name) {
	    TalraNixLogger l = new TalraNixLogger(name);
	    TalraNixLoggerFactory f = TalraNixLoggerFactory.getFactory();
	    f.addLogger(l);
	    return l;
	}

	   public static TalraNixLogger  getLogger(String name, String bundleResource) {
	        TalraNixLogger l = new TalraNixLogger(name, bundleResource);
	        TalraNixLoggerFactory f = TalraNixLoggerFactory.getFactory();
	        f.addLogger(l);
	        return l;
	    }
	
	
	public Logger getLogger() {
		return logger;
	}
	
	
	public void debug(Object message) {
		if (logger.isDebugEnabled()) {
			// A Throwable passed as the message is logged with its own text as the message and
			// itself attached, so the stack trace reaches the appenders; trace1 to trace3 do the
			// same.
			if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				debug(t.getMessage(), t);
			} 
			else {
				logger.callAppenders(new LoggingEvent(FQCN, logger, Priority.DEBUG, message, null));
			}
		}
	}
	
	public void debug(Object message, Throwable t) {
		if (logger.isDebugEnabled()) {
			logger.callAppenders(new LoggingEvent(FQCN, logger, Priority.DEBUG, message, t));
		}
	}

	// TRACE1
	public void trace1(Object message) {
	    if (logger.isEnabledFor(TalraNixPriority.TRACE1)) {
			if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				trace1(t.getMessage(), t);
			} else {
				logger.callAppenders(new LoggingEvent(FQCN, logger, TalraNixPriority.TRACE1, message, null));
			}
	    }
	}

	public void trace1(Object message, Throwable t) {
	    if (logger.isEnabledFor(TalraNixPriority.TRACE1)) {
	    	logger.callAppenders(new LoggingEvent(FQCN, logger, TalraNixPriority.TRACE1, message, t));
	    }
	}

	// TRACE2
	public void trace2(Object message) {
	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
			if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				trace2(t.getMessage(), t);
			} else {
				logger.callAppenders(new LoggingEvent(FQCN, logger, TalraNixPriority.TRACE2, message, null));
			}
	    }
	}

	public void trace2(Object message, Throwable t) {
	    if (logger.isEnabledFor(TalraNixPriority.TRACE2)) {
	    	logger.callAppenders(new LoggingEvent(FQCN, logger, TalraNixPriority.TRACE2, message, t));
	    }
	}

	// TRACE3
	public void trace3(Object message) {
	    if (logger.isEnabledFor(TalraNixPriority.TRACE3)) {
			if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				trace3(t.getMessage(), t);
			} else {
				logger.callAppenders(new LoggingEvent(FQCN, logger, TalraNixPriority.TRACE3, message, null));
			}
	    }
	}

	public void trace3(Object message, Throwable t) {
	    if (logger.isEnabledFor(TalraNixPriority.TRACE3)) {
	    	logger.callAppenders(new LoggingEvent(FQCN, logger, TalraNixPriority.TRACE3, message, t));
	    }
	}

    public boolean isEnabledFor(TalraNixPriority p) {
        return logger.isEnabledFor(p);
    }

    public boolean isDebugEnabled() {	
	    return logger.isDebugEnabled();
	}
	
    public boolean isInfoEnabled()
  {
    return this.logger.isInfoEnabled();
  }
	

	// INFO
	public void infoFromKey(String key) {
	    llog(key, null, Priority.INFO, null);
	}
	public void infoFromKey(String key, Object[] parameters) {
	    llog(key, parameters, Priority.INFO, null);
	}
        public void warnMessage(String message) {
	    logMessage(message, Priority.WARN, null);
	}
        

	public void warnMessage(String message, Throwable th) {
	    logMessage(message, Priority.WARN, th);
	}
        
        public void warn(Throwable th) {
            // If the throwable has no message the text becomes "Warn: null"; error(Throwable)
            // behaves the same way with "Error: ".
            logMessage("Warn: " + th.getMessage(), Priority.WARN, th);
        }
	
        
	// ERROR
	public void errorFromKey(String key) {
	    llog(key, null, Priority.ERROR, null);
	}

	public void errorFromKey(String key, Throwable th) {
	    llog(key, null, Priority.ERROR, th);
	}

	public void errorMessage(String message) {
	    errorMessage(message, null);
	}

	public void errorMessage(String message, Throwable th) {
	    logMessage(message, Priority.ERROR, th);
	}

        public void error(Throwable th) {
            logMessage("Error: " + th.getMessage(), Priority.ERROR, th);
        }
	public void infoMessage(String message) {
		infoMessage(message, null);
	}
	
	public void infoMessage(String message, Throwable th) {
		logMessage(message, Priority.INFO, th);
	}

	public void errorFromKey(String key, Object[] parameters) {
	    llog(key, parameters, Priority.ERROR, null);
	}
	
	public void errorFromKey(String key, Object[] parameters, Throwable th) {
	    llog(key, parameters, Priority.ERROR, th);
	}

	// FATAL
	public void fatalFromKey(String key) {
	    llog(key, null, Priority.FATAL, null);
	}
	
	private void llog(Object key, Object[] parameters, Priority priority,
			  Throwable th) {
		// The level check comes first, so nothing is looked up or formatted when the priority is
		// disabled.
		if (logger.isEnabledFor(priority)) {
			ResourceBundle rb = logger.getResourceBundle();
			String message = null;
			
			try {
				// Keys are scoped by logger name: logger com.x.Foo with key badInput looks up
				// com.x.Foo.badInput.
				String mkey = logger.getName() + "." + key;
				
				if (rb != null)  {
					message = rb.getString(mkey);
				} 
				else{
					// Without a bundle the text comes from a system property of the same name, or
					// else a warning naming the key; parameters are still applied to it below.
					message = System.getProperty(mkey, 
					"WARNING (Could not find message key): " + key);
				} 
			} 
														   
			catch (Exception mre) {
                                // A bundle that lacks the key throws from getString. The event is
                                // then logged at the requested priority using the factory's
                                // keyNotFound pattern, or the built-in one, formatted with the
                                // key, and the caller's parameters are dropped.
                                ResourceBundle mainRb = factory.getMessageResource();
                                String msg = null;
                                if (mainRb != null && mainRb.containsKey("keyNotFound")) {
                                    msg = mainRb.getString("keyNotFound");
                                }
                                if (msg == null) {
                                    msg =  "WARNING (Could not find message key): {0}";
                                }
                                Object[] prms = new String[1];
                                prms[0] = key;
				msg = MessageFormat.format(msg, prms);
				logger.callAppenders(new LoggingEvent(FQCN, 
						   logger, priority, msg, 
						   th));
				return;
			}

			if (message == null) {
				message = (String) key;
			} else if (parameters != null) {
				// Fills placeholders by position: the text "Bad value {0}" with parameters {"42"}
				// gives "Bad value 42".
				message = MessageFormat.format(
					       message, 
					       parameters);
			}
			logger.callAppenders(new LoggingEvent(FQCN, 
				logger, priority, message, th));
		}
	}
							   	
	private void	 logMessage(String message, Priority priority, Throwable th) {
		if (logger.isEnabledFor(priority)) {
			logger.callAppenders(new LoggingEvent(FQCN, logger, priority, message, th));
		}
	}
	
	/**
	 * Replaces the bundle on the shared log4j Logger, so later keyed messages from any wrapper
	 * with this name use the new location.
	 */
	public void setResourceBundle(String location) {
	    ResourceBundle rb = factory.getMessageResource(location);
	    logger.setResourceBundle(rb);    
	}
	
	public String getMessage(String key, Object[] parameters, Locale loc) throws Exception {
		
		// Looks up the key in the bundle the factory returns for a null location and the given
		// locale, not in the logger's own bundle; a missing key surfaces to the caller as an
		// exception from getString.
		ResourceBundle rb = factory.getMessageResource(null,loc);
		String message =  rb.getString(logger.getName() + "." + key);
		if (parameters != null) {
			message = MessageFormat.format(message, parameters);
		} 
		
		return message;
		
	}

}
