/*
 * Holds the settings of a validator run. The constructor parses the command line and ends the
 * process on bad input. Test-case and target files can then be read through ConfigLoader, which
 * receives this object. validateInputData fills missing connection settings with defaults and
 * stops the run if no test cases were loaded.
 */
package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PVParameters {

	private static TalraNixLogger logger = TalraNixLogger.getLogger(PVParameters.class.getName());

   private String hostname;
   private String namespace;
   private String username;
   private String password;

   private String classname;
   private String provider;
   private boolean verbose=false;
   private String connectionType;
   private int debug = 0;

//PPValidator flags
   private boolean checkConsist=false;
   private boolean checkAssoc = false;
   private boolean checkProfile = false;

   /**
    * Command-line targets go into a HashSet, so repeated names collapse and order is lost, unless
    * a setter has swapped in another collection.
    */
   private Collection targetClasses = new HashSet();
   private Collection targetProviders = new HashSet();

   private Vector checkers;
   private String testRunId;
   private String version;
   /**
    * Default test-case file, replaced by the value given with -f.
    */
   private String testCaseFilename="pvalidator.xml";
   private String targetFilename;
   private Map testCases = new HashMap();

   /**
    * Logs the usage text and ends the process with status 1, so it never returns to its caller.
    */
   private void usage() {
      logger.infoFromKey("validator-usage");
      System.exit(1);
   }

	/**
	 * A parse failure never leaves a half-filled object behind, because usage exits the process.
	 */
	public PVParameters(String[] args){
		if(!parseCommandline(args))
			usage();
	}

	public Collection getTargetClasses(){
		return targetClasses;
	}
	
	public Collection getTargetProviders(){
		return targetProviders;
	}
   
   public void setTargetProviders(Collection targetProviders){
      this.targetProviders = targetProviders;
   }

   public void setTargetClasses(Collection targetClasses){
      this.targetClasses = targetClasses;
   }

   public boolean getVerbose(){
		return verbose;
	}
	
   public String getHostname(){
		return hostname;
	}
	
   public String getNameSpace(){
		return namespace;
	}
	
   public String getUserName(){
		return username;
	}
	
   public String getPassword(){
		return password;
	}
	
   public String getConnectionType(){
		return connectionType;
	}
	
   public String getClassname(){
		return classname;
	}
	
   public String getProvider(){
		return provider;
	}
	
   public int getDebug(){
		return debug;
	}

   public boolean getCheckConsistency(){
        return checkConsist;
    }
    
   public boolean getCheckAssociation(){
        return checkAssoc;
    }

   public boolean getCheckProfile(){
        return checkProfile;
    }
    
   public Map getTestCases(){
      return testCases;
   }
   
   public Vector getCheckers(){
      return checkers;
   }

   public String getTestRunId(){
      return testRunId;
   }

   public String getVersion(){
      return version;
   }
   
   public void setVersion(String version){
      this.version = version;
   }
   
   public void setTestRunId(String id){
      testRunId=id;
   }
   
   public void setCheckers(Vector checkers){
      this.checkers = checkers;
   }
   
   public void setTestCases(Map testCases){
      this.testCases = testCases;
   }
   
   public void setHostname(String hostname){
      this.hostname=hostname;
   }
   
   public void setNamespace(String ns){
      namespace=ns;
   }

   public void setUsername(String username){
      this.username=username;
   }

   public void setPassword(String password){
      this.password=password;
   }

   public void setClassname(String classname){
      this.classname=classname;
   }
   
   public void setProvider(String provider){
      this.provider=provider;
   }
   
   public void setVerbose(boolean verbose){
      this.verbose=verbose;
   }

   public void setConnectionType(String connectionType){
      this.connectionType=connectionType;
   }
   
   public boolean parseCommandline(String[] args) {
      // The arguments are copied into a LinkedList so that each option can consume its value with
      // removeFirst.
      LinkedList arglist = new LinkedList(Arrays.asList(args));
      try {
        
        // If a value-taking option is the last argument, removeFirst throws
        // NoSuchElementException, which is reported as false.
        return processArglist(arglist);
      } catch (ArrayIndexOutOfBoundsException | NoSuchElementException e) {
         // an option is missing its value
         return false;
      }
   }

   private boolean processArglist(LinkedList arglist) {
     while (arglist.size() > 0) {
       String arg = (String)arglist.removeFirst();
       
       if (arg.equals("-l")) {
         String login = (String)arglist.removeFirst();
         
         // The greedy first group splits at the last colon: "admin:pa:ss" gives username
         // "admin:pa" and password "ss". A login without a colon fails to match and returns false.
         Pattern loginPattern = Pattern.compile("(.*):(.*)");
         Matcher loginMatcher = loginPattern.matcher(login);
         
         if(!loginMatcher.matches())
           return false;
         
         username = loginMatcher.group(1);
         password = loginMatcher.group(2);
       
       } else if (arg.equals("-n")) {
         namespace = (String)arglist.removeFirst();
       
       } else if (arg.equals("-h")) {
         hostname = (String)arglist.removeFirst();
       
       } else if (arg.equals("-v")) {
         verbose=true;
        
       } else if (arg.equals("-f")) {
         testCaseFilename = (String)arglist.removeFirst();
       
       } else if (arg.equals("-t")) {
         targetFilename = (String)arglist.removeFirst();
       
       } else if (arg.equals("-d")) {
         // A non-integer value raises NumberFormatException, which is not caught here and
         // propagates out of the constructor.
         debug = Integer.parseInt((String)arglist.removeFirst());
       
       } else if (arg.startsWith("-")) {
         // Any other dash option ends the process through usage.
         usage();
       
       } else {
	          // The first plain argument and everything after it become target classes, even
	          // entries that start with a dash; clearing the list ends the loop.
	          targetClasses.add(arg);
	          targetClasses.addAll(arglist);          
	          arglist.clear();

       }
     }
     return true;
   }

   public void loadTestCaseFile(String testCaseFile) {
      ConfigLoader loader = new ConfigLoader(testCaseFile, this);
      loader.parse();
   }

   public void loadTargetFile(String targetFile) {
      // The target file is parsed by the same ConfigLoader path as a test-case file.
      loadTestCaseFile(targetFile);
   }
   
   public String getTestCaseFilename() {
      return testCaseFilename;
   }
   
   public String getTargetFilename() {
      return targetFilename;
   }
   
   public void validateInputData() {
      setDefaults();

      // testCases starts as an empty map, so the run stops with status 1 unless a loader or setter
      // has supplied at least one case.
      if (getTestCases().isEmpty()) {
         logger.fatalFromKey("no-testcases");
         System.exit(1);
      }
   }

   /**
    * Only null fields receive defaults; empty strings are kept as given.
    */
   private void setDefaults() {
      if (hostname == null) 
         hostname = "localhost";
      
      if (username == null) 
         username = "guest";
      
      if (password == null) 
         password = "guest";
      
      if (namespace == null) 
         namespace = "root/cimv2";
      
      // No command-line option sets the connection type, so it stays CIM-XML unless
      // setConnectionType was called first.
      if (connectionType == null) 
         connectionType = "CIM-XML";
   } 
   
}
