/*
 * Checks the CIM classes and instances a provider serves against rules set by qualifiers, and
 * checks that required associations exist. Checks given a single property, and
 * logicalDeviceHasSystem, signal failure by throwing ErrorDiagnostic and return true otherwise.
 * The other public checks write a message through getReporter().error and return false. Checks
 * that need more than the objects passed in query the CIM server through getCClient() or the
 * inherited cclient field, walking superclass chains, associations and instance enumerations.
 * Trace output goes through the shared static logger, part of it only when the inherited verbose
 * flag is set.
 */
package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;

public class ProfileChecker extends ProviderChecker {
    /**
     * Shared by every instance and receives trace3 diagnostics; some of those calls are guarded by
     * the inherited verbose flag and others are not.
     */
    static private TalraNixLogger logger = TalraNixLogger.getLogger(ProfileChecker.class.getName());
 
    public static String testClassName;		

    /**
     * Only properties that carry a key qualifier are checked. Such a property passes when both its
     * CIMValue and the object inside it are non-null; otherwise ErrorDiagnostic is thrown rather
     * than false being returned.
     */
    public boolean checkKeyNotNull(CIMClass cClass, CIMInstance ci, 
                            CIMProperty cp) throws CIMException {
         // This need only be a qualifier 
         if(cp.getQualifier("key") == null)
             return true;
         // Should check for array properties also
         if((cp.getValue() == null) ||
                (cp.getValue().getValue() == null))
             throw new ErrorDiagnostic("Key property is null");
         return true;
    }

 

	/**
	 * Builds a list v of key-property maps, one per distinct namespace seen in this call, then
	 * compares every pair i<j by counting how many key values of map i differ in map j. A key name
	 * missing from map j, or a pair with no differing value, marks the result non-unique. Example:
	 * {Name=a, Id=1} against {Name=a, Id=2} gives check=1 and stays unique, while against {Name=a,
	 * Id=1} it gives check=0 and fails.
	 */
	public boolean checkKeyUnique(CIMClass cClass, CIMInstance ci) throws CIMException {
	  	boolean unique = true;
         HashMap hm = null;
         CIMValue cv = null, tmpcv = null;
         Object[] key = null;
         int check = 0;

	    Vector v = new java.util.Vector(); //vector to store hashmaps of key properties
	    HashMap hash = new HashMap();
	    String tmps = null;		
		
		CIMObjectPath op = ci.getObjectPath();
		String ns = op.getNameSpace();
		// An empty namespace is replaced by a quoted blank and adds no key map to v.
		if (ns.length() == 0) {		
			ns = "\" \"";
		} else {
			// Namespaces are keyed in lower case, so paths that differ only in case share one
			// entry and add a single key map.
			tmps = (String)hash.get(ns.toLowerCase());
			if (tmps == null)
			{
				hash.put(ns.toLowerCase(), ns);
				HashMap tmphash = getKeyProperties(op);
				v.add(tmphash);
			} 
		}
		
		for (int i = 0; i < v.size(); i++) {		
			hm = (HashMap)v.elementAt(i);  //the hashmap in the vector v. 
			key = ((HashMap)v.elementAt(i)).keySet().toArray();  //the array of keys 
			
			for (int j = i + 1; j < v.size(); j++) {
				HashMap tmphm = (HashMap)v.elementAt(j);   //another hashmap in the vector v
				check = 0;
				for (int k = 0; k < key.length; k++) {
				  tmpcv = (CIMValue)tmphm.get(key[k]);		//j's object value
					if (tmpcv == null) {		// this is so we don't get a null pointer exception for not executing cv.equals(tmpcv)
						unique = false;	
					} else {
						cv = (CIMValue)hm.get(key[k]);  //the i object value
						if (!cv.equals(tmpcv)) { // different
							check++;
						}	
					}
				}
				if (check == 0) // no key value differs
				 unique = false;
			}	
		} //for
	 
		// One error is reported per call, however many pairs failed.
		if ( unique == false) {
		  getReporter().error("checkKeyUnique", new StringBuffer()
          .append("[checkKeyUnique] Class ")
          .append(cClass.getName())
          .append(" has failed unique key test.")
		  .toString());
		}
		
	  	return unique;
    }	

	
  /**
   * Maps each key property's name to its CIMValue, taken from the object path's key list. A path
   * with no keys yields an empty map, and a repeated key name keeps the last value put.
   */
  private HashMap getKeyProperties (CIMObjectPath cop) {
  	Vector v = cop.getKeys();  //the key properties
  	HashMap hash = new HashMap();
  	CIMProperty cp = null;
  	
  	if ( v.size() == 0 ) { 	
  		return new HashMap();
  	} 
  	
  	for (int i = 0; i < v.size(); i++) {
  		cp = (CIMProperty)v.elementAt(i);	
		hash.put(cp.getName(), cp.getValue());
  	}
  	
  	return hash;
  }


    /**
     * Works like checkKeyNotNull but looks for the required qualifier. Because no throws clause is
     * declared, ErrorDiagnostic has to be an unchecked exception.
     */
    public boolean checkReqValue(CIMClass cc, CIMInstance ci, CIMProperty cp) {
        // This need only be a qualifier 
       if(cp.getQualifier("required") == null)
           return true;
        // Should check for array properties also
	if((cp.getValue() == null) ||
                (cp.getValue().getValue() == null))
           throw new ErrorDiagnostic("Required property is missing");
       return true;
    }

    public boolean checkCIMValueType(CIMClass cc, CIMInstance ci, 
                        CIMProperty cp) throws CIMException {
        // A null CIMValue, or a null object inside it, returns true before any type is compared.
        CIMValue propertyValue = cp.getValue();
        // NULL property can be of any type
        if((propertyValue == null) ||
                (propertyValue.getValue() == null))
            return true;

        // This returns data type of Property Node
        CIMDataType propertyNominalType = cp.getType();

	// This returns data type of Property Value
        CIMDataType propertyValueType = propertyValue.getType();
        // Compares the numeric type codes of the declared type and the carried value. A property
        // declared uint16 but holding a uint32 value fails here, before any array or reference
        // check runs.
        if(propertyNominalType.getType() != propertyValueType.getType())
            throw new ErrorDiagnostic("property value type (" + 
					propertyValueType.toMOF() + ") is incorrect, should " +
				     "be " + propertyNominalType.toMOF());

        // For arrays, each element's own type is found with findType and converted to the matching
        // array type code, which must equal the value's array code. The first mismatching element
        // throws.
        if(propertyValueType.isArrayType()){
            Vector values = 
                (Vector)propertyValue.getValue();
            for(int i=0 ; i < values.size(); i++){
                Object o=values.elementAt(i);
                int  elementType = CIMDataType.findType(o);
                int  arrayType=CIMDataType.findArrayType(elementType);
                if(arrayType != 
                    propertyValueType.getType()) 
                    throw new ErrorDiagnostic("Array contents have incorrect type");
            }                   
        }
        // If the data type of referenced object is different 
        // than the one specified in ObjectPath
        if(propertyValueType.isReferenceType()) {
            // Get the type specified in the class
            String requiredRefClassName = 
                propertyValueType.getRefClassName();
            // Get ClassName in object path
            String refClass=null;
    	    // Obtain class name from the object path
    	    refClass = ((CIMObjectPath)propertyValue.getValue()).
    			       getObjectName();
    	    // This is for error message
    	    String originalRefClass = refClass;
    	    
            // Loop till the hierarchy for the class type against
            // the type specified in the class
    	    while (!refClass.equalsIgnoreCase(requiredRefClassName)) {
      		// We reached superclass and did not find matching name
      		if(refClass.equalsIgnoreCase("")) 
          	    throw new ErrorDiagnostic("Reference value ("+
					  originalRefClass + ") is not " +
					  "compatible type");

		// Each pass fetches the current class from the server and steps to its superclass,
		// comparing names without regard to case. Example: the value refers to class B whose
		// superclass is A, and A is required; B differs, B is fetched, refClass becomes A, the
		// loop ends and true is returned. Reaching an empty superclass name throws.
		CIMObjectPath classPath = new CIMObjectPath(refClass);
      		CIMClass ccc = getCClient().getClass(classPath);
      		refClass = ccc.getSuperClass();
    	    }
        }
        return true;
    }

   /**
    * Delegates to checkWwn and, on failure, adds a second report naming the class and path. An
    * invalid address therefore yields two reporter errors, one from each method.
    */
   public boolean checkWwnFormat(CIMClass cClass, CIMInstance ci) throws CIMException {

     boolean isValidId = true;
        
     isValidId = checkWwn(cClass, ci);
     
     if (!isValidId)    {
     getReporter().error("checkWwnFormat", new StringBuffer()
          .append("[checkWwnFormat] For Class name: ")
          .append(cClass.getName())
		  .append(" Object path ")
		  .append(ci.getObjectPath().toString())
		  .append(" has an invalid PermanentAddress")
		  .toString()
		  );
     }
     
     return isValidId;
   }
     

  /**
   * Only classes whose direct superclass is CIM_FCPort are examined; any other class returns true.
   * The instance must carry PermanentAddress, and that value's text must match wwnPattern.
   */
  private boolean checkWwn (CIMClass cClass, CIMInstance c) {

     if (!isDerivedFromCIM_FCPort(cClass)) {
   	 return true;
     }	
     
     CIMInstance ci = c;
     //--------------------------------------------------------------
     //	Get proper property
     //--------------------------------------------------------------
     
     CIMProperty cp = null;
     String property;
     
        cp = ci.getProperty("PermanentAddress");
        // When the property is absent, its literal name is used in the message.
        property = (cp == null) ? "PermanentAddress" : cp.getName();
        
        if (cp == null) {
        getReporter().error("checkWwnFormat", new StringBuffer()
            .append("[checkWwnFormat] For Objectpath ")
            .append(c.getObjectPath())
            .append("\n")
            .append(" Failed for property ")
            .append(property)
            .append(" with class object path as it is not hex ")
            .toString());
            return false;
        }
        if (cp != null) {
          // A null CIMValue or null inner value becomes an empty string, which fails the
          // 16-character pattern instead of throwing.
          String ss = (cp.getValue() == null || cp.getValue().getValue() == null)
              ? "" : cp.getValue().getValue().toString();
          if (!isHex(ss)) {
          getReporter().error("checkWwnFormat", new StringBuffer()
             .append("[checkWwnFormat] For ")
             .append(c.getObjectPath())
             .append(" failed for property ")
             .append(property)
             .append(" with class object path ")
             .append(ci.getObjectPath())
             .toString());
            return false;
          }
      }    
    return true;
  }
  
  
  /**
   * Accepts exactly 16 characters, each a digit or an uppercase letter A to Z. Lowercase letters
   * and separators such as colons fail; for example 21000024FF3A7B1C matches and the
   * colon-separated form of the same digits does not.
   */
  static private Pattern wwnPattern = Pattern.compile("[0-9A-Z]{16}");
  
  /**
   * matches() requires the whole string to fit the pattern, so leading or trailing spaces fail.
   */
  private boolean isHex (String address) {
    Matcher matcher = wwnPattern.matcher(address);
    return matcher.matches();
  }
  
  /**
   * Relies on isDerivedFrom2, so only the immediate superclass is compared. A class two levels
   * below CIM_FCPort, or CIM_FCPort itself, is not treated as derived.
   */
  private boolean isDerivedFromCIM_FCPort(CIMClass cClass) {
	
	String CIM_FCPORT = "CIM_FCPort";
	        
		return isDerivedFrom2("CIM_FCPort", cClass);
  }
  

     /**
      * Check that a LogicalDevice has exactly one SystemDevice association
      */
    public boolean logicalDeviceHasSystem(CIMClass cc,
	CIMInstance ci) throws CIMException {
    // Only a direct subclass of CIM_LogicalDevice is checked; any other class returns true without
    // a server query.
    if(!isDerivedFrom2("CIM_LogicalDevice", cc)) {
	// Class is not LogicalDevice 
	return true;
    }
    // Asks the server for the CIM_SystemDevice association objects that reference this device's
    // path.
    Enumeration sysdevEnum = cclient.references(ci.getObjectPath(),
	    "CIM_SystemDevice", null, true, true, null);

    // Collections.list drains the enumeration into a list so the count can be taken. Exactly one
    // association passes; zero, or two or more, throw.
    Collection sysdevList = Collections.list(sysdevEnum);
    if(sysdevList.size() < 1) {
	throw new ErrorDiagnostic(
		"SystemDevice association is missing for LogicalDevice");
    }
    else if(sysdevList.size() > 1) {
	throw new ErrorDiagnostic(
		"Too many SystemDevice associations" +
		"for LogicalDevice");
    }
    return true;
    }

    /**
     * Only non-array properties with a Maxlen qualifier are checked, and a Maxlen qualifier
     * without a value throws ErrorDiagnostic. The limit is parsed from the qualifier value's text,
     * so non-numeric text throws NumberFormatException.
     */
    public boolean checkStrLength(CIMClass cc,
	CIMInstance ci, CIMProperty cp) throws CIMException {
	String propertyName = cp.getName();
	CIMDataType propertyType = cp.getType();
	CIMQualifier qf = cp.getQualifier("Maxlen");
	if(!propertyType.isArrayType() && qf != null) {
	    CIMValue maxlenVal 
		= qf.getValue();
	    if (maxlenVal == null)
		throw new ErrorDiagnostic("maxlen qualifier has no value");
	    int maxlen = Integer.parseInt(maxlenVal.getValue().toString());
	    // The value is read again from the instance by property name rather than taken from cp.
	    CIMValue theval 
		= ci.getProperty(propertyName).getValue();
	    String valueHolder = null;
	    if(theval != null && theval.getValue() != null) {
		valueHolder = theval.getValue().toString();
		    // Length is counted in Java chars. Example: with Maxlen 8, an 8-char value passes and
		    // a 9-char value throws; a null value passes.
		    if(valueHolder != null
			    && valueHolder.length() > maxlen) 
			throw new ErrorDiagnostic("Property violates " +
				"MaxLen(" + maxlen + ")");
		}
	    }
	return true;
    }

    /**
     * @parms CIMObjectPath for querying the provider of CIM_fcPort
     * Iterate through the CIM_FCPort instances and check if there is an 
     * element stastical data association with a CIM_FCPortStatistics
     */
    public boolean checkCIM_FCPort(CIMObjectPath cop) throws CIMException {
	// Starts true and is only ever cleared, so one port without statistics fails the whole call,
	// while an enumeration with no ports passes.
	boolean isAssociated = true;
        Enumeration e = getCClient().enumerateInstanceNames(cop);
        while(e.hasMoreElements()) {
            CIMObjectPath op = (CIMObjectPath)e.nextElement();
            // Asks for the names of CIM_FCPortStatistics objects linked to this port through
            // CIM_ElementStatisticalData. An empty result clears the flag.
            Enumeration asscEn = getCClient().associatorNames(op,
		    "CIM_ElementStatisticalData", "CIM_FCPortStatistics", 
		    null, null);
	    if(!asscEn.hasMoreElements()) {
		// No associated FC port statistics instances
		isAssociated = false;
	    }
	    while(asscEn.hasMoreElements()) {
		CIMObjectPath asscOp = (CIMObjectPath)asscEn.nextElement();
		if(asscOp == null) {
		    // no associated object
		    isAssociated = false;
		}
	    }
	}
	// One error naming the queried class is reported per call, not one per failing port.
	if(!isAssociated) {
	    getReporter().error("checkCIM_FCPort", 
				new StringBuffer()
				.append(cop.getObjectName())
				.append(" failed CIM_FCPort test").toString());
	}
	return isAssociated;
    }

    /**
     * @parms CIMObjectPath for querying the logical device
     */
    public boolean checkLogicalDevice(CIMObjectPath cop) throws CIMException {

	// Starts false and is only set inside the loop, so an enumeration that yields no devices is
	// reported as a failure. anyFailed is never reset, so after one failing device isValid stays
	// false while the remaining devices are still checked; with three devices where the second
	// fails, isValid goes true, false, false.
	boolean isValid = false;
	boolean anyFailed = false;
	Enumeration logicDeviceEn = getCClient().enumerateInstanceNames(cop);
        while (logicDeviceEn.hasMoreElements()) {
	    CIMObjectPath logicDop = 
		(CIMObjectPath)logicDeviceEn.nextElement();
	    if (!checkPropagated(logicDop))
		anyFailed = true;
	    isValid = !anyFailed;
	}
        if(!isValid) {        
	    getReporter().error("checkLogicalDevice", 
				new StringBuffer()
				.append(cop.getObjectName())
				.append(" failed logical device test").toString());
	}
	return isValid;
    }

    /**
     * @parms CIMObjectPath for querying a single logical device
     */
    private boolean checkPropagated(CIMObjectPath cop) throws CIMException {

	final String PROPAGATED = "Propagated";
	final String CIM_SYSTEM = "CIM_System";
	final String SYSTEM = "System";
	boolean isPropagated = true;
	CIMInstance logicDInstance = null;
	CIMInstance asscInstance = null;
	logicDInstance = getCClient().getInstance(cop, false, true,
						  true, null);

	Vector v = logicDInstance.getProperties();
	// This loop only writes each property's value and any SystemCreationClassName qualifier to the
	// trace log; it does not affect the result.
	for (int i=0; i < v.size(); i++) {
	    logger.trace3("QF [" + i + "] " + ((CIMProperty)v.elementAt(i)).getValue());
	    CIMQualifier cq = ((CIMProperty)v.elementAt(i)).getQualifier("SystemCreationClassName");
	    if (cq != null) logger.trace3("CQ " + cq.getValue()); else logger.trace3("NO FOUND");
	}
	CIMProperty creatClassProp = 
	    logicDInstance.getProperty("SystemCreationClassName");
	// Without this property no association check runs.
	if(creatClassProp == null) {
	    isPropagated = false;
	}
	else {
	    // isDerivedFrom walks the whole superclass chain on the server. A value that is CIM_System
	    // itself fails, because only superclasses are compared.
	    if(!isDerivedFrom((String)creatClassProp.getValue().getValue(), 
			      CIM_SYSTEM)) {
		isPropagated = false;
	    }
	    Enumeration asscEn = null;
	    
	    Vector logicDProperties = logicDInstance.getProperties();
	    CIMProperty prop = null;
	    for (int i = 0; i < logicDProperties.size(); i++) {
		prop = (CIMProperty)logicDProperties.elementAt(i);
		if(prop.getQualifier(PROPAGATED) != null) {
		    // The association query is repeated once per Propagated property, using the system's
		    // creation class name as the result class.
		    asscEn = getCClient().associatorNames(cop, null, 
								(String)creatClassProp.getValue().getValue(), null, 
								null);
		    while(asscEn.hasMoreElements()) {
			CIMObjectPath asscOp = 
			    (CIMObjectPath)asscEn.nextElement();
			// Each associated object is fetched in full. SYSTEM.length() is 6, so the first six
			// characters of the property name are cut: SystemName looks up Name, and
			// SystemCreationClassName looks up CreationClassName, on the associated instance.
			asscInstance = getCClient().getInstance(asscOp, false,
                                                                true,true,null);

			// Compare the Propagated property and the associated
			// property
			CIMProperty propagProp
			    = asscInstance.getProperty(
				    prop.getName().substring(SYSTEM.length()));
			if(propagProp != null) {
			    // Values are compared as strings ignoring case, so an integer 5 and the string "5"
			    // match.
			    if((propagProp.getValue().getValue().
				   toString().equalsIgnoreCase
				    (prop.getValue().getValue().toString()))) {
				// values match; an earlier failure is kept
			    }
			    else {
                                if (verbose) {
				logger.trace3("key values are not matched.");
				logger.trace3("Pname: " + prop.getName().substring(SYSTEM.length()) + " "
					      + "Fname: " + propagProp.getName());
				logger.trace3("Pvalue: " + prop.getValue().getValue()
					      + " "
					      + "Fvalue: " + propagProp.getValue().getValue() );
                                }
				isPropagated = false;
			    }
			}
			else {
                            if (verbose) {
			    logger.trace3("failed to get propagated keys.");
                            }
			    isPropagated = false;
			}
                    }
                }
            }
	}
	return isPropagated;
    }

    /** Check if a given class derives from superClass  using getClass
      * @parms className The classname being checked
      * @parms superClass is the name of the superClass, compared against 
      */
    private boolean isDerivedFrom(String className, String superClass)
			       throws CIMException{
	// Recursive walk up the hierarchy with one getClass call per level. Superclass names are
	// compared case-sensitively, and the walk stops at a null or empty superclass. Example: X
	// extends Y extends CIM_System gives two server calls and true.
	boolean isDerivedFrom = false;
	String sClassName;
       	CIMObjectPath op = new CIMObjectPath(className);
	CIMClass cimClass = getCClient().getClass(op, false, true, true, null);
	sClassName = cimClass.getSuperClass();
	if(sClassName != null && sClassName.length() > 0) {
	  if(sClassName.equals(superClass)) {
	    isDerivedFrom = true;
	  }
	  else {
	    isDerivedFrom = isDerivedFrom(sClassName, superClass);
	  }
	}
	return isDerivedFrom;
    }

      /** Check if a given class derives from superClass (input)
      * @param cClass  is the inputted class
      */
    private boolean isDerivedFrom2(String superClass,
	CIMClass cClass) {

	 boolean isDerivedFrom = false;
	 String sClassName;
	 CIMClass cimClass =null;
	 cimClass = cClass;
	 // Unlike isDerivedFrom, only the immediate superclass of the given class is read, and no
	 // server call is made; the comparison is case-sensitive.
	 sClassName = cimClass.getSuperClass();

	 if(sClassName != null && sClassName.length() > 0) {
		 if(sClassName.equals(superClass)) {
		   isDerivedFrom = true;
		 }
       }	
   	  return isDerivedFrom;
     } 
 
     /* Test for checkValueMap qualifier on ALL class properties that have this qualifier.
     Also including test for Values qualifier as this is identical to ValueMap qualifier .*/
	
	public boolean checkValueMap (CIMClass cClass, CIMInstance cimInstance) throws CIMException
	
	{
		// Works in three passes. First, the class properties' ValueMap and Values lists are
		// collected by property name. Second, instance properties carrying ValueMap are checked
		// against the class list. Third, instance Values lists are checked. Every failing property
		// is reported, and the result is false if any failed.
		boolean isInValueMap = true;
		HashMap hValueMap = new HashMap();
	 	HashMap hValues = new HashMap();
	 	
	 	//Get the class properties from CIMClass
		Vector vPropClass = cClass.getProperties();
		// Later lookups use the exact property name as the map key, so an instance property whose
		// name differs in case from the class property finds no entry and is not checked.
		for (int k = 0; k<vPropClass.size(); k++)
		{
			CIMProperty cimClassProp = (CIMProperty)vPropClass.elementAt(k);
			String classPropertyName = cimClassProp.getName();
			if (cimClassProp != null)
			{
				Vector vValue = null;
				// First check if the class property is a ValueMap qualifier attribute.
				if((cimClassProp.getQualifier("ValueMap") != null) &&
                    (cimClassProp.getQualifier("ValueMap").getValue() != null) &&
					(cimClassProp.getQualifier("ValueMap").getValue().getValue() != null))
                {
                	// A class property that carries both qualifiers is stored in both maps.
                	vValue = (Vector)cimClassProp.getQualifier("ValueMap").getValue().getValue();
					try
					{
						//Store vector in hashmap hValueMap
						 hValueMap.put(classPropertyName, vValue);
					} catch(NumberFormatException ex)
					{
	  		 			getReporter().error("checkValueMap ", new StringBuffer().append(" [checkValueMap] failed" +
	  		 			" due to NumberFormatException for class ").append(cClass.getName()).append(" and ObjectPath: ")
	  		 			.append(cimInstance.getObjectPath()).toString());
	  		 			return false;
	  		 		}
                }
			
				//Next test the Values qualifier. This is the same as ValueMap.
				 if((cimClassProp.getQualifier("Values") != null) &&
                    (cimClassProp.getQualifier("Values").getValue() != null) &&
					(cimClassProp.getQualifier("Values").getValue().getValue() != null))
                {
                	vValue = (Vector)cimClassProp.getQualifier("Values").getValue().getValue();
					try
					{
						//Store vector in hashmap hValues
						 hValues.put(classPropertyName, vValue);
					} catch(NumberFormatException ex)
					{
	  		 			getReporter().error("checkValueMap ", new StringBuffer().append(" [checkValueMap] failed" +
	  		 			" due to NumberFormatException for class ").append(cClass.getName()).append(" and ObjectPath: ")
	  		 			.append(cimInstance.getObjectPath()).toString());
	  		 			return false;
	  		 		}
                }
		    }
	 	} 	
		
		 Vector vInstanceProp = cimInstance.getProperties();
		
		  for (int j = 0; j<vInstanceProp.size(); j++)
		  {
		  	CIMProperty cimPropInstance = (CIMProperty)vInstanceProp.elementAt(j);
		  	CIMQualifier cimQual = cimPropInstance.getQualifier("ValueMap");
			if (cimQual != null)
			{
				// The instance qualifier's own list only has to be non-null; the property value is
				// tested against the class list from hValueMap.
				Vector vecQualifiers = (Vector) cimQual.getValue().getValue();
				String name = cimPropInstance.getName();
				Vector vect = (Vector)hValueMap.get(name);    
				
				if ((vect != null) && (vecQualifiers != null))
				{	
					// The instance property's value must be in the class ValueMap; properties
					// with no class-level entry are not checked.
					if (!isListedInValueMap(vect, cimPropInstance.getValue()))
					{
						isInValueMap = false;
						getReporter().error("checkValueMap", new StringBuffer().append
						("[checkValueMap]  Check for ValueMap for class ")
							.append(cClass.getName()).append(" failed value map test for property name: ").append(name).append("\n")
							.append(" The value is ").append(cimPropInstance.getValue()).append("\n")
							.append("For Object path ").append(cimInstance.getObjectPath()).toString());
					}
				}
			}
		}



		// The instance property's Values qualifier list must be a subset of the class list (a
		// value is never one of the Values strings, which describe it).
		for (int j = 0; j<vInstanceProp.size(); j++)
		  {
		  	CIMProperty cimPropInstance = (CIMProperty)vInstanceProp.elementAt(j);
		  	CIMQualifier cimQual = cimPropInstance.getQualifier("Values");
			if (cimQual != null)
			{
				Vector vecQualifiers = (Vector) cimQual.getValue().getValue();
				String name = cimPropInstance.getName();
				Vector vect = (Vector)hValues.get(name);    
				
				if ((vect != null) && (vecQualifiers != null))
				{	
					// containsAll compares with equals, so each instance string must match a class
					// string exactly, including case; order and repeats do not matter.
					if (!vect.containsAll(vecQualifiers))
					{
						isInValueMap = false;
						getReporter().error("checkValueMap", new StringBuffer().append
						("[checkValueMap]  Check for Values for class ")
							.append(cClass.getName()).append(" failed value map test for property name: ").append(name).append("\n")
							.append(" The value is ").append(cimPropInstance.getValue()).append("\n")
							.append("For Object path ").append(cimInstance.getObjectPath()).toString());
					}
				}
			}		
		} 



		return isInValueMap;
	}

	/**
	 * True when the value (each element of an array value) is listed in the ValueMap or lies in one
	 * of its integer ranges ("a..b", "a..", "..b", or ".." for any unlisted value); null passes.
	 */
	private static boolean isListedInValueMap(Vector valueMap, CIMValue cimValue)
	{
		if (cimValue == null || cimValue.getValue() == null)
			return true;
		// A non-Vector value is wrapped in a one-element Vector so scalars and arrays share the
		// loop; an empty array passes.
		Vector values = cimValue.getValue() instanceof Vector ? (Vector)cimValue.getValue()
			: new Vector(Collections.singletonList(cimValue.getValue()));
		for (int i = 0; i < values.size(); i++)
		{
			String value = String.valueOf(values.elementAt(i));
			// An exact string match is tried first; entries are parsed as ranges only when that
			// fails.
			boolean found = valueMap.contains(value);
			for (int k = 0; !found && k < valueMap.size(); k++)
			{
				String entry = (String)valueMap.elementAt(k);
				// An entry without .. sets low and high to the entry itself, so it matches by
				// numeric equality. Example: value 12 against "10..20" gives low 10 and high 20
				// and passes; against "15.." high is empty, and 12 < 15 fails.
				int dots = entry.indexOf("..");
				String low = dots < 0 ? entry : entry.substring(0, dots);
				String high = dots < 0 ? entry : entry.substring(dots + 2);
				try
				{
					// Long.decode accepts decimal, 0x hex and leading-zero octal, so value "05"
					// matches entry "5". Any NumberFormatException, from the value or from a
					// non-numeric entry, is swallowed and leaves that entry unmatched. A
					// non-numeric value can therefore pass only by exact listing.
					long v = Long.decode(value).longValue();
					found = (low.length() == 0 || v >= Long.decode(low).longValue())
						&& (high.length() == 0 || v <= Long.decode(high).longValue());
				} catch (NumberFormatException ex) { }
			}
			// A single element outside the map fails the whole value.
			if (!found)
				return false;
		}
		return true;
	}


/**=====================================
	additional test:
	make sure the property's value in in the right range defined by max and min values.
*=======================================
*/
	public boolean checkPropValueRange(CIMClass cClass, CIMInstance cimInst) throws CIMException
	{
		// Reports once per instance, naming the class but not the property.
		boolean prop = false;
		
		prop = examPropValueRange(cimInst);
		if(!prop)
		{
			getReporter().error("checkPropValueRange", new StringBuffer().append(
			"[checkPropValueRange] For class ").append(cClass.getName()).append(" failed proper value range test").toString());
		}
		
		return prop;
	}

	private boolean examPropValueRange(CIMInstance ci) 
	{
		Vector v = ci.getProperties();

		// Walks the instance properties in order and returns false at the first value found
		// outside its MinValue or MaxValue bound.
		for (int i = 0; i < v.size(); i++) 
		{
			CIMProperty property = (CIMProperty)v.elementAt(i);
			if ((property.getValue() != null) && (property.getValue().getValue() != null))
			{
				Object propertyValue = property.getValue().getValue();
				CIMDataType propDataType = property.getValue().getType();
		
				CIMQualifier minValueQualifier = property.getQualifier("MinValue");
				CIMQualifier maxValueQualifier = property.getQualifier("MaxValue");
				
				if ((minValueQualifier != null) || (maxValueQualifier != null))
				{
                    if (verbose) {
					logger.trace3( "property datatype is : " + propDataType.toString());
                    }
					// Only Number values get a range comparison. Both the value and the bounds are
					// reduced with longValue, so 7.9 is compared as 7, and a bound given as a
					// float is truncated the same way.
					if (propertyValue instanceof java.lang.Number) 
					{
						long numericValue = ((Number)propertyValue).longValue();
						
						// hasValue skips a qualifier declared without a value. A bound that is not
						// a Number is rethrown as an Error carrying the ClassCastException.
						if ((maxValueQualifier != null) && (maxValueQualifier.hasValue())) {
							long maxValue=0;
							try
							{
								maxValue = ((Number)maxValueQualifier.getValue().getValue()).longValue();
							}
							catch (ClassCastException e)
							{
							    throw new Error("maxval qualifier doesn't have numeric value", 
										    e);
							}
                    if (verbose) {
					logger.trace3( "MaxValue: " + maxValue);
                    }
							// Bounds are inclusive: with MaxValue 100, a value of 100 passes and
							// 101 fails.
							if (numericValue > maxValue)
							{               
                                if (verbose) {
				logger.trace3( "exceeded max value specified.");
                                }
			return false;                    
			    }
			}
                    
			if ((minValueQualifier != null) && (property.getQualifier("MinValue").hasValue()))
			{
				long minValue = 0;
				try
				{                   
					minValue = ((Number)minValueQualifier.getValue().getValue()).longValue();
				}
				catch (ClassCastException e)
				{
					throw new Error("minval qualifier doesn't have numeric value", e);
				}
                    if (verbose) {
			logger.trace3( "MinValue: " + minValue);
                    }
                                    
				if (numericValue < minValue)
				{                   
                    if (verbose) {
				logger.trace3( "under the min value specified");                    
                    }                    
		    return false;                    
			    }
			}
                }
		} else
		{	
			logger.trace3( "prop value is not number");                    
		    return false;
		}
            }
	    }        
     
      return true;
    }
    
    public boolean checkCardinality(CIMClass cClass, CIMInstance ci) throws CIMException {
    
 
    	// Reports once when examCardinality returns false.
    	boolean card = examCardinality(cClass, ci);
    	
    	if (!card) {
		getReporter().error("checkCardinality", new StringBuffer().append("[checkCardinality] For class ").append
		(cClass.getName()).append(" check cardinality test failed ").toString());
	}
    	
	return card;
    
   }
    
   private boolean examCardinality(CIMClass cimClass, CIMInstance ci) throws CIMException {
    
    //get the assoc. class
    CIMObjectPath cop = ci.getObjectPath();
    
    // The result depends only on whether the server calls succeed. A CIMException from
    // enumerateInstanceNames or getInstance is reported and returns false, and one from getClass
    // propagates. The MAX and MIN qualifiers of reference properties are only written to the trace
    // log.
    Enumeration classEn = getCClient().enumerateClasses(cop, true);
	while (classEn.hasMoreElements()) {
			CIMClass cc = (CIMClass)classEn.nextElement();
			if (cc.isAssociation()) 
			{
				logger.trace3( "ASSOC CLASS 1st class: " + cc.getName() );
			}
	   }
  
    
    if (cimClass.isAssociation())
    {
	logger.trace3( "ASSOC CLASS " + cimClass.getName());
    }
    
    Enumeration e = null;
		try {
			e = getCClient().enumerateInstanceNames(cop);
		} catch (CIMException ex) {
	  		 			getReporter().error("examCardinality", new StringBuffer().append("[examCardinality]" +
	  		 			"  failed due to CIM_ERR_FAILED for ")
	  		 			.append(cop.toString()).toString());
	  		 			return false;
	  		 		}
		
	while (e.hasMoreElements()) {
				CIMObjectPath cimOp = (CIMObjectPath)e.nextElement();
				CIMClass cimClass2 = getCClient().getClass(cimOp, false, true, true, null);
				if (cimClass2.isAssociation())
				 logger.trace3( "ASS CLASS2 " + cimClass2.getName());
				CIMInstance cimInstance = null;
				try {
					cimInstance = getCClient().getInstance(cimOp, false, true, true, null);
				} catch (CIMException ex) {
	  		 			getReporter().error("examCardinality", new StringBuffer().append("[examCardinality]" +
	  		 			"  failed due to CIM_ERR_FAILED for ")
	  		 			.append(cop.toString()).toString());
	  		 			return false;
	  		 		}
				Vector v = cimInstance.getProperties();
				for (int i = 0; i < v.size(); i++)
				{
					CIMProperty cimProp=(CIMProperty)v.elementAt(i);
					if ((cimProp != null) && (cimProp.isReference()))
					{
						CIMQualifier cimQFmax = cimProp.getQualifier("MAX");
						CIMQualifier cimQFmin = cimProp.getQualifier("MIN");
						if (cimQFmax != null)
						{
					logger.trace3( "the assoc class: " + cimInstance.getName());
					logger.trace3( "the QF = " + cimQFmax.getValue().getValue());
					}
						if (cimQFmin != null)
						{
					logger.trace3( "the assoc class: " + cimInstance.getName());
					logger.trace3( "the min QF = " + cimQFmin.getValue().getValue());
					}
					}
				}
			}	
		return true;
	}

    public boolean checkCreationClassName(CIMClass cc,
	CIMInstance ci, CIMProperty cp) {
	// Only the CreationClassName property, matched ignoring case, is checked. Its value must equal
	// the class name ignoring case; otherwise ErrorDiagnostic is thrown, unchecked as with
	// checkReqValue.
	if(!cp.getName().equalsIgnoreCase("CreationClassName"))
	    return true;
	String value = cp.getValue().getValue().toString();
	String className = cc.getName();
	if(value.equalsIgnoreCase(className))
	    return true;
	else
	    throw new ErrorDiagnostic("CreationClassName value (" + value + 
		    ") is incorrect for class");
    }

    public boolean checkSystemName(CIMClass cc, CIMInstance ci, 
	CIMProperty cp) throws CIMException {
	// SystemName is checked against the Name of the first object returned by associators through
	// CIM_SystemDevice, compared case-sensitively. A missing association throws ErrorDiagnostic,
	// and any further associated objects are not examined.
	if(cp.getName().equalsIgnoreCase("SystemName")) {
	    String systemName = cp.getValue().getValue().toString();
	    // Verify the SystemName value by finding the scoping system
	    Enumeration sysEnum = cclient.associators(ci.getObjectPath(),
		    "CIM_SystemDevice",  null, null, null, true, true, null);
	    if (!sysEnum.hasMoreElements())
		throw new ErrorDiagnostic(
			"SystemDevice association is missing for SystemName");
	    CIMInstance system = (CIMInstance)sysEnum.nextElement();
	    CIMProperty nameProperty = system.getProperty("Name");
	    CIMValue nameValue = nameProperty.getValue();
	    String name = nameValue.getValue().toString();
	    if(!name.equals(systemName)) {
		throw new ErrorDiagnostic("SystemName value (" + systemName + 
			") is incorrect for scoping system");
	    }
	}
	// Repeats the same lookup with a fresh associators query, this time comparing against the
	// scoping object's CreationClassName.
	if(cp.getName().equalsIgnoreCase("SystemCreationClassName")) {
	    String systemName = cp.getValue().getValue().toString();
	    // Verify the SystemCreationClassName value by finding the 
	    // scoping system
	    Enumeration sysEnum = cclient.associators(ci.getObjectPath(),
		    "CIM_SystemDevice",  null, null, null, true, true, null);
	    if (!sysEnum.hasMoreElements())
		throw new ErrorDiagnostic(
			"SystemDevice association is missing for SystemCreationClassName");
	    CIMInstance system = (CIMInstance)sysEnum.nextElement();
	    CIMProperty nameProperty = system.getProperty("CreationClassName");
	    CIMValue nameValue = nameProperty.getValue();
	    String name = nameValue.getValue().toString();
	    if(!name.equals(systemName)) {
		throw new ErrorDiagnostic("SystemCreationClassName value (" + 
			systemName + ") is incorrect for scoping system");
	    }
	}
	return true;
    }
}
