/*
 * Abstract base for a platform-specific view of the process environment and install layout.
 * Subclasses supply the raw "NAME=value" lines and the OS-specific commands. load() parses those
 * lines into a Properties table, and the path getters then derive install directories from
 * TALRANIX_DIST, JBOSS4_DIST, MGR_DIST and related variables. Call load() first: before it runs,
 * the table is empty, every property lookup returns null, and getAllEnvVars returns null. Several
 * helpers reach the active instance through EnvironmentFactory.getEnvironment() rather than this.
 */
package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class Environment
{
  public static final String TALRANIX_DIST_ENV_VARIABLE = "TALRANIX_DIST";
  public static final String ORACLE_HOME_1 = "ORA_HOME";
  public static final String ORACLE_HOME_2 = "ORACLE_HOME";
  public static final String CIMIQ_DIST_ENV_VARIABLE = "CIMIQ_DIST";
  public static final String JBOSS_DIST_ENV_VARIABLE = "JBOSS4_DIST";
  public static final String MGR_DIST_ENV_VARIABLE = "MGR_DIST";
  public static final String VERSION_TXT = "Version.txt";
  public static final String LOG_JAR_VERSION = "JarsVersion.log";
  // the modification date of this file is taken as the kit install date
  public static final String KIT_INSTALL_DATE_FILE_FILE_NAME = "KitInstallDate_doNotModify";

  protected static String NL = System.getProperty("line.separator");

  /**
   * Read once when the class is initialized, then shared by isWindows, isSolaris and isLinux.
   */
  private static final String OS_NAME = System.getProperty("os.name");

  /**
   * Filled only by load(); getProperty and getProperties read it.
   */
  private Properties prop = new Properties();

  public abstract String getShellCommand();
  public abstract String getScriptSuffix();
  public abstract String getSystemRoot();
  public abstract String[] getOracleLogFileName();
  public abstract LicenseClientUniqueId getLicenseCUId();

  public abstract void setDirPermission(String dir);

  /**
   * Each element must be a String of the form "NAME=value". load() later calls addAll on the
   * returned collection, so it must accept additions.
   */
  protected abstract Collection getEnviromentVars();

  public abstract String getJBossOSSpecificConfFile();
  public abstract String getJBossJVMClientServerMode();
  public abstract void dumpPortUsage();
  public abstract void dumpProcessUsage();
  public abstract void dumpMemoryUsage();

  /**
   * Default adds no variables. Overrides may return extra "NAME=value" lines, which load() parses
   * like the real ones and appends to allEnvVars.
   */
  protected Collection createEnviromentVars()
  {
    return new ArrayList();
  }

  private static final TalraNixLogger log = TalraNixLogger.getLogger(Environment.class.getName());
  /**
   * Null until load() runs; after that it holds the real variables followed by the created ones.
   */
  private Collection allEnvVars;

  /**
   * Final, so subclasses customize only getLicenseCUId. The source file is created on every call,
   * before the id is returned.
   */
  public final LicenseClientUniqueId getLicenseClientUniqueId()
  {
    LicenseClientUniqueId lcui = getLicenseCUId();
    lcui.createClientUniqueIdSourceFile();
    return lcui;
  }


  // Returns true if the OS is window based
  public static boolean isWindows()
  {
    // Case-insensitive substring test, e.g. "Windows Server" lowercases to "windows server", which
    // contains "win".
    return (OS_NAME.toLowerCase().indexOf("win") >= 0);
  }  

  // Returns true if the OS is Solaris
  public static boolean isSolaris()
  {
    // Matches names containing "sun" or "solaris", such as "SunOS".
    return (OS_NAME.toLowerCase().indexOf("sun") >= 0) ||  (OS_NAME.toLowerCase().indexOf("solaris") >= 0);
  }

  // Returns true if the OS is Linux
  public static boolean isLinux()
  {
    return (OS_NAME.toLowerCase().startsWith("linux"));
  }


  /**
   * Each line splits at its first '=', so values may contain '=': "OPTS=a=b" gives key "OPTS" and
   * value "a=b". Lines without '=' are logged and skipped. A later duplicate key overwrites an
   * earlier one, and created variables are parsed second, so they override real ones with the same
   * name. The table is never cleared, so a second load() keeps keys from the first.
   */
  public final void load()
  {
    allEnvVars = getEnviromentVars();
    for (Iterator i = allEnvVars.iterator(); i.hasNext();) {
      String line = (String)i.next();
      int pos = line.indexOf('=');
      if (pos != -1) {
        String key = line.substring(0, pos);
        String val = line.substring(pos + 1);
        prop.put(key, val);
      } else {
        log.errorMessage("Invalid environment variable format: " + line);
      }
    }

    Collection createdVars = createEnviromentVars();
    // Appended so that getAllEnvVars also lists the created variables.
    allEnvVars.addAll(createdVars);
    for (Iterator i = createdVars.iterator(); i.hasNext();) {
      String line = (String)i.next();
      int pos = line.indexOf('=');
      if (pos != -1) {
        String key = line.substring(0, pos);
        String val = line.substring(pos + 1);
        prop.put(key, val);
      } else {
        log.errorMessage("Invalid environment variable format: " + line);
      }
    }
  }

  public void dumpEnv()
  {
    log.infoMessage("Dumping Environment variables");
    log.infoMessage("======================================================");
    // The header goes to the logger, but each name = value pair goes to standard output.
    for (Enumeration iter = prop.propertyNames(); iter.hasMoreElements();) {
      String name = (String)iter.nextElement();
      System.out.println(name + " = " + prop.getProperty(name));
    }
  }

  public String getProperty(String name)
  {
    return prop.getProperty(name);
  }

  public Properties getProperties()
  {
    // Returns a clone, so callers that modify the result do not alter this environment's table.
    return (Properties)prop.clone();
  }

  public abstract String getHPSIMLogDirectory();

  // Developer installs log under the JBoss server directory instead of TALRANIX_DIST
  public String getLogDirectory() {

    // The developer or kit decision from isDeveloperInstall picks between the JBoss server
    // directory and TALRANIX_DIST. Both paths end with a separator.
    if (isDeveloperInstall())
    {
      return getJBossServerTalranix()+File.separator+"logs"+File.separator;
    }
    else
    {
      return getTalranixDist() + File.separator + "logs" + File.separator;
    }
  }

  public String getSettingsDirectory() {
    return getMGRDist() + File.separator + "Data" + File.separator;
  }

    /**
     * Example: with MGR_DIST=/opt/mgr this returns "/opt/mgr/Data/Licenses/".
     */
    public String getLicensesDirectory() {
	StringBuffer sb = new StringBuffer();
	sb.append(getSettingsDirectory());
	sb.append("Licenses");
	sb.append(File.separator);
	return sb.toString();
    }

  public String getSettingsConfDirectory()
  {
    return getSettingsDirectory() + "Configuration" + File.separator;
  }

  public String getCustomPropertiesFileName()
  {
    // Resolved through the factory's environment, not this instance; the same holds for the next
    // method.
    return EnvironmentFactory.getEnvironment().getSettingsConfDirectory() + "customProperties.properties";
  }

  public String getSecurityPropertiesFileName()
  {
    return EnvironmentFactory.getEnvironment().getSettingsConfDirectory() + "securityProperties.properties";
  }
  public String getConfDirectory() {
    return getJBossServerTalranix() + File.separator + "conf" + File.separator;
  }

  public String getJBossPropertiesPath()
  {
    return getConfDirectory()+ File.separator + "jboss.properties";
  }

  public String getImageDirectory() {
    return getJBossServerTalranix() + File.separator + "webapp" + File.separator
        + "talranix" + File.separator + "images" + File.separator;
  }
  
  public String getOnlineHelpDirectory() {
    return getJBossServerTalranix() + File.separator + "webapp" + File.separator
      + "talranix" + File.separator + "help" + File.separator;
  }

  public String getLocaleFileName() {
    return getSettingsConfDirectory() + "locale.xml";
  }

  /**
   * Returns false when simulate_installation_env_for_db is non-blank or TALRANIX_DIST is
   * non-empty, and true otherwise. That includes the case before load(), when neither property is
   * set.
   */
  public boolean isDeveloperInstall() {


    String temp=getProperty("simulate_installation_env_for_db");

    if (temp != null && temp.trim().length() > 0) {
      // Logs once per distinct message, so calling this check repeatedly does not flood the debug
      // log.
      logFirstTime("This is a simulate kit install because the --simulate_installation_env_for_db-- is defined");
      return false;
    }
    String talranix_dir = getTalranixDist();

    if (talranix_dir != null && talranix_dir.length() > 0) {
      logFirstTime("This is a kit install because the --TALRANIX_DIST_ENV_VARIABLE-- is defined");
      return false;
    }
    return true;
  }

  /**
   * Static, so it is shared by all instances. It gains one entry per distinct message and is never
   * emptied.
   */
  private static Map messagesLogged = new HashMap();

  // Logs each distinct message only once
  private void logFirstTime(String message) {
    // Locks on the shared map because any instance, on any thread, can check and insert at the
    // same time.
    synchronized (messagesLogged) {
      if (messagesLogged.get(message) == null) {
         log.debug(message);

        messagesLogged.put(message, message);
      }
    }
  }

  /**
   * Returns the location of a kit installed or expanded fsrm.
   * @return TALRANIX_DIST without a trailing file separator, or null if it is not set
   */
  public String getTalranixDist() {
    String talranix_dir = getProperty(TALRANIX_DIST_ENV_VARIABLE);
    // Example: "/opt/talranix/" becomes "/opt/talranix". An unset variable stays null.
    String ret = getWithNOTrailingFileSeparator(talranix_dir);
    return ret;
  }

  public String getOracleHome() {
    String ora1=getWithNOTrailingFileSeparator(getProperty(ORACLE_HOME_1));
    // ORA_HOME wins when it is non-blank; otherwise ORACLE_HOME is used, and that result may be
    // null.
    if (ora1!=null && ora1.trim().length()>0 ) {
      return ora1;
    } else {
      return getWithNOTrailingFileSeparator(getProperty(ORACLE_HOME_2));
    }
  }

  public String getJBossDist() {
    String jboss4_dir = getProperty(JBOSS_DIST_ENV_VARIABLE);
    String ret = getWithNOTrailingFileSeparator(jboss4_dir);
    return ret;
  }

  public String getMGRDist() {
    String mgr_dir = getProperty(MGR_DIST_ENV_VARIABLE);
    String ret = getWithNOTrailingFileSeparator(mgr_dir);
    return ret;
  }

  
  public String getToolsDir() {
      return getMGRDist()+File.separator+"Tools";
    
  }
  

  // full path to the installed JBoss server/talranix directory
  public String getJBossServerTalranix() {
    // Example: JBOSS4_DIST=/opt/jboss gives "/opt/jboss/server/talranix", with no trailing
    // separator. The conf, image, help, logo and license paths all build on this.
    return getJBossDist() + File.separator + "server"
        + File.separator + "talranix";
  }

  /**
   * Returns the date the kit was installed, taken from the modification date
   * of the kit install date file, or a date of 0 if that file cannot be found.
   * @return the kit install date
   */
  public Date getKitInstallDate()
  {
    // Date(0), the epoch, is the fallback when the file is missing.
    Date kitInstallDate=new Date(0);
    String kitInstallDateFromFileDate=getMGRDist()+File.separator+Environment.KIT_INSTALL_DATE_FILE_FILE_NAME;
    File f = new File(kitInstallDateFromFileDate);
    if (!f.exists()){
       log.errorMessage("The file (" +kitInstallDateFromFileDate+") that records the kit install date could not be found. The kit will be shown as being expired");
    }
    else
    {
    // The file's last-modified time, not its contents, is taken as the install date.
    Date d = new Date(f.lastModified());
      kitInstallDate=d;
      log.infoMessage("Kit install date is "+ kitInstallDate + ", which is the date of the file "+kitInstallDateFromFileDate );

    }
    return kitInstallDate;
  }

    /**
     * typically the getImageDirectory + "TalraNixLogo16.gif"
     * @return the path of the logo image
     */
  public String getLogoUrl()
  {
    // Gives the same directory as getImageDirectory with "TalraNixLogo16.gif" appended.
    return getJBossServerTalranix() + File.separator + "webapp" + File.separator
        + "talranix" + File.separator + "images" + File.separator + "TalraNixLogo16.gif";
  }

  public String getCimDirectory() {
    String cimiq_dir = getProperty(CIMIQ_DIST_ENV_VARIABLE);
    String ret = getWithNOTrailingFileSeparator(cimiq_dir);
    return ret;
  }

  public String getCimRepositoryDirectory() {      
    // Reads TALRANIX_DIST, so it returns the same value as getTalranixDist.
    String talranix_dir = getProperty(TALRANIX_DIST_ENV_VARIABLE);
    String ret = getWithNOTrailingFileSeparator(talranix_dir);
    return ret;
  }

  public String getKeysAndReportLicenseDirectory() {
    String keysAndReportLicenseDirectory = getJBossServerTalranix() + File.separator + "License";
    return keysAndReportLicenseDirectory;
  }

  /**
   * Returns the internal collection itself, not a copy.
   */
  public Collection getAllEnvVars()
  {
    return allEnvVars;
  }

  public String getSystemDrive()
  {
    return getWithNOTrailingFileSeparator(getProperty("SystemDrive"));
  }

  public String getJvmExecutable()
  {
    // Based on the running JVM's java.home, not on any environment variable.
    String jvmExecutable = System.getProperty("java.home");
    jvmExecutable = jvmExecutable + File.separator + "bin" + File.separator + "java";

	// The default suffix is empty. If a subclass returned ".exe", the result would end in
	// "bin\java.exe".
	jvmExecutable = jvmExecutable + getExecutableSuffix();
    return jvmExecutable;
  }

  /**
   * Strips only one trailing separator, so "/a//" becomes "/a/". Null passes through unchanged.
   */
  protected String getWithNOTrailingFileSeparator(String s) {
    if (s != null && s.endsWith(File.separator)) {
      return s.substring(0, s.length()-1);
    }
    return s;
  }

  /**
   * Return true if connected to originalAddr and its originalPort.
   * i.e. TCP connection establish operation completion.
   *
   * @param originAddr the remote address to test to see if it has
   * open sockets that can be contacted.
   * @param port the remote socket port on the remote address.
   * @param timeout - milliseconds
   * @return boolean true if remote host is reachable
   */
  public abstract boolean testConnection(String originAddr, int port, int timeout, StringBuffer errorReason);

  /**
   * @param t
   * @return the stack trace of the throwable as a (multi-line) string
   */
  public static String getTrace(Throwable t) {
    StringWriter strWriter = new StringWriter();
    // Captures the full printStackTrace output, including causes, as one string.
    t.printStackTrace(new PrintWriter(strWriter));
    return strWriter.toString();
  }

public String getExecutableSuffix()
{
  return "";
}

  /**
	 * Build an array of Strings out of how the shell command is configured,
	 * with the given args as the last element.
	 */
	public String[] buildExecArgs(String args)
	{
		// The shell command is split on whitespace and args is appended as a single final element,
		// even when it contains spaces. Example: shell command "cmd /c" with args "dir x" gives
		// ["cmd", "/c", "dir x"]. The command comes from the factory's environment, not this
		// instance.
		StringTokenizer toker = new StringTokenizer(EnvironmentFactory.getEnvironment().getShellCommand());
		String[] cmdLineArgs = new String[toker.countTokens() + 1];
		int i = 0;
		while (toker.hasMoreTokens())
		{
			cmdLineArgs[i] = toker.nextToken();
	    i++;
		}
	  cmdLineArgs[cmdLineArgs.length - 1] = args;
	
		return cmdLineArgs;
	}
	
	public String getTmpDir()
	{
		String tmpdir = System.getProperty("java.io.tmpdir");
		// Unlike the dist getters, this path always ends with a separator.
		if (!tmpdir.endsWith(File.separator))
		{
			tmpdir = tmpdir + File.separator;
		}
		return tmpdir;
	}
}
