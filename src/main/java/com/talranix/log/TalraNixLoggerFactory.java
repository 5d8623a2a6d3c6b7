/*
 * Creates one shared factory that loads the main message bundle and attaches it to the log4j root
 * logger. It also keeps a list of loggers and loads bundles by name.
 */
package com.talranix.log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Keeps every TalraNixLogger made and hands out the message bundles they read their keyed
 * messages from. The main bundle is named by the system property "talranix.log.messages"
 * (default "TalraNixMessages"); it may be absent.
 */
public class TalraNixLoggerFactory {

	/**
	 * Created lazily under getFactory()'s class lock, so only one instance attaches the root
	 * bundle.
	 */
	private static TalraNixLoggerFactory factory = null;

	/**
	 * Guarded by its own monitor in addLogger, apart from the factory lock.
	 */
	private ArrayList loggers = new ArrayList();
	private String mainLocation = System.getProperty("talranix.log.messages", "TalraNixMessages");

	/**
	 * Attaches the main bundle to the log4j root logger, where every logger without a bundle of
	 * its own finds it (log4j looks a logger's bundle up the hierarchy).
	 */
	private TalraNixLoggerFactory() {
		ResourceBundle rb = getMessageResource();
		if (rb != null) {
			Logger.getRootLogger().setResourceBundle(rb);
		}
	}

	public static synchronized TalraNixLoggerFactory getFactory() {
		if (factory == null) {
			factory = new TalraNixLoggerFactory();
		}
		return factory;
	}

	public void addLogger(TalraNixLogger logger) {
		synchronized (loggers) {
			loggers.add(logger);
		}
	}

	public ResourceBundle getMessageResource() {
		return getMessageResource(mainLocation);
	}

	public ResourceBundle getMessageResource(String location) {
		// A null name, like a missing bundle, gives null instead of an exception.
		if (location == null) {
			return null;
		}
		try {
			return ResourceBundle.getBundle(location);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public ResourceBundle getMessageResource(String location, Locale loc) {
		// Unlike the one-argument form, this falls back to the main bundle name on null and lets
		// MissingResourceException propagate.
		return ResourceBundle.getBundle(location == null ? mainLocation : location, loc);
	}
}
