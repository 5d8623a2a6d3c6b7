/*
 * Collects every line of a stream on a background thread started by the constructor; getLines
 * waits for that thread and returns a copy.
 */
package com.talranix.cxws.utils;

import com.talranix.log.TalraNixLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the lines of one stream of a process on a daemon thread of its own, so that a process
 * filling its other stream cannot block.
 */
public class AsynchronousStreamReader extends Thread {
    private static TalraNixLogger logger =
        TalraNixLogger.getLogger(AsynchronousStreamReader.class.getName());

    private InputStream in;
    private ArrayList lines = new ArrayList();

    public AsynchronousStreamReader(Process process, InputStream in) {
        this.in = in;
        // Daemon, so an unread stream never keeps the JVM from exiting; the thread starts before
        // the constructor returns.
        setDaemon(true);
        start();
    }

    public void run() {
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                synchronized (lines) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // A read failure ends collection; the lines read so far are kept.
            logger.warnMessage("Reading process output failed", e);
        }
    }

    /** The lines read, once the stream has ended. */
    public ArrayList getLines() {
        try {
            join();
        } catch (InterruptedException e) {
            // If interrupted while waiting, the interrupt flag is restored and the lines collected
            // so far are returned.
            Thread.currentThread().interrupt();
        }
        synchronized (lines) {
            return new ArrayList(lines);
        }
    }
}
