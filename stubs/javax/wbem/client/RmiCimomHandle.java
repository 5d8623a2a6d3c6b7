/*
 * Stand-in for the "cim-rmi" side of the WBEM Services client (javax.wbem.client.CIMClient),
 * which no registry serves: the connection CIMClient hands that protocol to. It looks up
 * //host:<port>/CIMOM_1 (port from the namespace, else the system property rmiport, else 5986)
 * and runs each CIMOMHandle call through the remote interface the RMI adapter stand-in binds
 * there. Paths without a namespace get the connection's. Transport failures are thrown as
 * CIMException "RMIERROR" with the cause as parameter.
 */
package javax.wbem.client;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;

import org.wbemservices.wbem.cimom.adapters.client.rmi.CIMOMRMI;

class RmiCimomHandle implements CIMOMHandle {

    private final CIMOMRMI cimom;
    private final String user;
    private final String password;
    private final String nameSpace;

    RmiCimomHandle(CIMNameSpace ns, String user, String password) throws CIMException {
        this.user = user;
        this.password = password;
        this.nameSpace = CIMClient.normal(ns.getNameSpace());
        String port = ns.getPort() != null ? ns.getPort() : System.getProperty("rmiport", "5986");
        String host = ns.getHost();
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        try {
            cimom = (CIMOMRMI) Naming.lookup("//" + host + ":" + port + "/" + CIMOMRMI.NAME);
        } catch (Exception e) {
            throw new CIMException("RMIERROR", e);
        }
    }

    /** The path itself when it names a namespace, else a copy in the connection's namespace. */
    private CIMObjectPath path(CIMObjectPath op) {
        if (op == null) {
            op = new CIMObjectPath();
        }
        if (op.getNameSpace() != null && op.getNameSpace().length() > 0) {
            return op;
        }
        return CIMClient.withNameSpace(op, nameSpace);
    }

    private Object[] call(String method, Object[] args) throws CIMException {
        try {
            return cimom.invoke(user, password, method, args);
        } catch (RemoteException e) {
            throw new CIMException("RMIERROR", e);
        }
    }

    private Object result(String method, Object[] args) throws CIMException {
        return call(method, args)[0];
    }

    private Enumeration objects(String method, Object[] args) throws CIMException {
        Vector v = (Vector) result(method, args);
        return (v == null ? new Vector() : v).elements();
    }

    private static Object[] args(Object a) {
        return new Object[] { a };
    }

    /**
     * An empty body: nothing is released, and the looked-up remote stays in place, so calls after
     * close still go through. In the library, closing a client frees its session's resources.
     */
    public void close() throws CIMException {
    }

    /** Done as CreateInstance of __NAMESPACE in the connection's namespace, as over CIM-XML. */
    public void createNameSpace(CIMNameSpace ns) throws CIMException {
        CIMInstance ci = new CIMInstance("__NAMESPACE");
        ci.setProperty("Name", new CIMValue(CIMClient.normal(ns.getNameSpace())));
        createInstance(new CIMObjectPath("__NAMESPACE", nameSpace), ci);
    }

    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        CIMObjectPath op = new CIMObjectPath("__NAMESPACE", nameSpace);
        op.addKey("Name", new CIMValue(CIMClient.normal(ns.getNameSpace())));
        deleteInstance(op);
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        result("deleteClass", args(path(path)));
    }

    public void deleteInstance(CIMObjectPath path) throws CIMException {
        result("deleteInstance", args(path(path)));
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        result("deleteQualifierType", args(path(path)));
    }

    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        return objects("enumNameSpace", new Object[] { path(path), Boolean.valueOf(deep) });
    }

    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException {
        return objects("enumerateClassNames", new Object[] { path(path), Boolean.valueOf(deep) });
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin) throws CIMException {
        return objects("enumerateClasses", new Object[] { path(path), Boolean.valueOf(deep),
                Boolean.valueOf(localOnly), Boolean.valueOf(includeQualifiers),
                Boolean.valueOf(includeClassOrigin) });
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        return objects("enumerateInstances", new Object[] { path(path), Boolean.valueOf(deep),
                Boolean.valueOf(localOnly), Boolean.valueOf(includeQualifiers),
                Boolean.valueOf(includeClassOrigin), propertyList });
    }

    public Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException {
        return objects("enumerateInstanceNames", args(path(path)));
    }

    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        return objects("enumQualifierTypes", args(path(path)));
    }

    /** Output arguments come back into outArgs, slot by slot. */
    public CIMValue invokeMethod(CIMObjectPath path, String methodName, CIMArgument[] inArgs,
            CIMArgument[] outArgs) throws CIMException {
        Object[] r = call("invokeMethod", new Object[] { path(path), methodName, inArgs, outArgs });
        CIMArgument[] out = (CIMArgument[]) ((Object[]) r[1])[3];
        if (outArgs != null && out != null) {
            System.arraycopy(out, 0, outArgs, 0, Math.min(out.length, outArgs.length));
        }
        return (CIMValue) r[0];
    }

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException {
        return (CIMQualifierType) result("getQualifierType", args(path(path)));
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        result("setQualifierType", new Object[] { path(path), qt });
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        result("createQualifierType", new Object[] { path(path), qt });
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException {
        return (CIMClass) result("getClass", new Object[] { path(path), Boolean.valueOf(localOnly),
                Boolean.valueOf(includeQualifiers), Boolean.valueOf(includeClassOrigin),
                propertyList });
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        return (CIMInstance) result("getInstance", new Object[] { path(path),
                Boolean.valueOf(localOnly), Boolean.valueOf(includeQualifiers),
                Boolean.valueOf(includeClassOrigin), propertyList });
    }

    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        result("setClass", new Object[] { path(path), cc });
    }

    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        result("createClass", new Object[] { path(path), cc });
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        result("setInstance", new Object[] { path(path), ci });
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci, boolean includeQualifiers,
            String[] propertyList) throws CIMException {
        result("setInstance", new Object[] { path(path), ci, Boolean.valueOf(includeQualifiers),
                propertyList });
    }

    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        return (CIMObjectPath) result("createInstance", new Object[] { path(path), ci });
    }

    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException {
        return (CIMValue) result("getProperty", new Object[] { path(path), propertyName });
    }

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue value)
            throws CIMException {
        result("setProperty", new Object[] { path(path), propertyName, value });
    }

    public void setProperty(CIMObjectPath path, String propertyName) throws CIMException {
        result("setProperty", new Object[] { path(path), propertyName });
    }

    public Enumeration execQuery(CIMObjectPath path, String query, String queryLanguage)
            throws CIMException {
        return objects("execQuery", new Object[] { path(path), query, queryLanguage });
    }

    public Enumeration associators(CIMObjectPath objectName) throws CIMException {
        return objects("associators", args(path(objectName)));
    }

    public Enumeration associators(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException {
        return objects("associators", new Object[] { path(objectName), assocClass, resultClass,
                role, resultRole, Boolean.valueOf(includeQualifiers),
                Boolean.valueOf(includeClassOrigin), propertyList });
    }

    public Enumeration associatorNames(CIMObjectPath objectName) throws CIMException {
        return objects("associatorNames", args(path(objectName)));
    }

    public Enumeration associatorNames(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole) throws CIMException {
        return objects("associatorNames", new Object[] { path(objectName), assocClass,
                resultClass, role, resultRole });
    }

    public Enumeration references(CIMObjectPath objectName) throws CIMException {
        return objects("references", args(path(objectName)));
    }

    public Enumeration references(CIMObjectPath objectName, String resultClass, String role,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        return objects("references", new Object[] { path(objectName), resultClass, role,
                Boolean.valueOf(includeQualifiers), Boolean.valueOf(includeClassOrigin),
                propertyList });
    }

    public Enumeration referenceNames(CIMObjectPath objectName) throws CIMException {
        return objects("referenceNames", args(path(objectName)));
    }

    public Enumeration referenceNames(CIMObjectPath objectName, String resultClass, String role)
            throws CIMException {
        return objects("referenceNames", new Object[] { path(objectName), resultClass, role });
    }

    public void addCIMListener(CIMListener l) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Indications over cim-rmi");
    }

    public void removeCIMListener(CIMListener l) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Indications over cim-rmi");
    }

    public BatchResult performBatchOperations(BatchHandle bh) throws CIMException {
        return (BatchResult) result("performBatchOperations", args(bh));
    }

    public CIMInstance getIndicationHandler(CIMListener l) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Indications over cim-rmi");
    }
}
