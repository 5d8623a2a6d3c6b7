package com.talranix.providers;

import com.talranix.cxws.AggregatingProvider;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxEventService;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.Provider;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.utils.AsynchronousStreamReader;
import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;

/**
 * This class provides various utility methods used by providers.
 */

public class ProviderUtils {

    static final String ROOT_V2_NAMESPACE = "\\root\\cimv2";
    private static final String EOL = System.getProperty("line.separator");
    public static TalraNixLogger logger = TalraNixLogger.getLogger(ProviderUtils.class.getName());
    /** Used to determine how many lines of output to display from an exec call. */
    final static String MAX_LOG_MESSAGE = "maxLogMessage";
    static String maxLogMessages = System.getProperty(MAX_LOG_MESSAGE,"10");

    /**Given a Java exception, create a CIM event representing it.
     * @param ex a Java exception.
     */
    public static void deliverException (Throwable ex)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace (pw);

        // Only PropertyNotFoundException is swallowed. Any other exception from the namespace
        // lookup, the instance setup or delivery reaches the caller.
        try {
            CxClass ec = CxNamespace.getExistingNamespaceOrNull (ProviderUtils.ROOT_V2_NAMESPACE). getExpectedClass ("TALRANIX_WrappedJavaException");
            CxInstance inst = new CxInstance (ec, ec.getDefaultValues());
            inst.set ("DetailedDescription", sw.toString());
            inst.set ("Description", ex.toString());
            Date currentTime = new Date(System.currentTimeMillis());
            inst.set ("IndicationTime", currentTime.toString());
            CxEventService.deliver (inst);
        } catch (PropertyNotFoundException ex2) {
        }
    }

    /**
     * Utility Method that checks to see if the passed in address is an IP
     * value or a Hostname
     * 
     * @param address
     *            IP address or Host name
     * @return If IP then true
     */
    public static boolean isIpAddress(String address) {

        if (address.matches(".*\\p{Alpha}+.*"))
            return false; // It's hostname

        return true; // It's IP address

    }


    /**
     * Get the canonical host name for the passed in value, which may be an
     * IP address or a host name.
     * 
     * @param name
     *            IP address or host name.
     * @return the Canonical host name for the passed in value, or the value
     *         itself if it could not be resolved.
     */
    public static String getCanonicalName(String name){
                
        logger.debug("Get canonical name for: "+name);
        
        if(isIpAddress(name)) {
            // It is an IP
            byte[] addr = new byte[4];
            // The input must be numeric parts separated by dots, at most four of them. Fewer parts
            // leave the trailing bytes zero. A fifth part or a non-numeric part throws, and that
            // exception is not caught here.
            String[] sa = name.split("\\.");
            for (int i = 0; i < sa.length; i++) {
                Integer ii = Integer.valueOf(sa[i]);
                // byteValue wraps values above 127, so 192 becomes -64. getByAddress expects
                // exactly that bit pattern.
                addr[i] = ii.byteValue();
            }
            
            InetAddress ia;
            try {
                // getByAddress does no lookup. The reverse lookup happens in getCanonicalHostName,
                // which returns the textual address if it cannot resolve it.
                ia = InetAddress.getByAddress(addr);
                return ia.getCanonicalHostName();
            } catch (UnknownHostException e) {
                logger.errorMessage("Unable to get canonical name for host: " + name);
                return name;
            }            
        } else {
            // Not an IP so we will try to get Canonical name assuming it is a
            // hostname.
            try {
                InetAddress ia = InetAddress.getByName(name);
                return ia.getCanonicalHostName();
            } catch (UnknownHostException e) {
                logger.errorMessage("Unable to get canonical name for host: " + name);
                return name;
            }
        }
        
         
    }
    
    /**
     * Method returns the IP for the given hostname 
     * @param host Hostname
     * @return IP Address
     */
    public static String getIpAddress(String host) {
        // Check if host is already an IP 
        if(isIpAddress(host)) {
            // The address is returned exactly as given and is not checked for validity.
            return host;
        }

        // Hostname need to be resolved using a simple DNS query
        try {
            InetAddress ia = InetAddress.getByName(host);
            return ia.getHostAddress();
        } catch (UnknownHostException e) {
            logger.errorMessage("Unable to get ip address for: " + host,e);
            return host; // Return as is if didn't manage to get an IP value - Nothing else to do !
        }

    }
    
    /**
     * For Unix systems share information is identified by uniqueness in host:/folder   
     * @param providerName
     */
    public static String[] getUnixShareInfo(String providerName) {
        try {
            // The colon must not be the first character. The limit of 2 keeps any later colons in
            // the path, so "host:/a:b" gives [ip of host, "/a:b"].
            if (providerName.indexOf(":") > 0) {
                String[] result = new String[2];     
                result = providerName.split(":",2);
                result[0] = getIpAddress(result[0]); // Making sure we get IP as the host value could be in Hostname format                  
            
                return result;
            }
        } catch (Exception ex) {
            // Fall through to the warning below
        }
        
        logger.warnMessage("Unable to get share information for: " + providerName);
        return null;
    }
    
    /**
     * For SMB systems share information is identified by uniqueness in needs to be //host/folder
     * @param providerName
     */
    public static String[] getSmbShareInfo(String providerName) {
        try {
            if (providerName.indexOf("//") == 0) {
                providerName = providerName.substring(2);
                String[] result = new String[2];
                // "//srv/share/dir" gives [ip of srv, "share/dir"]. "//srv" alone gives a
                // one-element array.
                result = providerName.split("/",2);
                result[0] = getIpAddress(result[0]); // Making sure we get IP as the host value could be in Hostname format                  
                return result;
            }
        } catch (Exception ex) {
            // Fall through to the warning below
        }

        logger.warnMessage("Unable to get share information for: " + providerName);
        return null;

    }     
    
    /**
     * For Windows platform share is identifier by \\host\drive\folder
     * @param providerName
     */
    public static String[] getWin32ShareInfo(String providerName) {
        try {
            // Example: "\\\\host\\c$\\dir" gives [ip of host, "c$", "dir"]. Input must be longer
            // than 8 characters to be split.
            if (providerName.startsWith("\\\\") && providerName.length() > 8) {
                String[] result = new String[3];
                String tmp = providerName.substring(2);
                result = tmp.split("\\\\",3);
                result[0] = getIpAddress(result[0]); // Making sure we get IP as the host value could be in Hostname format                  
                return result;
            }
        } catch (Exception ex) {
            // Fall through to the warning below
        }

        logger.warnMessage("Unable to get share information for: " + providerName);
        // Unlike the Unix and SMB variants, failure returns the unchanged name in a one-element
        // array rather than null.
        return new String[] {
            providerName
        };        
        
    }

    /**
     * Return the provider for this class.  Uses the class from the
     * parameter to assist in identifying the correct provider if the
     * class's provider is an AggregatingProvider.
     */
    public static Provider getProvider(CxClass cls, Class cl) {
        Provider cxp = cls.getProvider();
        // For an aggregating provider, the first subordinate that is an instance of cl is
        // returned, or null if none is.
        if (cxp instanceof AggregatingProvider) {
            Provider[] subordinates = ((AggregatingProvider)cxp).getSubordinateProviders();
            for (int i = 0; i < subordinates.length; i++) {
                if (cl.isInstance(subordinates[i])) {
                    return subordinates[i];
                }
            }
            return null;
        }        
        
        // When assertions are disabled, the provider is returned even if it is not an instance of
        // cl.
        assert (cl.isInstance(cxp));
        return cxp;
    }



    /**
     * Returns the value of the named key of a path (name matched ignoring case) as a string, or
     * null when the path has no such key or the key has no value.
     */
    public static String getKeyValueString(CIMObjectPath path, String keyName) {
        CIMProperty key = path.getKey(keyName);
        if (key == null || key.getValue() == null || key.getValue().getValue() == null)
            return null;
        return key.getValue().getValue().toString();
    }

    /** Takes a String and returns the lines terminated by the platform line
    *  separator. Text after the last line separator is not returned.
    * @param source string that we want stripped into lines
    * @return String[] array of lines.
    */

   public static String[] splitLines(final String source)
   {
       ArrayList ret = new ArrayList();
       String source2 = source;

       for (;;) {
           // Empty lines are kept. With "\n" as the separator, "a\n\nb" gives ["a", ""], and the
           // unterminated "b" is dropped.
           int idx = source2.indexOf (EOL);
           if (idx == -1) {
               break;
           }
           final String cur = source2.substring(0, idx);
           source2 = source2.substring(idx + EOL.length());
           ret.add (cur);
       }  
       String retA[] = new String[ret.size()];
       ret.toArray(retA);
       return retA;
   }

    public static ArrayList executeCommand(String command, String[] envp, File dir) throws IOException {
        ArrayList ret = new ArrayList();
        ArrayList error = new ArrayList();
        // The command is split on whitespace only, so a quoted argument containing spaces becomes
        // several tokens.
        StringTokenizer tk = new StringTokenizer(command);
        Runtime runtime;
        Process p;
        String cmdarray[] = new String[tk.countTokens()];

        for (int i = 0; i < cmdarray.length; i++) {
            cmdarray[i] = tk.nextToken();
        }
        runtime = java.lang.Runtime.getRuntime();

        p = runtime.exec(cmdarray, envp, dir);

        //Get the command output from the process

        AsynchronousStreamReader inputReader = new AsynchronousStreamReader(p, p.getInputStream());
        AsynchronousStreamReader errorReader = new AsynchronousStreamReader(p, p.getErrorStream());

        ret.addAll(inputReader.getLines());
        error.addAll(errorReader.getLines());

        // The process is destroyed only after both its standard output and its error output have
        // been collected.
        p.destroy();

        // Only the first maxLogMessages stdout lines are logged, each cut to 80 characters. The
        // stderr lines below are all logged in full.
        writeCommandOutputToLog(command, ret, 80);
                
        for (int h=0; h < error.size(); h++) {
            logger.trace1((String)error.get(h));
    }

        return ret;
    }
    
    public static void writeCommandOutputToLog(String command,
            ArrayList commandOutput, int bufferSize) {
        // The command itself is logged even when output logging is turned off or the limit is
        // invalid.
        logger.trace1("cmd > "+command);

        if (maxLogMessages == null)             
            return;
        
        try {            
            // A non-numeric maxLogMessage value throws here and is swallowed, so no output lines
            // are logged. A limit of 0 or less has the same effect.
            Integer maxMessages = new Integer(maxLogMessages);
            for (int h=0; h < commandOutput.size() && h < maxMessages.intValue(); h++) {
                String currentTxt = (String)commandOutput.get(h);
                if (currentTxt.length() > bufferSize) {
                    currentTxt = currentTxt.substring(0,bufferSize);
                }
                logger.trace1("out > "+currentTxt);
            }
        } catch (Exception e) {                
        }
    }
    
    /**
     * Writes the command output to the log line by line, each line truncated
     * to 500 chars. If the output has no line separator it is logged as a
     * single line.
     * 
     * @param command
     * @param commandOutput
     */
    public static void writeWindowsCommandOutputToLog(String command, String commandOutput) {
        ArrayList ret = new ArrayList();
        String source2 = commandOutput;
        for (;;) {
            int idx = source2.indexOf(EOL);
            if (idx == -1) {
                break;
            }
            final String cur = source2.substring(0, idx);
            source2 = source2.substring(idx + EOL.length());
            ret.add(cur);       
        }  

        // When the output has no line separator, the whole string is logged as one line. When it
        // has at least one separator, text after the last separator is dropped.
        if (ret.size() == 0) {
            ret.add(commandOutput);
        }
        
        writeCommandOutputToLog(command, ret, 500);            
    }    
}
