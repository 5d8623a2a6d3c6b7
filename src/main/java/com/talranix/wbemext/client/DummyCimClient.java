/*
 * Acts as a CIMOMHandle that holds no state and contacts nothing, so every call returns at once
 * with a fixed outcome. Enumeration, association and reference methods return an empty
 * enumeration. invokeMethod and getQualifierType return null, and close and the two listener
 * methods do nothing. Every remaining method, including execQuery, throws a CIMException with
 * CIM_ERR_FAILED and the shared disabled message. Because nothing changes between calls, call
 * order never affects the outcome.
 */
package com.talranix.wbemext.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.BatchHandle;
import javax.wbem.client.BatchResult;
import javax.wbem.client.CIMListener;
import javax.wbem.client.CIMOMHandle;

/**
 * A client that does nothing, but is used when the cimom is disabled.
 * Enumerations come back empty; most other operations fail.
 */
public class DummyCimClient implements CIMOMHandle {

	/**
	 * Shared by all instances and never added to, so each Collections.enumeration over it has no
	 * elements. A fresh enumeration is made on every call, so callers never share iteration state.
	 */
	private static ArrayList emptyList = new ArrayList();
	
    /**
     * Every refusal below uses this text with CIM_ERR_FAILED, so all failures from this class look
     * the same to a caller.
     */
    private static final String CIMOM_DISABLED_MESSAGE = "CIMOM Is disabled"; 
    
    /**
     * Namespace creation fails outright rather than appearing to succeed, since nothing here can
     * hold a namespace.
     */
    public void createNameSpace(CIMNameSpace ns)  throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * Closing is a no-op, so shutdown code can close this handle like any other without getting an
     * exception.
     */
    public void close() throws CIMException {
    }
    
    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    
    /**
     * Arguments are never read, so a null or malformed path gets the same disabled-message
     * exception as a valid one.
     */
    public void deleteInstance(CIMObjectPath path) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * Namespace listing yields no elements instead of failing, so a caller's loop over
     * hasMoreElements simply exits.
     */
    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        return Collections.enumeration(emptyList);
    }

    /**
     * Empty for any path and for both values of deep.
     */
    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException {
        return Collections.enumeration(emptyList);
    }

    /**
     * None of the four flags changes the result; the enumeration is always empty.
     */
    public Enumeration enumerateClasses(CIMObjectPath name,
                                        boolean deep,
                                        boolean localOnly,
                                        boolean includeQualifiers,
                                        boolean includeClassOrigin) throws CIMException {
        return Collections.enumeration(emptyList);
    }
    
    /**
     * Empty regardless of propertyList, which may be null because it is never read.
     */
    public Enumeration enumerateInstances(CIMObjectPath name,
                                          boolean deep,
                                          boolean localOnly,
                                          boolean includeQualifiers,
                                          boolean includeClassOrigin,
                                          String[] propertyList) throws CIMException {
        return Collections.enumeration(emptyList);
    }

    public Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException {
        return Collections.enumeration(emptyList);
    }

    /**
     * Gives an empty qualifier-type list, whereas getQualifierType returns null for a single
     * lookup.
     */
    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        return Collections.enumeration(emptyList);
    }

    /**
     * Returns null without an exception and leaves outArgs untouched, so a caller must check for a
     * null result before using it.
     */
    public CIMValue invokeMethod(CIMObjectPath name,
                                 String methodName,
                                 CIMArgument[] inArgs,
                                 CIMArgument[] outArgs) throws CIMException {
        return null;
    }
    
    /**
     * Also returns null instead of throwing, unlike getClass and getInstance.
     */
    public CIMQualifierType getQualifierType(CIMObjectPath name) throws CIMException {
        return null;
    }
    
    /**
     * Writing a qualifier type fails even though reading one returns null.
     */
    public void setQualifierType(CIMObjectPath name, CIMQualifierType qt) throws CIMException {
           throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    
    /**
     * Creating a qualifier type is refused like every other write in this class.
     */
    public void createQualifierType(CIMObjectPath name, CIMQualifierType qt) throws CIMException {
           throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * Class lookup throws rather than returning null, so a disabled object manager shows up as a
     * failure here, not as a missing class.
     */
    public CIMClass getClass(CIMObjectPath name,
                             boolean localOnly,
                             boolean includeQualifiers,
                             boolean includeClassOrigin,
                             String[] propertyList) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }
    
    public CIMInstance getInstance(CIMObjectPath name,
                                   boolean localOnly,
                                   boolean includeQualifiers,
                                   boolean includeClassOrigin,
                                   String[] propertyList) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }
    
    public void setClass(CIMObjectPath name, CIMClass cc) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * Together with setClass above, this means no class can ever exist here.
     */
    public void createClass(CIMObjectPath name, CIMClass cc) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    public void setInstance(CIMObjectPath name, CIMInstance ci) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }
    
    /**
     * Like the two-argument form, this throws; includeQualifiers and propertyList are ignored.
     */
    public void setInstance(CIMObjectPath name,
                            CIMInstance ci,
                            boolean includeQualifiers,
                            String[] propertyList) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * Never returns a path; callers get the exception instead.
     */
    public CIMObjectPath createInstance(CIMObjectPath name, CIMInstance ci) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }
    
    /**
     * Property reads fail rather than returning null, unlike invokeMethod.
     */
    public CIMValue getProperty(CIMObjectPath name,
                                String propertyName) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }
    
    public void setProperty(CIMObjectPath name,
                            String propertyName,
                            CIMValue cv) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * The two-argument setProperty, which takes no value, is refused the same way as the
     * three-argument one.
     */
    public void setProperty(CIMObjectPath name,
                            String propertyName) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * Queries throw, unlike the enumeration, association and reference methods, so a caller cannot
     * treat a query as an empty result.
     */
    public Enumeration execQuery(CIMObjectPath name,
                                 String query,
                                 String queryLanguage) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * Association and reference traversals all return empty enumerations, so a graph walk stops at
     * its starting object.
     */
    public Enumeration associators(CIMObjectPath objectName)
            throws CIMException {
        return Collections.enumeration(emptyList);
    }

    /**
     * Filters such as assocClass, role and resultRole are ignored, and the result is empty for any
     * combination, including nulls.
     */
    public Enumeration associators(CIMObjectPath objectName,
                                   String assocClass,
                                   String resultClass,
                                   String role,
                                   String resultRole,
                                   boolean includeQualifiers,
                                   boolean includeClassOrigin,
                                   String[] propertyList)
            throws CIMException {
        return Collections.enumeration(emptyList);
    }

    public Enumeration associatorNames(CIMObjectPath objectName)
            throws CIMException {
        return Collections.enumeration(emptyList);
    }

    /**
     * Empty whether or not filters are given, matching the one-argument form.
     */
    public Enumeration associatorNames(CIMObjectPath objectName,
                                       String assocClass,
                                       String resultClass,
                                       String role,
                                       String resultRole)
            throws CIMException {
        return Collections.enumeration(emptyList);
    }

    public Enumeration references(CIMObjectPath objectName)
            throws CIMException {
        return Collections.enumeration(emptyList);
    }

    public Enumeration references(CIMObjectPath objectName,
                                  String resultClass,
                                  String role,
                                  boolean includeQualifiers,
                                  boolean includeClassOrigin,
                                  String[] propertyList)
            throws CIMException {
        return Collections.enumeration(emptyList);
    }

    /**
     * Reference names are empty too, so no association path is ever produced.
     */
    public Enumeration referenceNames(CIMObjectPath objectName)
            throws CIMException {
        return Collections.enumeration(emptyList);
    }

    public Enumeration referenceNames(CIMObjectPath objectName,
                                      String resultClass,
                                      String role)
            throws CIMException {
        return Collections.enumeration(emptyList);
    }
    
    /**
     * Listeners are accepted and dropped; none is stored, so no indication ever reaches them.
     */
    public void addCIMListener(CIMListener l)  throws CIMException {
    }

    public void removeCIMListener(CIMListener cl) throws CIMException {
    }

    /**
     * Encryption is refused, and the input is neither examined nor returned.
     */
    public String encryptData(String clearData) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * The batch fails as a whole, and none of the handle's operations is run.
     */
    public BatchResult performBatchOperations(BatchHandle bc) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }

    /**
     * No indication handler exists, so this throws even though addCIMListener succeeds.
     */
    public CIMInstance getIndicationHandler(CIMListener cl)  throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_FAILED, CIMOM_DISABLED_MESSAGE );
    }        
}
