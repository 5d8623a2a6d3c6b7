/*
 * Supplies the Windows flavour of Environment: command strings, file suffixes and fixed paths,
 * plus helpers that start external programs (cmd set, ping, wmic, netstat) and read their standard
 * output line by line. getEnviromentVars returns the raw output lines, testConnection turns ping's
 * exit code into a boolean, and the dump methods copy command output into the info log between
 * banner lines. Path builders do not use this instance's own getters but ask
 * EnvironmentFactory.getEnvironment() for the Oracle home, distribution directory or system root.
 */
package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Environment specific to windows.
 */ 
public class WindowsEnvironment extends Environment {
   private static final TalraNixLogger log = TalraNixLogger.getLogger(WindowsEnvironment.class.getName());

   /**
    * Variable name that getSystemRoot passes to getProperty; the value found is returned without a
    * trailing file separator.
    */
   public static final String SYS_ROOT_ENV_VARIABLE = "SystemRoot"; 
   
   /**
    * Made once per environment object and returned unchanged by getLicenseCUId, so all callers of
    * one instance share this object.
    */
   private LicenseClientUniqueId licenseClientUniqueId = new WindowsLicenseClientUniqueId();

   /**
    * Returns each line printed by "cmd /c set" as one raw string, normally in NAME=value form,
    * without splitting it into name and value.
    */
   protected Collection getEnviromentVars() {
      Collection vars = new ArrayList();
      InputStream is = null;
      BufferedReader br = null;
      try {
         is = Runtime.getRuntime().exec("cmd /c set").getInputStream();
         br = new BufferedReader(new InputStreamReader(is));
         String line = null;
         while ((line = br.readLine()) != null) {
            vars.add(line);
         }
      } catch (IOException e) {
         // The collection is still returned after a failure, holding only the lines read before
         // it, possibly none.
         log.errorMessage("Error in running SET command for environment variables", e);
      } finally {
         // Each stream is closed in its own try block, so an error closing the reader still lets
         // the underlying stream be closed.
         try {
            if (br != null) {
               br.close();
            }
         } catch (IOException e) {
            log.errorMessage("Error in running closing stream", e);
         }
         try {
            if (is != null) {
               is.close();
            }
         } catch (IOException e) {
            log.errorMessage("Error in running closing stream", e);
         }
      }
      return vars;
   }
   
   public String getSystemRoot() {
      return getWithNOTrailingFileSeparator(getProperty(SYS_ROOT_ENV_VARIABLE));
   }
   
   public LicenseClientUniqueId getLicenseCUId() { return licenseClientUniqueId; }

   public void setDirPermission(String dirname) { }

   protected String getTestConnectionCommand(String ipaddress, int retries, int wait) {
      return "ping -w " + (1000 * wait) + " -n " + retries + " " + ipaddress;
   }
   
   /**
    * Writes the command and all of ping's output into buffer, then reports success when ping exits
    * with status 0.
    */
   public boolean testConnection(String ipAddress, int retries, int wait, StringBuffer buffer) {
      boolean success = false;
      Process pingProc = null;
      String testCmd = getTestConnectionCommand(ipAddress,retries,wait);
      BufferedReader in = null;

      try {
         String text;
         
         // This runs before any call that can throw, so the catch blocks can always append; a
         // buffer created here is seen only in the debug log, not by the caller.
         if (buffer == null) {
            buffer = new StringBuffer();
         }
         
         buffer.append(NL + testCmd + NL);
         pingProc = Runtime.getRuntime().exec(testCmd);
            
         in = new BufferedReader(new InputStreamReader(pingProc.getInputStream()));

         while((text = in.readLine()) != null){
            buffer.append(text + NL);
         }

         // waitFor is called after the output is fully read, so ping is not left blocked on a full
         // output pipe.
         success = (pingProc.waitFor() == 0);
      } catch(InterruptedException e){
         // Restores the interrupt flag so code further up can still see the thread was
         // interrupted.
         Thread.currentThread().interrupt();
         success = false;
      } catch(IOException e){
         success = false;
         // On an I/O error the stack trace goes into buffer, so callers see why the test failed
         // alongside any output already captured.
         buffer.append(NL);
         buffer.append(getTrace(e));
      } finally {
         try {
            if (in != null)
               in.close();
         } catch(IOException e){
            e.printStackTrace();
         }
         
         if (pingProc != null) {
            // Runs on every path, including errors, so no ping process is left behind.
            pingProc.destroy();
         }
      }

		log.debug("*****buffer\n:" + buffer);
		log.debug("*****Success:" + success);
      
      return success;
   }

   public String getExecutableSuffix() {
      return ".exe";
   }

   public String getShellCommand() {
      return "cmd /c";
   }
   
   public String getScriptSuffix() {
      return ".bat";
   }
   
   /**
    * Fixed path on drive c, not derived from any environment variable or install setting.
    */
   public String getHPSIMLogDirectory() { 
      return  "c:" + File.separator +
              "Program Files" + File.separator +
              "HP" + File.separator +
              "Systems Insight Manager" + File.separator +
              "logs";
   }
   
   /**
    * Returns the candidate file names of the oracle alert log.
    * @return String[] if an array of fileNames of length > 1 is returned, 
    * then the File from which read contents exists in the
    * first file whose contents can be read.
    */
   public String[] getOracleLogFileName(){
      // Order matters: callers read the first candidate whose contents can be read. The second
      // candidate goes up one level through "..". For example, home "D:\ora\db" also yields
      // "D:\ora\db\..\admin\APPIQ\bdump\alert_TALRANIX.log".
      String[] oracleLogFileName = new java.lang.String[2]; 

      // The Oracle home comes from the factory's environment, not from this instance.
      oracleLogFileName[0] = (EnvironmentFactory.getEnvironment().getOracleHome() + File.separator +
                             "admin" + File.separator +
                             "TALRANIX" + File.separator +
                             "bdump" + File.separator +
                             "alert_TALRANIX.log");
      oracleLogFileName[1] = (EnvironmentFactory.getEnvironment().getOracleHome() + File.separator +
                             ".." + File.separator +
                             "admin" + File.separator +
                             "TALRANIX" + File.separator +
                             "bdump" + File.separator +
                             "alert_TALRANIX.log");
      return oracleLogFileName;
   }
            
   /**
    * This should return the conf file for JBoss
    * @return String Name of the conf file
    */
    public String getJBossOSSpecificConfFile(){
      // For a distribution directory D:\mgr this gives
      // D:\mgr\ManagerData\conf\windows-wrapper.conf.
      final String jbossFileName = (EnvironmentFactory.getEnvironment().getMGRDist() + File.separator + 
                           "ManagerData" + File.separator +
                           "conf" + File.separator + 
                           "windows-wrapper.conf");
      return jbossFileName;
    }

   public String getJBossJVMClientServerMode() { return "client"; }

    public void dumpMemoryUsage() { 
        int i = 0;
        if (i < 1) {
            log.infoMessage("dumping memory usage for windows is not available / implemented");
            return;
        }
       dumpMemoryCache();
       dumpMemoryLogical();
       dumpMemoryPhysical();
    }
    
    public void dumpMemoryPhysical() {
        // Runs through "cmd /c"; each output line is logged separately between the banners, and
        // the cache and logical variants below follow the same pattern.
        String command = getShellCommand() + " " + "wmic memphysical";
        java.util.ArrayList msgs = Utilities.runSysCommandAndGetOutput(command, "Error while getting the physical memory");
        log.infoMessage("");
        log.infoMessage("======================================================");
        log.infoMessage("Running command " + command + " to dump physical memory");
        log.infoMessage("======================================================");
        java.util.Iterator iterator = msgs.iterator();
        while (iterator.hasNext()) {
            log.infoMessage((String)iterator.next());
        }
        log.infoMessage("");
        log.infoMessage("");
    }
    
    public void dumpMemoryCache() {
        String command = getShellCommand() + " " + "wmic memcache";
        java.util.ArrayList msgs = Utilities.runSysCommandAndGetOutput(command, "Error while getting the cache memory");
        log.infoMessage("");
        log.infoMessage("======================================================");
        log.infoMessage("Running command " + command + " to dump cache memory");
        log.infoMessage("======================================================");
        java.util.Iterator iterator = msgs.iterator();
        while (iterator.hasNext()) {
            log.infoMessage((String)iterator.next());
        }
        log.infoMessage("");
        log.infoMessage("");
    }
    
    public void dumpMemoryLogical() {
        String command = getShellCommand() + " " + "wmic memlogical";
        java.util.ArrayList msgs = Utilities.runSysCommandAndGetOutput(command, "Error while getting the logical memory");
        log.infoMessage("");
        log.infoMessage("======================================================");
        log.infoMessage("Running command " + command + " to dump logical memory");
        log.infoMessage("======================================================");
        java.util.Iterator iterator = msgs.iterator();
        while (iterator.hasNext()) {
            log.infoMessage((String)iterator.next());
        }
        log.infoMessage("");
        log.infoMessage("");
    }

    public void dumpProcessUsage() { 
            log.infoMessage("dumping process usage for windows is not available / implemented");
     }

    public void dumpPortUsage() { 
        // Runs without the shell prefix; -o adds the owning process id to each connection line.
        String command = "netstat -a -o";
        java.util.ArrayList msgs = Utilities.runSysCommandAndGetOutput(command, "Error while getting the port usage");
        log.infoMessage("");
        log.infoMessage("======================================================");
        log.infoMessage("Running command " + command + " to dump port usage");
        log.infoMessage("======================================================");
        java.util.Iterator iterator = msgs.iterator();
        while (iterator.hasNext()) {
            log.infoMessage((String)iterator.next());
        }
        log.infoMessage("");
        log.infoMessage("");
    }
}
