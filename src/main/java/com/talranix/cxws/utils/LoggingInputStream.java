/*
 * Wraps an InputStream and writes a debug message through the supplied logger before and after
 * each call, with its arguments, its result and any IOException, which is rethrown unchanged.
 * Every message carries a prefix taken from the caller's id or from this object's default
 * toString. read(), read(byte[], int, int) and close go straight to the wrapped stream. The other
 * methods call InputStream's own implementations; for the reading methods these route back through
 * the overridden reads, so one call can log a nested pair of messages.
 */
package com.talranix.cxws.utils;

import com.talranix.log.TalraNixLogger;

import java.io.IOException;
import java.io.InputStream;

/** Wraps an InputStream, causing it to log every method call with
    parameters and return values.
*/
public class LoggingInputStream extends InputStream {
    private TalraNixLogger logger;
    private InputStream stream;
    private String prefix;
    public LoggingInputStream(
        InputStream stream,
        TalraNixLogger logger,
        String id) {
        this.stream = stream;
        this.logger = logger;
        if (id==null) {
            // With no id, Object.toString gives the package-qualified class name followed by @ and
            // a hash; cutting after the last dot leaves for example "LoggingInputStream@1b6d3586",
            // so the prefix becomes "LoggingInputStream@1b6d3586: ".
            id = super.toString();
            int dot = id.lastIndexOf('.');
            id = id.substring(dot+1);
        }
        this.prefix = id+": ";
        log("Constructed from "+stream);
    }
    
    private void log(String message) {
        logger.debug(prefix+message);
    }
    
    public int read() throws IOException {
        try {
            log("read() called");
            int ret = stream.read();
            // At end of stream ret is -1 and the cast turns it into the character U+FFFF, so the
            // logged character is meaningful only for real bytes.
            char c = (char) ret;
            log("read() returns "+ret+"('"+c+"')");
            return ret;
        } catch (IOException e) {
            log("read() threw IOException ("+e.getMessage()+")");
            throw e;
        }
    }
    
    public int read(byte[] b) throws IOException {
        try {
            String params = (b==null? "b=null" : "b.length = "+b.length);
            log("read(byte b[]) called; "+params);
            // InputStream.read(byte[]) forwards to read(b, 0, b.length), which is overridden
            // below, so this call logs its own entry and exit around a second pair of messages
            // from the three-argument read.
            int ret = super.read(b);
            log("read(byte b[]) returns "+ret);
            return ret;
        } catch (IOException e) {
            log("read(byte b[]) threw IOException ("+e.getMessage()+")");
            throw e;
        }
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            String params = (b==null? "b=null" : "b.length = "+b.length);
            params += "; off = "+off+"; len="+len;
            log("read(byte b[], int off, int len) called; "+params);
            int ret = stream.read(b, off, len);
            log("read(byte b[], int off, int len) returns "+ret);
            return ret;
        } catch (IOException e) {
            log("read(byte b[], int off, int len) threw IOException ("+e.getMessage()+")");
            throw e;
        }
    }
    
    public long skip(long n) throws IOException {
        try {
            log("skip("+n+") called");
            // InputStream.skip reads and discards bytes through the overridden three-argument
            // read, so the wrapped stream's own skip is not used and each chunk read is logged.
            long ret = super.skip(n);
            log("skip() returns "+ret);
            return ret;
        } catch (IOException e) {
            log("skip("+n+") threw IOException ("+e.getMessage()+")");
            throw e;
        }
    }
    
    public int available() throws IOException {
        try {
            log("available() called");
            // This call, and mark, reset and markSupported below, are answered by InputStream's
            // base implementations and are not passed to the wrapped stream.
            int ret = super.available();
            log("available() returns "+ret);
            return ret;
        } catch (IOException e) {
            log("available() threw IOException ("+e.getMessage()+")");
            throw e;
        }
    }
    
    public void close() throws IOException {
        try {
            log("close() called");
            stream.close();
            log("close() returns normally");
        } catch (IOException e) {
            log("close() threw IOException ("+e.getMessage()+")");
            throw e;
        }
    }
    
    public synchronized void mark(int readlimit) {
        log("mark("+readlimit+") called");
        // reset has no catch block, so an IOException from the base implementation propagates
        // without a failure message being logged.
        super.mark(readlimit);
        log("mark("+readlimit+") returns normally");
    }
    
    public synchronized void reset() throws IOException {
        log("reset() called");
        super.reset();
        log("reset() returns normally");
    }
    
    public boolean markSupported() {
        log("markSupported() called");
        boolean ret = super.markSupported();
        log("markSupported() returns "+ret);
        return ret;
    }
    
}
