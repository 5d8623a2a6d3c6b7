/*
 * Supplies Unix behaviour for the environment hooks by running commands through Runtime.exec: env
 * for the environment, chmod through sh -c for directory permissions, the platform ping for
 * reachability, and netstat and ps for diagnostic dumps. I/O failures are logged or swallowed, not
 * thrown. The static class$, classForName and rethrow helpers resolve this class by name to name
 * the logger.
 */
package com.talranix.utils;

import com.talranix.applicationIQ.databaseIQ.util.ExecProcessWrapper;
import com.talranix.log.TalraNixLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

public class UnixEnvironment extends Environment {
    /**
     * Resolves this class once, caches it in unixEnvironmentClass and names the logger after it;
     * that field has no initializer, so the value stored here is not reset later in static
     * initialization.
     */
    private static final TalraNixLogger log = TalraNixLogger.getLogger((UnixEnvironment.unixEnvironmentClass==null ? (UnixEnvironment.unixEnvironmentClass = classForName("com.talranix.utils.UnixEnvironment")) : UnixEnvironment.unixEnvironmentClass).getName());
    private LicenseClientUniqueId licenseClientUniqueId = new UnixLicenseClientUniqueId();

  /**
   * Returns env output one NAME=value line per element; after an I/O error it returns the lines
   * read so far, possibly none.
   */
  protected Collection getEnviromentVars() {
      Collection vars = new ArrayList();
      InputStream is = null;
      BufferedReader br = null;
      Process p = null;
      try {
          p = Runtime.getRuntime().exec("env");
          is = p.getInputStream();
          br = new BufferedReader(new InputStreamReader(is));
          String line = null;
          while((line=br.readLine())!=null) {
              vars.add(line);
          }
      }
      catch (IOException e) {
          log.errorMessage("Error in running SET command for environment variables");
      }
      finally {
          try {
              if(br!=null) {
                  br.close();
              }
          }
          catch (IOException e) {
              log.errorMessage("Error in running closing stream",e);
          }
          try {
              if(is!=null) {
                  is.close();
              }
          }
          catch (IOException e) {
              log.errorMessage("Error in running closing stream",e);
          }
      }

      return vars;
  }
  
  protected Collection createEnviromentVars() {
	  Collection vars = new ArrayList();
      // For example, if getJBossServerTalranix() returns /opt/x, this adds
      // PERL5LIB=/opt/x/remoteScripts/perl/lib.
      vars.add("PERL5LIB="+getJBossServerTalranix()+File.separator+"remoteScripts"+
        File.separator+"perl"+File.separator+"lib");
      return vars;
  }

  public String getSystemRoot() {
      return File.separator;
  }
  
    public LicenseClientUniqueId getLicenseCUId() {
        return licenseClientUniqueId;
    }
  
  /**
   * Runs chmod 777 on dirname through the shell and waits for it; a nonzero exit only logs the
   * error output at debug level, and I/O or interrupt failures are ignored, so the caller learns
   * nothing of the outcome.
   */
  public void setDirPermission(String dirname) {
      // quote the directory for the shell so it is passed as a single argument
      String args = "chmod 777 '"+String.valueOf(dirname).replace("'", "'\\''")+"'";
    
      String cmd[] = null;
      Process proc = null;
      int retVal = -1;

      ExecProcessWrapper procbuff = null;

      try {
          // With sh -c, cmd becomes sh, -c and the whole chmod line as one element; a directory
          // a'b reaches the shell as 'a'\''b', which it reads back as a'b.
          StringTokenizer tokenz = new StringTokenizer(getShellCommand());
          cmd = new String[tokenz.countTokens()+1];
          int i=0;
          
          while(tokenz.hasMoreTokens()){
              cmd[i] = tokenz.nextToken();
              i++;
          }
          cmd[cmd.length-1] = args;
          proc = Runtime.getRuntime().exec(cmd);
          procbuff = new ExecProcessWrapper(proc);
          retVal = procbuff.waitFor();
          
          if(retVal != 0){
              log.debug(procbuff.getErrorMsg());
          }
      }
    
      catch (IOException e) {
      }
      catch (InterruptedException ie) {
      }
      finally{
          // Destroyed even after a normal exit so no process handle is kept.
          if(proc!=null){
              proc.destroy();
          }
          proc = null;
      }
  }
    
  /* (non-Javadoc)
   * @see com.talranix.utils.Environment#getTestConnectionCommand(java.lang.String, int, int)
   */
  protected String getTestConnectionCommand(String ipaddress, int retries, int wait) {
      // TODO: OS specific constants
      String pingCmd = null;
      // os.name is matched case-insensitively by substring; any other system gets a null command.
      String osName = System.getProperty("os.name");
      if(osName!=null && osName.toLowerCase().indexOf("linux") != -1) {
          // For example wait 1, retries 3 and host h give /bin/ping -i 1 -c 3 -s 56 h.
          pingCmd = "/bin/ping -i " +wait +" -c "+retries+" -s 56 "+ipaddress;
      } else if(osName!=null && osName.toLowerCase().indexOf("sunos") != -1) {
          // Solaris takes packet size and count after the host: wait 1, retries 3 and host h give
          // /usr/sbin/ping -s -a -I 1 h 56 3.
          pingCmd =  "/usr/sbin/ping -s -a -I " +wait + " " + ipaddress + " 56 " + retries;
      }
      return pingCmd;
  }
  
  /**
   * True only if the ping exits with 0. The command, its output and any I/O error trace go into
   * buffer; a null buffer is replaced by a local one, so the output is then only logged.
   */
  public boolean testConnection(String ipAddress, int retries, int wait, StringBuffer buffer) {
      boolean success = false;
      
      String testCmd = getTestConnectionCommand(ipAddress, retries, wait);
      BufferedReader in  =null;
      Process pingProc = null;
      try{
          if(buffer == null) {
            buffer = new StringBuffer();
          }
          buffer.append(NL+testCmd+NL);
          pingProc = Runtime.getRuntime().exec(testCmd);
          
          in = new BufferedReader(new InputStreamReader(pingProc.getInputStream()));
          
          // Waits before reading the output and calling exitValue, which needs a finished process.
          try {
              pingProc.waitFor();
          } catch (InterruptedException e) {
          }
          String text = null;
          while((text = in.readLine())!=null){
              buffer.append(text+NL);
          }
          success = pingProc.exitValue() == 0;
          
      } catch(IOException ie){
          success = false;
          buffer.append(NL);
          buffer.append(getTrace(ie));
      } finally {
        try {
          if(in != null) {
            in.close();
          }
        }catch(IOException e) {
          e.printStackTrace();
        }

        if (pingProc != null) {
          pingProc.destroy();
        }
      }
      
      log.debug("*****buffer\n:"+buffer);
      log.debug("*****Success:"+success);
      return success;
  }
  
  public String getShellCommand() {
      return "sh -c";
  }
  
  public String getScriptSuffix() {
      return ".sh";
  }

  
  /**
   * Two candidate paths to alert_TALRANIX.log: under the Oracle home first, then under its parent
   * directory.
   */
  public String[] getOracleLogFileName() {
    String oracleLogFileName[] = new String[2];
    oracleLogFileName[0] = EnvironmentFactory.getEnvironment().getOracleHome() + File.separator + "admin" + File.separator + "TALRANIX" + File.separator + "bdump" + File.separator + "alert_TALRANIX.log";
    oracleLogFileName[1] = EnvironmentFactory.getEnvironment().getOracleHome() + File.separator + ".." + File.separator + "admin" + File.separator + "TALRANIX" + File.separator + "bdump" + File.separator + "alert_TALRANIX.log";
    return oracleLogFileName;
  }
  
  public String getHPSIMLogDirectory() {
    return null;
  }
  
  /**
   * Builds MGRDist/ManagerData/conf/ and appends the Linux or Solaris wrapper file name, or plain
   * wrapper.conf on any other OS.
   */
  public String getJBossOSSpecificConfFile() {
    String jbossFileName = EnvironmentFactory.getEnvironment().getMGRDist() + File.separator + "ManagerData" + File.separator + 
      "conf" + File.separator;
    if (Environment.isLinux()) {
      jbossFileName = jbossFileName + "linux-wrapper.conf";
    } else if (Environment.isSolaris()) {
      jbossFileName = jbossFileName + "solaris-wrapper.conf";
    } else {
      jbossFileName = jbossFileName + "wrapper.conf";
    }
    
    return jbossFileName;
  }
  
  public String getJBossJVMClientServerMode(){
    return "server";
  }
  
  /**
   * Runs netstat -a through Utilities and logs each output line between banners; on failure the
   * list may be empty and only the banners appear.
   */
  public void dumpPortUsage() {
    String command = "netstat -a";
    ArrayList msgs = Utilities.runSysCommandAndGetOutput(command , "Error while getting the port usage");
    log.infoMessage("");
    log.infoMessage("======================================================");
    log.infoMessage("Running command " + command + " to dump port usage");
    log.infoMessage("======================================================");
    Iterator iterator = msgs.iterator();
    while (iterator.hasNext()) {
      String msg = (String) iterator.next();
      log.infoMessage(msg);
    } 
    log.infoMessage("");
    log.infoMessage("");
  }
  
  /**
   * Same as dumpPortUsage, but lists processes with ps -efl.
   */
  public void dumpProcessUsage() {
    String command = "ps -efl";
    ArrayList msgs = Utilities.runSysCommandAndGetOutput(command , "Error while getting the processes usage");
    log.infoMessage("");
    log.infoMessage("======================================================");
    log.infoMessage("Running command " + command + " to dump processes usage");
    log.infoMessage("======================================================");
    Iterator iterator = msgs.iterator();
    while (iterator.hasNext()) {
      String msg = (String) iterator.next();
      log.infoMessage(msg);
    } 
    log.infoMessage("");
    log.infoMessage("");
  }
  
  public void dumpMemoryUsage() {
   log.infoMessage("dumping memory usage for unix not available / implemented");
  }
  
  static Class unixEnvironmentClass;
  
  /**
   * Looks up a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
   * original as its cause.
   */
  static Class class$(String paramString) {
    Class localClass;
    try {
      localClass = Class.forName(paramString);
    } catch (ClassNotFoundException localClassNotFoundException) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
    } 
    return localClass;
  } 

  /**
   * Any Throwable from the lookup is passed on unchanged through rethrow.
   */
  static Class classForName(String paramString) {
    Class localClass;
    try {
      localClass = class$(paramString);
    } catch (Throwable localThrowable) {
      throw rethrow(localThrowable);
    } 
    return localClass;
  } 

  /**
   * Throws its argument as is, checked or not, because the cast to T is erased; the
   * RuntimeException return type only lets callers write throw rethrow(t), and it never returns.
   */
  private static<T extends Throwable> RuntimeException rethrow(Throwable paramThrowable)
    throws T {
    throw (T) paramThrowable;
  }
}
