/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.client;

import java.util.Enumeration;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;

/** The operations of a connection to a CIM object manager (the set the tree's implementers have). */
public interface CIMOMHandle {

    void close() throws CIMException;

    void createNameSpace(CIMNameSpace ns) throws CIMException;

    void deleteNameSpace(CIMNameSpace ns) throws CIMException;

    void deleteClass(CIMObjectPath path) throws CIMException;

    void deleteInstance(CIMObjectPath path) throws CIMException;

    void deleteQualifierType(CIMObjectPath path) throws CIMException;

    Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException;

    Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException;

    Enumeration enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin) throws CIMException;

    Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException;

    Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException;

    Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException;

    CIMValue invokeMethod(CIMObjectPath path, String methodName, CIMArgument[] inArgs,
            CIMArgument[] outArgs) throws CIMException;

    CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException;

    void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException;

    void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException;

    CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException;

    CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException;

    void setClass(CIMObjectPath path, CIMClass cc) throws CIMException;

    void createClass(CIMObjectPath path, CIMClass cc) throws CIMException;

    void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException;

    void setInstance(CIMObjectPath path, CIMInstance ci, boolean includeQualifiers,
            String[] propertyList) throws CIMException;

    CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException;

    CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException;

    void setProperty(CIMObjectPath path, String propertyName, CIMValue value) throws CIMException;

    void setProperty(CIMObjectPath path, String propertyName) throws CIMException;

    Enumeration execQuery(CIMObjectPath path, String query, String queryLanguage)
            throws CIMException;

    Enumeration associators(CIMObjectPath objectName) throws CIMException;

    Enumeration associators(CIMObjectPath objectName, String assocClass, String resultClass,
            String role, String resultRole, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException;

    Enumeration associatorNames(CIMObjectPath objectName) throws CIMException;

    Enumeration associatorNames(CIMObjectPath objectName, String assocClass, String resultClass,
            String role, String resultRole) throws CIMException;

    Enumeration references(CIMObjectPath objectName) throws CIMException;

    Enumeration references(CIMObjectPath objectName, String resultClass, String role,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException;

    Enumeration referenceNames(CIMObjectPath objectName) throws CIMException;

    Enumeration referenceNames(CIMObjectPath objectName, String resultClass, String role)
            throws CIMException;

    void addCIMListener(CIMListener l) throws CIMException;

    void removeCIMListener(CIMListener l) throws CIMException;

    BatchResult performBatchOperations(BatchHandle bh) throws CIMException;

    CIMInstance getIndicationHandler(CIMListener l) throws CIMException;
}
