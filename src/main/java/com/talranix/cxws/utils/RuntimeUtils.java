/*
 * Runs an external command and returns its standard output as text, with each line ending in the
 * platform line separator. It logs the command and a limited number of output lines at trace
 * level, then all standard-error lines. executeCommand captures the output and passes it to
 * writeCommandOutputToLog, which takes its line limit from the maxLogMessage system property.
 */
package com.talranix.cxws.utils;

import com.talranix.log.TalraNixLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * RuntimeUtils provide some useful methods for interacting with a system. 
 * 
 */
public class RuntimeUtils
{
    private static TalraNixLogger logger =
        TalraNixLogger.getLogger(RuntimeUtils.class.getName());
    
    /**
     * Output lines are joined with this value and split on it again when logged, so both methods
     * agree on where lines end.
     */
    private static final String EOL = System.getProperty("line.separator");
    
    /**
     * System property that limits how many output lines of a command are logged.
     */
    static final String MAX_LOG_MESSAGE = "maxLogMessage";
    
    /**
     * executeCommand() executes command externally and returns stdout;
     * stderr lines are written to the trace log.
     * <p>
     * The number of stdout lines written to the log is limited by the
     * system property <code>maxLogMessage</code> (default 10).
     * @param cmd command that is to be executed
     * @return output buffer if success, otherwise NULL
     */
    public static String executeCommand(String cmd)
    {
        // It is declared outside the try so the IOException handler can still log any error lines
        // that were collected.
        ArrayList errorBuffer = new ArrayList();
        StringBuffer outputBuffer = new StringBuffer("");
        try {
            
            // The command is split on whitespace, so an argument can never contain a space and
            // quotes pass through literally; "ls -l /tmp" becomes three elements.
            StringTokenizer st = new StringTokenizer(cmd);
            String[] cmdarray = new String[st.countTokens()];
            for (int i=0; i < cmdarray.length; i++) {
                cmdarray[i] = st.nextToken();
            }
            
            Runtime rt = Runtime.getRuntime(); 
            // The array form runs the program directly, without a shell, so pipes and redirections
            // in cmd are not interpreted.
            Process proc = rt.exec(cmdarray);

            AsynchronousStreamReader outputASR;
            AsynchronousStreamReader errorASR;

            outputASR = new AsynchronousStreamReader(proc, proc.getInputStream());
            errorASR = new AsynchronousStreamReader(proc, proc.getErrorStream());

            ArrayList output = outputASR.getLines();
            
            outputBuffer.ensureCapacity(output.size());
            
            for ( int i = 0; i < output.size(); i++ ) {
                // Every line gets EOL, the last line included, which lets writeCommandOutputToLog
                // find where each line ends.
                outputBuffer.append((String)output.get(i) + EOL);
            }
            
            ArrayList errorOutput = errorASR.getLines();
            errorBuffer.addAll(errorOutput);
            proc.destroy();
            
            String returnValue = outputBuffer.toString();
            // Log whatever we just executed.
            writeCommandOutputToLog(cmd, returnValue);
            
            for ( int i = 0; i < errorBuffer.size(); i++ ) {
                logger.trace1((String)errorBuffer.get(i));
            }
            return returnValue;
        }

        catch( IOException e ) {
            logger.getLogger().warn("Unexpected exception:", e);
            for ( int i = 0; i < errorBuffer.size(); i++ ) {
                logger.trace1((String)errorBuffer.get(i));
            }
            // Null means the command could not be started or read, for example when the program
            // does not exist.
            return null; 
        }
    }
    
    /**
     * Write COmmand info to log.
     * @param cmd Command String to write.
     * @param commandOuput command output String to write.
     */
    public static void writeCommandOutputToLog(String cmd, String commandOuput)
    {
        logger.trace1("cmd > " +  cmd);
        
        String maxLog = System.getProperty(MAX_LOG_MESSAGE, "10"); // Default 10
        if (maxLog == null)
            return;
        
        try
        {
            // A non-numeric property value throws NumberFormatException, which the handler
            // swallows, so only the command line is logged.
            Integer maxNumLog = new Integer(maxLog);
            int lineCount = 0;
            // Each pass logs the text up to the next EOL and then drops it; with maxLogMessage 2
            // and output a, b, c, only a and b are logged, and text after the last EOL is never
            // logged.
            while (true) {
                int indexOfEnter = commandOuput.indexOf(EOL);
                
                if ( indexOfEnter == -1 ) break;
                if ( lineCount >= maxNumLog.intValue() ) break;
                
                logger.trace1("out > " + commandOuput.substring(0, indexOfEnter));
                
                commandOuput = commandOuput.substring(indexOfEnter
                    + EOL.length());
                
                lineCount++;
            }
        }
        catch ( Exception ex )
        {
            // do nothing
        }
    }
}
