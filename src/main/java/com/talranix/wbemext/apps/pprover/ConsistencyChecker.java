package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMClient;

/** ConsistencyChecker class
 *
 * This class is dedicated to check consistencies on the different method
 * inside CIM Object manager.
 */
public class ConsistencyChecker extends ProviderChecker {

    /**
     * Static and reassigned by every constructor, so all instances share the logger from the most
     * recent construction.
     */
    private static TalraNixLogger logger;
    private final String DEFAULT_NAMESPACE = "root/cimv2";

    /**
     * Constructor
     * @throws CIMException
     */
    public ConsistencyChecker() throws CIMException {
	logger = TalraNixLogger.getLogger(ConsistencyChecker.class.getName());
    }

    /**
     * Constructor
     *
     * @param cclient CIM client to run the checks with
     * @param verbose if set to true shows debugging output
     * @throws CIMException It throws CIM exception
     */
    public ConsistencyChecker(CIMClient cclient, boolean verbose) throws
	CIMException {
	super(cclient, verbose);
	logger = TalraNixLogger.getLogger(ConsistencyChecker.class.getName());
    }

    public ConsistencyChecker(CIMClient cclient,
	boolean verbose, ValidationReporter otherReporter) throws CIMException {
	super(cclient, verbose, otherReporter);
	logger = TalraNixLogger.getLogger(ConsistencyChecker.class.getName());
    }

    /**
     * Constructor
     *
     * @param cclient CIM client to run the checks with
     * @param classname class name
     * @param verbose if set to true shows debugging output
     * @throws CIMException
     */
    public ConsistencyChecker(CIMClient cclient, String classname,
	boolean verbose) throws CIMException {
	super(cclient, classname, verbose);
	logger = TalraNixLogger.getLogger(ConsistencyChecker.class.getName());
    }

    /**
     * checkGetInstance
     * @param cClass CIMClass
     * @param ci CIMInstance
     * @return true if it passed and false is failed
     * @throws CIMException
     */
    public boolean checkGetInstance(CIMClass cClass, CIMInstance ci) throws
	CIMException {
	boolean isSucceed = true;
	if (ci == null) {
	    getReporter().error("checkGetInstance",
		"[checkGetInstance] " + cClass.getName() +
		" failed Check Get Instance test");
	    isSucceed = false;
	}
	return isSucceed;
    }

    /**
     * checkInstanceObjectPath
     * @param cop CIMObjectpath
     * @return true if it passed and false is failed
     * @throws CIMException
     */
    public boolean checkInstanceObjectPath(CIMObjectPath cop) throws
	CIMException {
	boolean isSame = true;
	// Exceptions from either server call propagate to the caller here, unlike the sibling checks
	// that report CIMException and return false.
	Enumeration e = getCClient().enumerateInstanceNames(cop);
	// Keeps looping after a mismatch so every differing path is reported, not just the first.
	while (e.hasMoreElements()) {
	    CIMObjectPath op = (CIMObjectPath) e.nextElement();
	    CIMInstance ci = getCClient().getInstance(op, false, true, true,
		null);
	    if (!ci.getObjectPath().equals(op)) {
		isSame = false;
		getReporter().error("checkCOPOutPut",
		    "[checkInstanceObjectPath] differnece Objectpath value.");
	    }
	}
	return isSame;
    }

    /**
     * checkKeyValues
     * @param cop CIMObjectPath
     * @return true if it passed and false is failed
     * @throws CIMException
     */
    public boolean checkKeyValues(CIMObjectPath cop) throws CIMException {
	boolean isSame = true;
	CIMInstance ci = null;
	CIMObjectPath op = null;
	Enumeration e = null;
	try {
	    e = getCClient().enumerateInstanceNames(cop);
	} catch (CIMException ex) {
	    getReporter().error("checkKeyValues",
		"[checkKeyValues]  failed due to CIM_ERR_FAILED for " +
		cop.toString());
	    return false;
	}
	// Every key is compared for every instance before returning. A mismatch clears isSame but
	// never stops the loop.
	while (e.hasMoreElements()) {
	    op = (CIMObjectPath) e.nextElement();
	    ci = getCClient().getInstance(op, false, true, true, null);
	    Vector vFromOP = op.getKeys();
	    Vector vInstance = ci.getObjectPath().getKeys();
	    HashMap hCompare = new HashMap();
	    for (int i = 0; i < vFromOP.size(); i++) {
		CIMProperty p = (CIMProperty) vFromOP.elementAt(i);
		String name = p.getName();
		CIMValue value = p.getValue();
		hCompare.put(name, value);
	    }
	    for (int i = 0; i < vInstance.size(); i++) {
		CIMProperty prop = (CIMProperty) vInstance.elementAt(i);
		String name = prop.getName();
		CIMValue valFromInstance = prop.getValue();
		// Lookup is by exact key name. A key present in only one of the two paths, or differing in
		// letter case, is skipped silently.
		CIMValue val = (CIMValue) hCompare.get(name);
		if (val != null && valFromInstance != null) {
		    CIMDataType typeFromInstance = valFromInstance.getType();
		    CIMDataType typeFromObjectPath = val.getType();
		    // Values are compared by their string form, and the type is compared only after the
		    // strings differ. A key with the same text but a different type passes.
		    if (!valFromInstance.toString().equals(val.toString())) {
			isSame = false;
			if (!typeFromInstance.equals(typeFromObjectPath)) {
			    getReporter().error("checkKeyValues",
				"[checkKeyValues] Found unmatched key type for \n" +
				"Key: " + name + "\n" +
				"In Class " + cop.toString() + "\n" +
				"Key type from Instance: " + typeFromInstance +
				"\n" +
				"Key type from Object Path: " + typeFromObjectPath +
				"\n" +
				"For Instance: " + ci.getObjectPath());
			} else {
			    getReporter().error("checkKeyValues",
				"[checkKeyValues] Found unmatched key value for \n" +
				"Key: " + name + "\n" +
				"In Class " + cop.toString() + "\n" +
				"Value from Instance: " + valFromInstance.getValue().
				toString() + "\n" +
				"Value from Object Path: " + val.getValue().toString() +
				"\n" +
				" For Instance: " + ci.getObjectPath());
			}
		    }
		}
	    } //End for
	} //end while
	return isSame;
    }

    /**
     * checkEnumInstancesNameDups method checks the ObjectPath from
     * the enumInstanceName to duplicated based on the String and ignores
     * the CASE.
     * @param cop
     * @return boolean if anything is wrong it returns false
     * @throws CIMException
     */

    public boolean checkEnumInstancesNameDups(CIMObjectPath cop) throws
	CIMException {
	HashMap hsmap = new HashMap();
	Enumeration e = null;
	try {
	    e = getCClient().enumerateInstanceNames(cop);
	} catch (CIMException ex) {
	    getReporter().error("checkEnumInstancesNameDups",
		"[checkEnumInstancesNameDups]  failed due to CIM_ERR_FAILED for " +
		cop.toString());
	    return false;
	}
	// An empty enumeration returns true. The first duplicate ends the scan with false.
	while (e.hasMoreElements()) {
	    CIMObjectPath op = (CIMObjectPath) e.nextElement();
	    // The whole path string is lower-cased, key values included. For example, paths whose key
	    // values differ only as "Disk1" and "disk1" count as duplicates.
	    CIMObjectPath pathHolder = (CIMObjectPath) hsmap.get(op.toString().
		toLowerCase());
	    if (pathHolder != null) {
		getReporter().error("checkEnumInstancesNameDups",
		    "found duplicates when doing enumerateInstanceNames for class " + cop.
		    getObjectName());
		return false;
	    }
	    hsmap.put(op.toString().toLowerCase(), op);
	}
	return true;
    }

    public boolean checkNumbers(CIMObjectPath cop) throws CIMException {
	boolean isSameNum = true;
	int enumInstName = 0;
	int enumInst = 0;
	int enumINameDup = 0;
	int enumInstDup = 0;
	HashMap ineMap = new HashMap();
	HashMap ieMap = new HashMap();
	CIMObjectPath pathHolder = null;
	//enumerateInstanceName
	Enumeration ine = null;
	try {
	    ine = getCClient().enumerateInstanceNames(cop);
	} catch (CIMException ex) {
	    getReporter().error("checkNumbers",
		"[checkNumbers]  failed due to CIM_ERR_FAILED for " +
		cop.toString());
	    return false;
	}
	// Duplicates are matched case-insensitively on the path string. They are counted and traced
	// instead of stopping the check.
	while (ine.hasMoreElements()) {
	    CIMObjectPath op = (CIMObjectPath) ine.nextElement();
	    String name = op.toString();
	    pathHolder = (CIMObjectPath) ineMap.get(name.toLowerCase());
	    if (pathHolder == null) {
		ineMap.put(name.toLowerCase(), op);
		enumInstName++;
	    } else {
		enumINameDup++;
		getReporter().trace("Duplications found in enumeratInstanceNames " +
		    op);
	    }
	}
	//enumeratInstance
	Enumeration e = getCClient().enumerateInstances(cop, true, false, true,
	    false, null);
	pathHolder = null;
	while (e.hasMoreElements()) {
	    CIMInstance ci = (CIMInstance) e.nextElement();
	    CIMObjectPath tmpop = ci.getObjectPath();
	    String opname = tmpop.toString();
	    pathHolder = (CIMObjectPath) ieMap.get(opname.toLowerCase());
	    if (pathHolder == null) {
		ieMap.put(opname.toLowerCase(), tmpop);
		enumInst++;
	    } else {
		enumInstDup++;
		getReporter().trace("Duplications found in enumerateInstances " +
		    tmpop);
	    }
	}
	// Compare the number of object path and instance name
	if (enumInstName != enumInst) {
	    isSameNum = false;
	    getReporter().error("checkNumbers",
		"[checkNumbers] The number of object paths is not the same as number of the instance names of the class " +
		cop.
		getObjectName() + ",  Number of Instance names = " + enumInstName +
		" Number of Instances = " + enumInst);
	}
	if ((enumInstName + enumINameDup) != (enumInst + enumInstDup)) {
	    isSameNum = false;
	    getReporter().error("checkNumbers",
		"[checkNumbers] The total number of instances is not equal to the total number of object paths for class " +
		cop.
		getObjectName());
	}
	return isSameNum;
    }

    /**
     * checkExactOneKeyValues
     * @param cClass CIMClass
     * @param ci CIMInstance
     * @return true if it passed and false is failed
     * @throws CIMException
     */
    public boolean checkExactOneKeyValues(CIMClass cClass, CIMInstance ci) throws
	CIMException {
	Hashtable ht = new Hashtable();
	HashSet hs = new HashSet();
	boolean isDone = true;
	//get the key from the instance and assign to the hashmap and
	// check to see if additional values have been added.
	Vector keys = cClass.getKeys();
	// A class with no keys is only warned about, yet the method still returns false.
	if (keys.size() == 0) {
	    getReporter().warn("checkExactOneKeyValues_w",
		"No key is defined in class " + cClass.getName());
	    return false;
	}
	// Class key names are lower-cased so the lookup below ignores case.
	for (int i = 0; i < keys.size(); i++) {
	    ht.put(((CIMProperty) keys.elementAt(i)).getName().toLowerCase(),
		keys.elementAt(i));
	}
	//get the key value from the object path and compare the key value with
	// the instance.
	Vector okeys = ci.getObjectPath().getKeys();
	if (keys.size() != okeys.size()) {
	    getReporter().error("checkExactOneKeyValue_e01",
		"[checkExactOneKeyValue] keys are not matched between instances and class definition for class " +
		cClass.getName() + " for object path " +
		ci.getObjectPath().toString());
	    isDone = false;
	}
	for (int i = 0; i < okeys.size(); i++) {
	    CIMProperty cp = (CIMProperty) okeys.elementAt(i);
	    String name = cp.getName();
	    CIMProperty tmpcp = (CIMProperty) ht.get(name.toLowerCase());
	    // is the key value not matched
	    if (tmpcp == null) {
		getReporter().error("checkExactOneKeyValue_e02",
		    "[checkExactOneKeyValue] key " + name +
		    " is not found in the instance of " +
		    ci.getObjectPath().toString());
		isDone = false;
	    }
	    // is there any key value not set.
	    if (cp.getValue() == null || cp.getValue().getValue() == null) {
		getReporter().error("checkExactOneKeyValue_e03",
		    "[checkExactOneKeyValue] key " + name + " of instance of " + cop.
		    getObjectName() + " does not have value assigned for Object path " +
		    ci.getObjectPath().toString());
		isDone = false;
	    }
	    //is there any duplicate keys
	    if (!hs.add(name)) {
		getReporter().error("checkExactOneKeyValue_e04",
		    "[checkExactOneKeyValue] More than one key found for " + cop.
		    getObjectName() + " for Object path " +
		    ci.getObjectPath().toString());
		isDone = false;
	    }
	}
	hs.clear();
	return isDone;
    }

    /**
     * To check the output of Object Path is match enumerateInstance against
     * enumInstanceName. In other word all the instances should have
     * object paths listed by enumInstanceName.
     * @param cop CIMObjectPath
     * @return true if it passed and false is failed
     * @throws CIMException
     */
    public boolean checkCOPOutput(CIMObjectPath cop) throws CIMException {
	Enumeration e = null;
	try {
	    e = getCClient().enumerateInstanceNames(cop);
	} catch (CIMException ex) {
	    getReporter().error("checkCOPOutput",
		"[checkCOPOutput]  failed due to CIM_ERR_FAILED for " +
		cop.toString());
	    return false;
	}
	CIMObjectPath tempop = null;
	Vector v = new Vector();
	// Null paths from the names enumeration are dropped before comparing.
	while (e.hasMoreElements()) {
	    CIMObjectPath op = (CIMObjectPath) e.nextElement();
	    if (op != null) {
		v.add(op);
	    }
	}
	Enumeration tmpe = getCClient().enumerateInstances(cop, true, false, true,
	    true, null);
	CIMObjectPath pathHolder = null;
	boolean isPresent = true;
	// Each instance path is searched linearly among all names, with exact equals rather than the
	// case-insensitive match used by the duplicate checks. The cost is instances times names.
	while (tmpe.hasMoreElements()) {
	    CIMInstance ci = (CIMInstance) tmpe.nextElement();
	    tempop = ci.getObjectPath();
	    isPresent = false;
	    // An instance with a null object path is reported as missing.
	    if (tempop != null) {
		for (int i = 0; i < v.size(); i++) {
		    pathHolder = (CIMObjectPath) v.elementAt(i);
		    if (pathHolder.equals(tempop)) {
			isPresent = true;
		    }
		}
	    }
	    // Stops at the first instance whose path is not listed. With no instances returned at all,
	    // the result is true.
	    if (isPresent == false) {
		getReporter().error("checkCOPOutput",
		    "[checkCOPOutput] For class " + cop.getObjectName() +
		    " checkCOPOutput failed enumerateInstanceNames test between enumerateInstances and enumerateInstanceNames " +
		    " for objectpath " + ci.getObjectPath().toString());
		return isPresent;
	    }
	}
	return isPresent;
    }

    /**
     * checkInstance This method checks how the property values in enumerateInstance
     * are matched to getInstance.
     * @param cClass CIMClass
     * @param ci CIMInstance
     * @return true if it passed and false is failed
     * @throws CIMException
     */
    public boolean checkInstance(CIMClass cClass, CIMInstance ci) throws
	CIMException {
	boolean isEqual = true;
	// Re-reads the enumerated instance by its own path. Any difference found by
	// PProverUtil.compareCIMInstances fails the check.
	CIMInstance tempci = getCClient().getInstance(ci.getObjectPath(), false, true,
	    true, null);
	if (!PProverUtil.compareCIMInstances(ci, tempci)) {
	    getReporter().error("checkInstance",
		"[checkInstance]  For the class " + cClass.getName() +
		" checkInstance failed for object path : " + ci.getObjectPath());
	    isEqual = false;
	}
	return isEqual;
    }

    public boolean checkAssociatorsFilter(CIMClass cClass,
	CIMInstance ci) throws CIMException {
	// skip for associator
	if (isClassAssociator(cClass)) {
	    return true;
	}
	// the name of test is to match the method we are going to test
	boolean isWorking = isFilterWorking(ci, "checkAssociators");
	if (isWorking == false) {
	    getReporter().error("checkAssociatorsFilter",
		"[checkAssociatorsFilter] Associators method is not working on for filter checkAssociators for ObjectPath: " +
		ci.getObjectPath());
	}
	return isWorking;
    }

    public boolean checkAssociatorNamesFilter(CIMClass cClass,
	CIMInstance ci) throws CIMException {
	// skip for associator
	if (isClassAssociator(cClass)) {
	    return true;
	}
	// the name of test is to match the method we are going to test
	boolean isWorking = isFilterWorking(ci, "checkAssociatorNames");
	if (isWorking == false) {
	    getReporter().error("checkAssociatorNamesFilter",
		"[checkAssociatorNamesFilter] AssociatorNames method is not working on for filter checkAssociatorNames for ObjectPath: " +
		ci.getObjectPath());
	}
	return isWorking;
    }

    public boolean checkReferenceNamesFilter(CIMClass cClass, CIMInstance ci) throws
	CIMException {
	// skip for associator
	if (isClassAssociator(cClass)) {
	    return true;
	}
	// the name of test is to match the method we are going to test
	boolean isWorking = isFilterWorking(ci, "checkReferenceNames");
	if (isWorking == false) {
	    getReporter().error("checkReferenceNamesFilter",
		"[checkReferenceNamesFilter] ReferenceNames result filter is not working for filter checkReferenceNames for ObjectPath: " +
		ci.getObjectPath());
	}
	return isWorking;
    }

    /**
     * This method mainly implemented to check the filter parameter
     * for the specified method.
     * @param ci CIMInstance
     * @param checkName Name of the check - example checkReferenceNames""
     * @return true if it passed and false is failed
     * @throws CIMException
     */
    private boolean isFilterWorking(CIMInstance ci,
	String checkName) throws CIMException {
	boolean isWorking = true;
	CIMObjectPath targetOp = ci.getObjectPath();
	Enumeration assocEn = getCClient().referenceNames(targetOp, null, null);
	while (assocEn.hasMoreElements()) {
	    CIMObjectPath assocOp = (CIMObjectPath) assocEn.nextElement();
	    Vector holder = getReferenceHolder(assocOp);
	    if (holder.size() == 2) {
		CIMObjectPath resultOp = getOtherRefOP(holder, targetOp);
		//execute AssociatorNames
		if (checkName.equalsIgnoreCase("checkAssociators")) {
		    Enumeration resultEn = getCClient().associatorNames(targetOp,
			assocOp.getObjectName(), resultOp.getObjectName(), null, null);
		    // An empty filtered result is accepted. Only an unexpected path fails the check, and
		    // scanning continues after a failure.
		    if (resultEn.hasMoreElements()) {
			while (resultEn.hasMoreElements()) {
			    CIMObjectPath cimOp = (CIMObjectPath) resultEn.nextElement();
			    if (!cimOp.equals(resultOp)) {
				if (verbose) {
				    getReporter().trace("Associators method on filter is NOT working on: TARGET[" +
					targetOp.getObjectName() + "]" + " and RESULT[" +
					resultOp.getObjectName() + "]");
				}
				isWorking = false;
			    }
			}
		    } else {
			// the filter didn't work but if it returns no
			// objects with one object path, it is actually okay.
			if (verbose) {
			}
		    }
		}
		//execute assoicatorNames
		else if (checkName.equalsIgnoreCase("checkAssociatorNames")) {
		    Enumeration resultEn = getCClient().associatorNames(targetOp,
			assocOp.getObjectName(), resultOp.getObjectName(), null, null);
		    if (resultEn.hasMoreElements()) {
			while (resultEn.hasMoreElements()) {
			    CIMObjectPath cimOp = (CIMObjectPath) resultEn.nextElement();
			    if (!cimOp.equals(resultOp)) {
				if (verbose) {
				    getReporter().trace("AssociatorNames method on filter is NOT working on: TARGET[" +
					targetOp.getObjectName() + "]" + " and RESULT[" +
					resultOp.getObjectName() + "]");
				}
				isWorking = false;
			    }
			}
		    } else {
			// the filter didn't work but if it returns no
			// objects with one object path, it is actually okay.
			if (verbose) {
			}
		    }
		}
		//execute referenceNames
		else if (checkName.equalsIgnoreCase("checkReferenceNames")) {
		    Enumeration assoc2En = getCClient().referenceNames(targetOp,
			assocOp.getObjectName(), null);
		    if (assoc2En.hasMoreElements()) {
			while (assoc2En.hasMoreElements()) {
			    CIMObjectPath cimOp = (CIMObjectPath) assoc2En.nextElement();
			    // Each reference returned under this filter must equal the association path
			    // currently being examined.
			    if (!cimOp.equals(assocOp)) {
				if (verbose) {
				    getReporter().trace("ReferenceNames method on filter is NOT working on: TARGET[" +
					targetOp.getObjectName() + "]" + " and RESULT[" +
					resultOp.getObjectName() + "]");
				}
				isWorking = false;
			    }
			}
		    } else {
			// the filter didn't work but if it returns no
			// objects with one object path, it is actually okay.
			if (verbose) {
			}
		    }
		} else {
		    if (verbose) {
			getReporter().trace("test case is not supported " + checkName);
		    }
		}
	    }
	}
	return isWorking;
    }

    /**
     * Get all the reference holders
     * @param cimInst CIMInstance
     * @return v Vector
     * @throws CIMException
     */

    private Vector getReferenceHolder(CIMInstance cimInst)
	throws CIMException {
	Vector v = new Vector();
	Vector properties = cimInst.getProperties();
	for (int i = 0; i < properties.size(); i++) {
	    CIMProperty cimProp = (CIMProperty) properties.elementAt(i);
	    if (cimProp.isReference() && (cimProp.getValue() != null) &&
		(cimProp.getValue().getValue() != null)) {
		v.add(cimProp.getValue().getValue());
	    }
	}
	return v;
    }

    /**
     * Same as above, but reads only the key properties of the path. isFilterWorking relies on this
     * to find both ends of an association.
     */
    private Vector getReferenceHolder(CIMObjectPath cop) throws CIMException {
	Vector v = new Vector();
	Vector keys = cop.getKeys();
	for (int i = 0; i < keys.size(); i++) {
	    CIMProperty cimProp = (CIMProperty) keys.elementAt(i);
	    if (cimProp.isReference() && (cimProp.getValue() != null) &&
		(cimProp.getValue().getValue() != null)) {
		v.add(cimProp.getValue().getValue());
	    }
	}
	return v;
    }

    private Vector getReferenceHolder(CIMClass cclass)
	throws CIMException {
	Vector v = new Vector();
	Vector keys = cclass.getKeys();
	for (int i = 0; i < keys.size(); i++) {
	    CIMProperty cimProp = (CIMProperty) keys.elementAt(i);
	    if (cimProp.isReference() && (cimProp.getValue() != null) &&
		(cimProp.getValue().getValue() != null)) {
		v.add(cimProp.getValue().getValue());
	    }
	}
	return v;
    }

    /**
     * Fetches the class from the server, then collects reference values from its key properties.
     */
    private Vector getReferenceHolder(String className)
	throws CIMException {

	CIMClass cc = getCClient().getClass(new CIMObjectPath(className),
	    false,
	    true,
	    true,
	    null);
	return getReferenceHolder(cc);
    }

    /**
     * return the object path that is the refrence that is the result object
     * @param v vector with object paths
     * @param cop CIMObjectPath
     * @return CIMObjectPath
     */
    private CIMObjectPath getOtherRefOP(Vector v, CIMObjectPath cop) throws
	CIMException {
	CIMObjectPath op = null;
	for (int i = 0; i < v.size(); i++) {
	    if (!cop.equals((CIMObjectPath) v.elementAt(i))) {
		op = (CIMObjectPath) v.elementAt(i);
	    }
	}
	return op;
    }

    protected void finalize() throws Throwable {
	super.finalize();
    }


}
