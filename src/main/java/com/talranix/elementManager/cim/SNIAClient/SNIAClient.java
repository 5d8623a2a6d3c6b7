package com.talranix.elementManager.cim.SNIAClient;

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
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMListener;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * A CIMOMHandle over a CIM-XML connection, taking the user name and password as plain strings.
 * Every call is handed to a javax.wbem CIMClient speaking CIM-XML; its XML tracing is switched
 * by org.snia.wbemcmd.cimom.DebugXMLPropertyOwner.
 */
public class SNIAClient implements CIMOMHandle {

    private CIMClient client;

    public SNIAClient(CIMNameSpace ns, String user, String password) throws CIMException {
        client = new CIMClient(ns, new UserPrincipal(user), new PasswordCredential(password),
                               CIMClient.CIM_XML);
    }

    public void close() throws CIMException {
        client.close();
    }

    public void createNameSpace(CIMNameSpace ns) throws CIMException {
        client.createNameSpace(ns);
    }

    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        client.deleteNameSpace(ns);
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        client.deleteClass(path);
    }

    public void deleteInstance(CIMObjectPath path) throws CIMException {
        client.deleteInstance(path);
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        client.deleteQualifierType(path);
    }

    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        return client.enumNameSpace(path, deep);
    }

    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException {
        return client.enumerateClassNames(path, deep);
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin) throws CIMException {
        return client.enumerateClasses(path, deep, localOnly, includeQualifiers, includeClassOrigin);
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        return client.enumerateInstances(path, deep, localOnly, includeQualifiers,
                                         includeClassOrigin, propertyList);
    }

    public Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException {
        return client.enumerateInstanceNames(path);
    }

    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        return client.enumQualifierTypes(path);
    }

    public CIMValue invokeMethod(CIMObjectPath path, String methodName, CIMArgument[] inArgs,
            CIMArgument[] outArgs) throws CIMException {
        return client.invokeMethod(path, methodName, inArgs, outArgs);
    }

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException {
        return client.getQualifierType(path);
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        client.setQualifierType(path, qt);
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        client.createQualifierType(path, qt);
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException {
        return client.getClass(path, localOnly, includeQualifiers, includeClassOrigin, propertyList);
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        return client.getInstance(path, localOnly, includeQualifiers, includeClassOrigin,
                                  propertyList);
    }

    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        client.setClass(path, cc);
    }

    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        client.createClass(path, cc);
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        client.setInstance(path, ci);
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci, boolean includeQualifiers,
            String[] propertyList) throws CIMException {
        client.setInstance(path, ci, includeQualifiers, propertyList);
    }

    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        return client.createInstance(path, ci);
    }

    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException {
        return client.getProperty(path, propertyName);
    }

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue value)
            throws CIMException {
        client.setProperty(path, propertyName, value);
    }

    public void setProperty(CIMObjectPath path, String propertyName) throws CIMException {
        client.setProperty(path, propertyName);
    }

    public Enumeration execQuery(CIMObjectPath path, String query, String queryLanguage)
            throws CIMException {
        return client.execQuery(path, query, queryLanguage);
    }

    public Enumeration associators(CIMObjectPath objectName) throws CIMException {
        return client.associators(objectName);
    }

    public Enumeration associators(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException {
        return client.associators(objectName, assocClass, resultClass, role, resultRole,
                                  includeQualifiers, includeClassOrigin, propertyList);
    }

    public Enumeration associatorNames(CIMObjectPath objectName) throws CIMException {
        return client.associatorNames(objectName);
    }

    public Enumeration associatorNames(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole) throws CIMException {
        return client.associatorNames(objectName, assocClass, resultClass, role, resultRole);
    }

    public Enumeration references(CIMObjectPath objectName) throws CIMException {
        return client.references(objectName);
    }

    public Enumeration references(CIMObjectPath objectName, String resultClass, String role,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        return client.references(objectName, resultClass, role, includeQualifiers,
                                 includeClassOrigin, propertyList);
    }

    public Enumeration referenceNames(CIMObjectPath objectName) throws CIMException {
        return client.referenceNames(objectName);
    }

    public Enumeration referenceNames(CIMObjectPath objectName, String resultClass, String role)
            throws CIMException {
        return client.referenceNames(objectName, resultClass, role);
    }

    public void addCIMListener(CIMListener l) throws CIMException {
        client.addCIMListener(l);
    }

    public void removeCIMListener(CIMListener l) throws CIMException {
        client.removeCIMListener(l);
    }

    public BatchResult performBatchOperations(BatchHandle bh) throws CIMException {
        return client.performBatchOperations(bh);
    }

    public CIMInstance getIndicationHandler(CIMListener l) throws CIMException {
        return client.getIndicationHandler(l);
    }
}
