/*
 * Checks the logger wrapper's extra trace levels against log4j. A level set in log4j properties as
 * "TRACE2#" plus the priority class lands on the logger, and only traces at that level or coarser,
 * plus debug, are let through. It also checks the warning logged when a keyed error finds no
 * message for its key. Both tests attach a writer appender to the same named logger, which log4j
 * keeps for the whole JVM.
 */
package com.talranix.log;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

public class TalraNixLoggerTest {

	private static final String NAME = "test.talranix.TraceLevels";

	/**
	 * A new writer for each test instance, read back by the assertions.
	 */
	private final StringWriter out = new StringWriter();

	@After
	public void detach() {
		// The named logger outlives each test, so without this, appenders would pile up and keep
		// writing into earlier tests' writers.
		Logger.getLogger(NAME).removeAllAppenders();
	}

	@Test
	public void aTraceLevelSetInLog4jPropertiesLetsCoarserTracesAndDebugThrough() {
		Properties config = new Properties();
		// In log4j properties, "LEVEL#class" names a level defined by a custom Level class.
		config.setProperty("log4j.logger." + NAME, "TRACE2#com.talranix.log.TalraNixPriority");
		PropertyConfigurator.configure(config);
		Logger.getLogger(NAME).addAppender(new WriterAppender(new PatternLayout("%p %m|"), out));
		TalraNixLogger log = TalraNixLogger.getLogger(NAME);

		log.trace1("one");
		log.trace2("two");
		log.trace3("three");
		log.debug("debug");

		assertEquals(TalraNixPriority.TRACE2, Logger.getLogger(NAME).getLevel());
		// "three" is missing while "one" and "debug" show up. So with the level at TRACE2, TRACE3
		// is filtered as finer, and TRACE1 and DEBUG pass as coarser.
		assertEquals("TRACE1 one|TRACE2 two|DEBUG debug|", out.toString());
	}

	@Test
	public void aKeyedMessageWithoutBundleNamesTheKey() {
		// Set straight on the log4j logger, to the finest trace level here, so nothing at ERROR is
		// filtered.
		Logger.getLogger(NAME).setLevel(TalraNixPriority.TRACE3);
		Logger.getLogger(NAME).addAppender(new WriterAppender(new PatternLayout("%p %m|"), out));

		TalraNixLogger.getLogger(NAME).errorFromKey("started", new Object[] { "x" });

		// The entry is still logged at ERROR. With no bundle holding "started", the text becomes a
		// warning naming the key, and the argument "x" does not appear.
		assertEquals("ERROR WARNING (Could not find message key): started|", out.toString());
	}
}
