package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.util.Enumeration;
import java.util.HashMap;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;

/**
 * Base for provider checks. It holds the CIM client, an optional reporter and the target class.
 * The three-argument constructors leave the reporter null until setReporter is called.
 */
public class ProviderChecker {
    private static TalraNixLogger logger;
	protected CIMOMConnector cconnector;
	protected CIMClient cclient = null;
	protected CIMObjectPath cop= null;
	protected CIMInstance ci = null;
	protected CIMClass cclass=null;	
	protected String classname=null;
	protected boolean verbose =false;
	private ValidationReporter reporter;	
	private HashMap enumInstancePaths = new HashMap();

	// every new checker resets the shared logger
	{
		// The logger field is static, so every new checker, and every setLogger call, replaces the
		// logger for all instances.
		logger = TalraNixLogger.getLogger(ProviderChecker.class.getName());
	}
	
	/** Constructs <b>ProviderChecker.java</b> object. */
	public ProviderChecker() {

	}

	public ProviderChecker(CIMClient cclient, boolean verbose) throws CIMException{
		this.cclient = cclient;
		this.classname = null;
		this.verbose =verbose;
	}
	
	public ProviderChecker(CIMClient cclient, boolean verbose,ValidationReporter reporter) throws CIMException {
		this.cclient = cclient;
		this.classname =classname;
		this.verbose =verbose;
		this.reporter = reporter;		
	}
	
	/**
	 * Looks up the class definition at once, so the client must already be connected when this
	 * constructor runs.
	 */
	public ProviderChecker(CIMClient cclient, String classname, boolean verbose) throws CIMException {
		this.cclient = cclient;	
		this.classname = classname;
		this.verbose =verbose;
		setCIMObjectPath( cclient,  classname);		
	}
	
	public ValidationReporter getReporter() {
		return reporter;
	}

	/** 
	 * sets the client to interact with CIMOM 
	 * @param client
	 */
	public void setCIMClient(CIMClient client) {
		this.cclient=client;
	}
	/** sets the validation reporter to use
	 * @param reporter
	 */
	public void setReporter(ValidationReporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * set verbose flag
	 * @param verbose
	 */
	public void setVerbose(boolean verbose) {
		this.verbose=verbose;
	}
    /**
     * Sets logger obj.
     * @param apiLogger
     */
    public void setLogger(final TalraNixLogger apiLogger) {
        logger = apiLogger;
    }
    
    
	/**
	 * Does nothing when classname is null. On a CIMException it leaves cclass unset and returns
	 * quietly, so callers must allow for a null cclass.
	 */
	private void setCIMObjectPath(CIMClient cclient, String classname) {
		if( classname!= null ) {
			cop= new CIMObjectPath(classname);				
			try {
				cclass= getCClient().getClass(cop,false);
			} catch (CIMException e) {
				return;
			} catch (Exception ne) {
				System.err.println("Java Exception:" + ne +"-->"+ne.getStackTrace());
			}
		}
	}
	
	/**
	 * @return Returns the cclient.
	 */
	public CIMClient getCClient() {
		return cclient;
	}
	
	public void setConnector(CIMOMConnector cconnector) {
		this.cconnector = cconnector;
	}
	
	public CIMOMConnector getConnector() {
		return cconnector;
	}
	
	/** checks duplicate names in EnumInstancesNames
	 * @param cop 
	 * @return boolean   true if there's no duplication, false if there are.
	 */
	
	public boolean checkEnumInstancesNameDups(final CIMObjectPath cop) throws CIMException {		
		   // store the path (in lower case) as key in a HashMap and look it up there.
		   // Keys are lower-cased, so paths that differ only in letter case count as the same
		   // path.
		   CIMObjectPath pathHolder = (CIMObjectPath)enumInstancePaths.get(cop.toString().toLowerCase());
		   
		   if(pathHolder !=null) {
			   logger.trace2("duplicates found: "+pathHolder.toString());
		   	   return false;
		   }else {
		   	   enumInstancePaths.put(cop.toString().toLowerCase(), cop);	
		   	   return true;
		   }
		   
		   
	}
	
	/**
	 * check the class is an association or not
	 * @param cop
	 * @return boolean whether the class is the association
	 */
   public boolean isAssociator(final CIMObjectPath cop) {
	   boolean isAssoc = false;
	   Enumeration e = null;
	   try {
		 isAssoc = getCClient().getClass(cop,false,true,true,null).isAssociation();
		 e =getCClient().enumerateClassNames(cop,true);
		 while(!isAssoc && e!=null && e.hasMoreElements()) {
	   	 	CIMObjectPath op = (CIMObjectPath)e.nextElement();	   	 	
	   	 	CIMClass cc = getCClient().getClass(op,false,true,true,null);
		 	if(cc.isAssociation()) {
			  isAssoc = true;
			  break;
		    }   	 	 
	   	 }	   	 	
	   } catch (CIMException ce) {
	   	 // Goes through getReporter(), so a reporter must be set. A failure here leaves the result
	   	 // false.
	   	 getReporter().debug(ce.getMessage(),ce);
	   	 
	   }
	   
	   if(!isAssoc && verbose) {
		   logger.trace2(cop.getObjectName() + "is not an association class. ");
	   }
	 return isAssoc;
   }
   
   /** check class is an association or not
	 * @param cClass
	 * @return boolean whether the class is the association
	 */
	public boolean isClassAssociator(final CIMClass cClass) {
	  // Only the presence of the association qualifier is tested, not its value.
	  return cClass.getQualifier("association")!=null;	   
	}
	
	/**
	 * This closes the client when the checker is collected. A client shared with other objects
	 * must not be handed to a checker that may be collected first.
	 */
	protected void finalize() throws Throwable {
		ci=null;
		cclass=null;
		cop=null;
		classname=null;
		if(getCClient()!=null) {				
			getCClient().close();
		    cclient=null;
		}
		super.finalize();
	}
   
}
