package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;

/**
 * Template checks. It is built without a reporter, so setReporter must be called before
 * checkProviderName.
 */
public class TemplateChecker extends ProviderChecker {
    private static TalraNixLogger logger;

	public TemplateChecker(CIMClient cclient, boolean verbose) throws CIMException {
		super(cclient,verbose);
		logger = TalraNixLogger.getLogger(TemplateChecker.class.getName());
	}
	
	/**
	* This does class name validation for all instances under the above class name
	* @param cop Class Object path
	* @param templateName class Prefix
	* @return boolean whether class name validation is successful or not
	*/
	public boolean checkClassName(final CIMObjectPath cop, final String templateName)
	   throws CIMException {
	   //using enumerateInstanceNames to get all the enumerated classes
	   //classes with names CIM_, should pass the test.
	   String CIM= "CIM_";
	   Enumeration e = getCClient().enumerateInstanceNames(cop);
	   // An empty enumeration passes.
	   while(e.hasMoreElements()) {
	   	 CIMObjectPath op = (CIMObjectPath)e.nextElement();
	   	 CIMInstance cimInstance = getCClient().getInstance(op, false, true,
			     true, null);
	   	 String classname = cimInstance.getClassName();
	   	 // An instance whose class starts with CIM_ passes, and the remaining
	   	 // instances are still examined.
	   	 if(classname.startsWith(CIM)) {
	   	     continue;
	   	 } else if(!classname.startsWith(templateName)) {
	   	 	logger.trace1("Class doesn't begin with "+templateName);
	   	 	return false;
	   	 }
	   }
	  return true;
   }
	
	   
   /**
    * CheckProviderName: the provider should have some class derived from TALRANIX_Provider
    * @param cop Object path of the class
    * @param provider name of the provider
    * @throws CIMException
    * @return whether provider has some class derived from TALRANIX_Provider or not.
    * @throws ClassNotFoundException 
    */
   
   public boolean checkProviderName(final CIMObjectPath cop, final String provider)
   	throws CIMException, ClassNotFoundException {
   String TALRANIX_PROVIDER = "TALRANIX_Provider";
   boolean includeSubProvider = false;
			
   // Every class of the provider is tested against TALRANIX_Provider, and the loop stops at the first
   // derived class.
   Vector providers = PProverUtil.getClassesForProvider(getCClient(), provider);
   CIMClass cimClass;
   for(int i=0; i<providers.size(); i++) {
	   cimClass = (CIMClass)providers.elementAt(i);
 	   if(PProverUtil.isDerivedFrom(getCClient(), cimClass.getName(), TALRANIX_PROVIDER)) {
 	   	 includeSubProvider = true;		
 	   	 break;
 	   }
   }
   
   if(!includeSubProvider) {
   		// A failure is also recorded in the reporter under the current class, instance and
   		// property context.
   		getReporter().error("checkProviderName",provider+" does not have any class derived from TALRANIX_Provider");
   }
   return includeSubProvider;
   	 
   }
   
   
   public boolean checkTALRANIX_Config(final CIMObjectPath cop)
			throws CIMException {
	   		   
		return true;
   }
  
   public boolean checkConfigEnable(final CIMObjectPath cop)
			throws CIMException {
	   
	   return true;
   }
}
