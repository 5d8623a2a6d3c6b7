/*
 * Starts one AppServer with threaddumper.mof and runs ThreadDumper.main twice against localhost
 * over cim-rmi, expecting the same start-and-done text from both runs.
 */
package com.talranix.wbemext.apps.threadDumper;

import static org.junit.Assert.assertEquals;

import com.talranix.wbemext.apps.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ThreadDumper over cim-rmi: CXWS_Cimom of root/cimiq/system (threaddumper.mof, served by
 * CimomProvider) is asked to dump or (-l) list its threads.
 */
public class ThreadDumperTest {

    private static AppServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = AppServer.start(new String[] { "/mof/apps/threaddumper.mof" }).withRmi();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void dumpsAndListsThreads() throws Exception {
        String done = "Starting thread-dump on localhost ...\nDone\n";
        assertEquals(done, AppServer.run(ThreadDumper::main, new String[] { "-h", "localhost", "-p", "pw" }));
        // -l prints the same two lines as a dump; what the server did with either request is not
        // checked here.
        assertEquals(done, AppServer.run(ThreadDumper::main, new String[] { "-h", "localhost", "-l" }));
    }
}
