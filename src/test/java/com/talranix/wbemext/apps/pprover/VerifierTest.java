/*
 * Starts an AppServer with verifier.mof before the tests and stops it after them, then runs
 * Verifier's main against it and checks the report text. The test-case file targets root/verify
 * and classes matching APPS_Vol*. It runs two ProfileChecker checks per property, plus a
 * ProfileChecker and a ConsistencyChecker check per instance. A second test captures the logger's
 * output to check how message keys are resolved.
 */
package com.talranix.wbemext.apps.pprover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.log.TalraNixLogger;
import com.talranix.wbemext.apps.AppServer;

import java.io.File;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Verifier -f testcases.xml against APPS_Volume of verifier.mof (v2 lacks its required Label and
 * its Kind is outside the ValueMap),
 * and the keyed messages it logs.
 */
public class VerifierTest {

    private static AppServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        server = AppServer.start(new String[] { "/mof/apps/verifier.mof" });
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** The test-case file names the server, the classes (a glob) and the checkers, by scope. */
    @Test
    public void runsTheCheckersOfTheTestCaseFile() throws Exception {
        // One group carries the property-scope checks; the two instance-scope testcases each name
        // their own checker class.
        File testcases = AppServer.file(tmp.getRoot(), "testcases.xml", "<talranix>"
                + "<testRunId>run7</testRunId><version>1.0</version>"
                + "<target><hostname>" + server.host() + "</hostname><namespace>root/verify</namespace>"
                + "<connectiontype>CIM_XML</connectiontype><class>APPS_Vol*</class></target>"
                + "<testsuite>"
                + "<testgroup implementationClass=\"com.talranix.wbemext.apps.pprover.ProfileChecker\" scope=\"property\">"
                + "<testcase name=\"checkKeyNotNull\"/><testcase name=\"checkReqValue\"/></testgroup>"
                + "<testcase name=\"checkValueMap\" scope=\"instance\""
                + " implementationClass=\"com.talranix.wbemext.apps.pprover.ProfileChecker\"/>"
                + "<testcase name=\"checkGetInstance\" scope=\"instance\""
                + " implementationClass=\"com.talranix.wbemext.apps.pprover.ConsistencyChecker\"/>"
                + "</testsuite></talranix>");
        String out = AppServer.run(Verifier::main, new String[] { "-f", testcases.getPath() });
        // The report starts with host, namespace and version, then the run id run7 followed by an
        // underscore and a suffix that is not checked.
        assertTrue(out, out.startsWith("TEST RESULTS\nHostname: " + server.host() + "\nNamespace: root/verify\nTest version: 1.0\nTest Run: run7_"));
        assertTrue(out, out.contains("CLASSES TESTED:\n  APPS_Volume (2 instances)\n"));
        // Both errors concern v2: 1.0 says Kind's value 7 is not in its ValueMap, and 1.1 says the
        // required Label is missing.
        assertTrue(out, out.contains("ERROR: total 2\n\n1.0\nInstance: root/verify:APPS_Volume.Name=\"v2\"\n"
                + "Property: APPS_Volume.APPS_Volume.Kind\n[checkValueMap]  Check for ValueMap for class"
                + " APPS_Volume failed value map test for property name: Kind\n The value is 7\n"));
        assertTrue(out, out.contains("\n1.1\nInstance: root/verify:APPS_Volume.Name=\"v2\"\n"
                + "Property: APPS_Volume.APPS_Volume.Label\nRequired property is missing\n"));
    }

    /** Keyed messages come from TalraNixMessages (attached to the root logger), missing keys say so. */
    @Test
    public void keyedMessagesComeFromTheMainBundle() throws Exception {
        StringWriter w = new StringWriter();
        Logger l = Logger.getLogger(Verifier.class.getName());
        // The layout %m| writes each message followed by a bar, so the two logged messages can be
        // compared as one string.
        WriterAppender a = new WriterAppender(new PatternLayout("%m|"), w);
        l.addAppender(a);
        try {
            TalraNixLogger logger = TalraNixLogger.getLogger(Verifier.class.getName());
            logger.fatalFromKey("no-classes-to-test");
            logger.fatalFromKey("no-such-key");
        } finally {
            // The appender is removed in finally so it does not collect logging from other tests.
            l.removeAppender(a);
        }
        assertEquals("No classes to test: no class or provider given matches a class on the server|"
                + "WARNING (Could not find message key): no-such-key|", w.toString());
    }
}
