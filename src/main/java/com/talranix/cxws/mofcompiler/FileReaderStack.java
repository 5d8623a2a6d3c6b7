package com.talranix.cxws.mofcompiler;

import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeMap;
import java.util.jar.JarEntry;

/**
 * Reader over nested sources: when an included source ends, reading resumes in the source that
 * included it. read stops at every line end so line numbers in where() stay current.
 */
public class FileReaderStack extends Reader {
    private Stack stack = new Stack();
    private URLAndReader current;
    private char lineEnding;
    
    /** Create a FileReaderStack that initially opens the given URL. */
    public FileReaderStack(URL url) throws IOException {
        current = new URLAndReader(url);
        String nl = System.getProperty("line.separator");
        // Only this character advances line numbers: '\n' whenever the platform separator contains
        // it, otherwise '\r'.
        lineEnding = nl.indexOf('\n') >= 0 ? '\n' : '\r';
    }
    
    /** Create a FileReaderStack that initially opens the given file. */
    public FileReaderStack(File f) throws IOException, MalformedURLException {
        this(f.toURL());
    }
    
    /**
     * Saves the including source so pop can resume it when the new one ends.
     */
    private void push(URL url) throws IOException {
        stack.push(current);
        current = new URLAndReader(url);
    }
    
    public void push(String s) throws IOException, MalformedURLException {
        // Relative names resolve against the current source's URL; inside an embedded source that
        // URL is null, so s must then be absolute.
        URL newUrl = new URL(current.getUrl(), s);
        try {
            push(newUrl);
        } catch (FileNotFoundException fnf) {
            // The name may differ only in case from an entry that exists.
            // Do a case-insensitive search in the jar and see if we can find
            // something that really does match (ignoring case).
            newUrl = findCaseInsensitive(newUrl);
            // No case-insensitive match either, so the original not-found error is rethrown.
            if (newUrl == null) {
                throw fnf;
            } else {
                push(newUrl);
            }
        }
    }
    
    /**
     * Literal text pushed as a source; it cannot fail to open, and where() reports it as
     * "(embedded)".
     */
    public void pushEmbedded(String s) {
        stack.push(current);
        current = new URLAndReader(s);
    }

    /**
     * Searches only when the current source comes from a jar. Returns the first entry whose full
     * jar URL equals newUrl ignoring case, or null.
     */
    private URL findCaseInsensitive(URL newUrl) throws IOException {
        URLConnection conn = current.getUrl().openConnection();
        if (conn instanceof JarURLConnection) {
            // We're looking for a filename in a jar, so check every
            // filename in the jar file
            JarURLConnection jconn = (JarURLConnection)conn;
            String newUrlExtForm = newUrl.toExternalForm();
            Enumeration entries = jconn.getJarFile().entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry)entries.nextElement();
                URL candidate = new URL("jar:" + jconn.getJarFileURL() + "!/" + entry.getName());
                if (candidate.toExternalForm().equalsIgnoreCase(newUrlExtForm)) {
                    // The warning shows only the part after the last "!/", that is, the entry name
                    // as it was written.
                    int bangslash = newUrlExtForm.lastIndexOf("!/");
                    String falseEntry = (bangslash >= 0 ? newUrlExtForm.substring(bangslash+2) : newUrlExtForm) ;
                    System.err.println("Warning: including " + entry.getName() + " instead of " + falseEntry);
                    return candidate;
                }
            }
        }
        return null;
    }
    
    /**
     * Closes the finished source. current becomes null once the outermost source ends, and read
     * treats that as the end of all input.
     */
    private void pop() throws IOException {
        current.getReader().close();
        current = null;
        if (!stack.empty()) {
            current = (URLAndReader)stack.pop();
        }
    }
    
    public String where() {
        return current == null ? "the very end" : current.where();
    }
    
    public int depth() {
        return stack.size();
    }
    
    /**
     * One space per nesting level, e.g. depth 2 gives two spaces.
     */
    public String indent() {
        StringBuffer sb = new StringBuffer(depth());
        for (int i = 0; i < depth(); i++) {
            sb.append(' ');
        }
        return sb.toString();
    }
    
    /**
     * Returns early at any line end so each line arrives in its own call. A source ending mid-call
     * continues into the including source.
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        // No data to read
        if (current == null) {
            return -1;
        }
        
        int nread = 0;
        while (nread < len) {
            int ch = read1();
            if (ch < 0) {
                pop();
                if (current == null) {
                    // Last source ended: return what was read so far, or -1 if nothing was.
                    return nread > 0 ? nread : -1;
                }
            } else {
                cbuf[off + nread++] = (char) ch;
                current.midLine = true;
                // Only the platform line character counts a line; the other line character still
                // ends this call below.
                if (ch == lineEnding) {
                    current.newline();
                    return nread;       // At end of line, we must return
                }
                if (ch == '\r' || ch == '\n') {
                    // Not all line endings exactly match the DOS/Unix pattern
                    // at runtime, but we will still get \r\n inside MOF file
                    // sources, and we're scanning for these precisely because 
                    // they represent line endings.  So, we must return for both
                    // of them to adjust line numbers properly.
                    return nread;       
                }
            }
        }
        return nread;
    }
    
    private int read1() throws IOException {
        try {
            return current.getReader().read();
        } catch (IOException io) {
            // A reader that is already closed counts as the end of its source, so read pops it;
            // other I/O errors propagate.
            if (io.getMessage() != null && io.getMessage().equalsIgnoreCase("Stream closed")) {
                return -1;
            }
            throw io;
        } 
    }
    
    /**
     * Closes only the current source; sources still on the stack stay open.
     */
    public void close() throws IOException {
        current.getReader().close();
    }
    
    private static class URLAndReader { 
        private URL url;
        private Reader reader;
        private int lineNumber;
        /** Set once a character of a line that has not ended is read; that line is counted then. */
        private boolean midLine;
        
        // Parameter substitutions for paths in #pragma include statements
        public static final String MOF_INCLUDE_ = "mof.include.";
        public static final int MOF_INCLUDE_LENGTH = MOF_INCLUDE_.length();
        /**
         * Logs under the parser's class name, so include messages appear alongside the parser's.
         */
        private static TalraNixLogger logger = TalraNixLogger.getLogger(classForName("com.talranix.cxws.mofcompiler.MofParser").getName());
        
        public URLAndReader(URL url) throws IOException {
            // The substituted URL is both opened and stored, so where() and later relative
            // includes use it.
            this.url = url = substituteTokens(url);
            reader = new InputStreamReader(url.openStream());
            lineNumber = 0;
        }
        
        private static Map stringSubstitutions = null;
        private static Map getStringSubstitutions() {
            // Built only once, from the mof.include.* system properties
            // present at first use.
            if (stringSubstitutions == null) {
                // Sorted by token, so substitutions are tried in key order. Each token sees the
                // URL left by the earlier ones.
                stringSubstitutions = new TreeMap();
                Properties props = System.getProperties();
                Enumeration pnames  = props.propertyNames();
                while (pnames.hasMoreElements()) {
                    String pname = (String)pnames.nextElement();
                    if (pname.startsWith(MOF_INCLUDE_)) {
                        stringSubstitutions.put(pname.substring(MOF_INCLUDE_LENGTH), props.getProperty(pname));
                    }
                }
            }
            return stringSubstitutions;
        }
        
        private static URL substituteTokens(URL url) {
            /*
             * Replacement processing for filenames in #pragma include
             * directives.  A #pragma include file name may contain "tokens"
             * (given by properties named mof.include.<token>=<replacement>)
             * that must be replaced with a different string.
             *
             * A token is only replaced where it is not directly preceded or
             * followed by a letter or digit, so that it does not match inside
             * a longer name.
             */
            for (Iterator substs = getStringSubstitutions().entrySet().iterator(); substs.hasNext(); ) {
                Map.Entry entry = (Map.Entry)substs.next();
                String orig = (String)entry.getKey();
                String subst = (String)entry.getValue();
                String filename = url.toString();
                // Only the first occurrence of each token is checked. If that one sits inside a
                // longer name, the token is not applied at all.
                int ix = filename.indexOf(orig);
                // E.g. with mof.include.V=2.8, "file:/m/V/x.mof" becomes "file:/m/2.8/x.mof", but
                // "file:/m/VX/x.mof" is left alone because X is a letter.
                if (ix >= 0 &&
                        (ix == 0 || !Character.isLetterOrDigit(filename.charAt(ix-1))) &&
                        (ix+orig.length() >= filename.length() || !Character.isLetterOrDigit(filename.charAt(ix+orig.length())))) {
                    String after = filename.substring(0, ix) + subst + filename.substring(ix+orig.length());
                    logger.infoMessage("MOF #pragma include(\"" + filename +                            
                                "\") becomes #pragma include(\"" + after + "\")");
                    try {
                        url = new URL(after);
                    } catch (MalformedURLException e) {
                        // A malformed result is logged, and the URL from before this token is
                        // kept.
                        logger.warnMessage("URL would be malformed", e);
                    }
                }
            }
            return url;
        }
        
        public URLAndReader(String embedded) {
            url = null;
            reader = new StringReader(embedded);
            lineNumber = 0;
        }
        
        public URL getUrl() {
            return url;
        }
        
        public Reader getReader() {
            return reader;
        }
        
        public String where() {
            return (url == null ? "(embedded)" : url.toExternalForm()) + ":" + (lineNumber + (midLine ? 1 : 0));
        }
        
        public void newline() {
            lineNumber++;
            midLine = false;
        }
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Wraps a missing class in an unchecked error with the cause attached, so static
            // initialisers need no try block.
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }
}
