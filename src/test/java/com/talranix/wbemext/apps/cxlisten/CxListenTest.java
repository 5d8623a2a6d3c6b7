/*
 * Each test gets its own server and swaps System.out for a buffer, restored afterwards, because
 * CxListen reports only by printing. The listener runs on a daemon thread while the test thread
 * polls the captured text with waitFor. It waits first for the subscription steps, then for the
 * indication raised through ProviderUtils.
 */
package com.talranix.wbemext.apps.cxlisten;

import static org.junit.Assert.assertTrue;

import com.talranix.providers.ProviderUtils;
import com.talranix.wbemext.apps.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * CxListen against the server's indication subscriptions in interop: it registers its listener
 * destination and a WQL filter on root/cimv2, subscribes, and prints the indications the server
 * sends (here TALRANIX_WrappedJavaException, delivered by ProviderUtils.deliverException).
 */
public class CxListenTest {

    private AppServer server;
    private PrintStream stdout;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    /**
     * Volatile because the listener thread writes it and waitFor reads it on the test thread.
     */
    private volatile Throwable failure;

    @Before
    public void start() throws Exception {
        server = AppServer.start(new String[0]);
        stdout = System.out;
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void stop() throws Exception {
        System.setOut(stdout);
        server.stop();
    }

    @Test
    public void printsTheIndicationsOfItsQuery() throws Exception {
        // -star % keeps the shell off the '*'; run() listens until the process ends
        final CxListen listen = new CxListen(new String[] { "-h", server.url("interop"), "-sns", "root/cimv2",
                "-star", "%", "select", "%", "from", "TALRANIX_WrappedJavaException" });
        Thread t = new Thread("CxListen") {
            public void run() {
                try {
                    listen.run();
                } catch (Throwable e) {
                    failure = e;
                }
            }
        };
        // Daemon, so the never-ending listener does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        waitFor("Listening for indications...");
        String out = output();
        assertTrue(out, out.contains("Attempting creation of filter"));
        assertTrue(out, out.contains("--- BINDING FILTER TO HANDLER---"));

        // Raised only after the filter is bound to the handler, so the indication has a receiver.
        ProviderUtils.deliverException(new IllegalStateException("disk on fire"));
        waitFor("instance of TALRANIX_WrappedJavaException");
        waitFor("java.lang.IllegalStateException: disk on fire");
    }

    private String output() {
        return captured.toString();
    }

    private void waitFor(String text) throws Exception {
        // Polls every 50 ms for up to 20 s, about 400 tries. A failed listener ends the wait at
        // once, with its exception as the cause.
        long end = System.currentTimeMillis() + 20000;
        while (!output().contains(text)) {
            if (failure != null)
                throw new AssertionError(output(), failure);
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no \"" + text + "\" in:\n" + output());
            Thread.sleep(50);
        }
    }
}
