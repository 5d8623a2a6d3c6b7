/*
 * Configures log4j for the client tools from a properties file, when one can be read.
 */
package com.talranix.wbemext;

import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

/**
 * Logging set-up for the client tools.
 */
public class Logging {

    private static final String LOG4J_PROPERTIES_FILE = "log4j.properties";

    private static TalraNixLogger logger = TalraNixLogger.getLogger(Logging.class.getName());

    /**
     * Configures log4j from the file named by the log4j.properties system property, else from
     * log4j.properties in the working directory when it is readable; else leaves log4j as it is.
     */
    public static void initializeLogging() {
        String propfile = System.getProperty("log4j.properties");
        // The system property's value is used as given, so a relative path resolves against the
        // working directory; without the property, the fixed name log4j.properties is tried there.
        File file = new File(propfile != null ? propfile : LOG4J_PROPERTIES_FILE);
        if (!file.canRead()) {
            // Only a file that was asked for explicitly earns a warning; a missing default file is
            // passed over silently.
            if (propfile != null) {
                logger.warnMessage("Can't read log4j properties file " + file.getAbsolutePath());
            }
            return;
        }
        try {
            URL url = file.toURI().toURL();
            PropertyConfigurator.configure(url);
        } catch (MalformedURLException e) {
            logger.warnMessage("Can't get log4j properties file " + file.getAbsolutePath(), e);
        }
    }
}
