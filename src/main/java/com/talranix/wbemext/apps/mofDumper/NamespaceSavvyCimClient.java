/*
 * Sends CIM operations through a separate CIMOMHandle for each namespace on one host, so one
 * object can serve paths from any namespace. Each path-based call reads the namespace from the
 * caller's object path and fetches the cached handle for it, or creates one the first time that
 * namespace is seen. It then rebuilds the path from only the object name and keys and forwards the
 * call unchanged. All handles share one host, user, password and protocol, and live in a cache
 * guarded by synchronized lookup and close. After close empties the cache, any later call opens
 * fresh handles.
 */
package com.talranix.wbemext.apps.mofDumper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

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
 * Holds no connection of its own; its only state is the per-namespace cache, so two instances
 * never share handles even for the same host.
 */
public class NamespaceSavvyCimClient
    implements
        CIMOMHandle
{
    /**
     * Cache of handles keyed by a canonical namespace string, where every handle it creates uses
     * the same host, credential pair and protocol.
     */
    static class ClientSet
    {
        /**
         * Maps a canonical namespace such as "/root/cimv2" to its handle; it is a raw,
         * unsynchronized HashMap, so reads and writes go through the synchronized get and close.
         */
        HashMap          clients  = new HashMap();
        String           host;
        UserPrincipal    user;
        PasswordCredential password;
        String           protocol;

        public ClientSet(
                         String host,
                         UserPrincipal user,
                         PasswordCredential password,
                         String protocol)
        {
            this.host = host;
            this.user = user;
            this.password = password;
            this.protocol = protocol;
        }

        /**
         * Root handle used for namespace creation; canonicalize turns "/" into the key "/", so
         * repeated calls reuse one handle.
         */
        CIMOMHandle getRoot()
            throws
                CIMException
        {
            return get("/");
        }
        
        /**
         * Synchronized so that two threads asking for the same new namespace cannot both build a
         * client and overwrite each other's map entry.
         */
        synchronized CIMOMHandle get(String ns)
            throws
                CIMException
        {
            String key = canonicalize(ns);
            CIMOMHandle ch = (CIMOMHandle) clients.get(key);

            // Handles are made lazily on first use; if the CIMClient constructor throws
            // CIMException, nothing is stored and the next call for that namespace tries again.
            if(ch == null)
            {
                // The handle is built from ns as first passed, not from the key, so
                // "\\root\\cimv2" and "/root/cimv2" share whichever spelling arrived first.
                ch =
                    new CIMClient(
                        new CIMNameSpace(host, ns),
                        user,
                        password,
                        protocol);
                clients.put(key, ch);
            }

            return ch;
        }

        // Collapses slashes and backslashes so equivalent namespaces share one client
        private String canonicalize(String ns)
        {
            // Example: "\\root//cimv2/" becomes "/root/cimv2/" after collapsing, then
            // "/root/cimv2" and "root/cimv2" after trimming, and "/root/cimv2" with the prefix;
            // both "/" and "" map to "/". A null ns throws NullPointerException here, before any
            // client is made.
            return "/"
                + ns
                    .replaceAll("[/\\\\]+", "/")
                    .replaceAll("/$", "")
                    .replaceAll("^/", "");
        }

        /**
         * Synchronized with get so a handle cannot be added while the set is being closed.
         */
        synchronized void close()
            throws
                CIMException
        {
            // Closes handles in map order; if one close throws, the loop stops, the handles after
            // it stay open and the map is not reset.
            for(Iterator it = clients.values().iterator(); it.hasNext();)
            {
                CIMOMHandle client = (CIMOMHandle) it.next();
                client.close();
            }

            // A new map rather than clear(), so an iterator taken earlier keeps walking the old
            // handles; later get calls build new clients.
            clients = new HashMap();
        }
        
        /**
         * Returns a live view of the current map's handles; it is not synchronized, and a get that
         * adds a handle during iteration can make it fail.
         */
        Iterator iterator()
        {
            return clients.values().iterator();
        }

    }

    /**
     * The single cache every forwarding method reads; it is set once in a constructor and never
     * replaced.
     */
    ClientSet clients;

    CIMOMHandle replaceMe;

    /**
     * Stores the connection details only; no handle is created until the first call that needs a
     * namespace.
     */
    public NamespaceSavvyCimClient(
                                   String host,
                                   UserPrincipal user,
                                   PasswordCredential password,
                                   String protocol)
    {
        clients = new ClientSet(host, user, password,  protocol);
    }

    /**
     * Convenience form that wraps the plain strings in UserPrincipal and PasswordCredential before
     * storing them.
     */
    public NamespaceSavvyCimClient(
                                   String host,
                                   String user,
                                   String password,
                                   String protocol)
    {
        clients =
            new ClientSet(
                host,
                new UserPrincipal(user),
                new PasswordCredential(password),
                protocol);
    }

    public void createNameSpace(CIMNameSpace ns)
        throws
            CIMException
    {
        // Creation always goes through the root handle, whatever namespace ns names, because the
        // new namespace has no handle yet.
        CIMOMHandle root = clients.getRoot();
        root.createNameSpace(ns);
    }

    public void close()
        throws
            CIMException
    {
        clients.close();
    }

    public void deleteNameSpace(CIMNameSpace ns)
        throws
            CIMException
    {
        throw new Error("Deprecated method not implemented");
    }

    public void deleteClass(CIMObjectPath path)
        throws
            CIMException
    {
        // The caller's path picks the connection; a path with no namespace leads to canonicalize
        // and may fail there.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        // The new path carries only object name and keys, leaving out the caller's namespace, so
        // the chosen handle applies its own.
        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.deleteClass(raw);
    }

    public void deleteInstance(CIMObjectPath path)
        throws
            CIMException
    {
        // Same routing as deleteClass: namespace picks the handle, then the stripped path is sent.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.deleteInstance(raw);
    }

    public void deleteQualifierType(CIMObjectPath path)
        throws
            CIMException
    {
        // Qualifier types are deleted from the namespace named in the path, through that
        // namespace's cached handle.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.deleteQualifierType(raw);
    }

    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep)
        throws
            CIMException
    {
        throw new Error("Deprecated method not implemented");
    }

    /**
     * The deep flag is passed through untouched; only the path is rewritten before the call.
     */
    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep)
        throws
            CIMException
    {
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        // The Enumeration comes straight from the per-namespace handle, so its contents are
        // whatever that server returns.
        return client.enumerateClassNames(raw, deep);
    }

    public Enumeration enumerateClasses(
                                         CIMObjectPath path,
                                         boolean deep,
                                         boolean localOnly,
                                         boolean includeQualifiers,
                                         boolean includeClassOrigin)
        throws
            CIMException
    {
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        // All four flags go through in the same order the caller gave them.
        return client.enumerateClasses(
            raw,
            deep,
            localOnly,
            includeQualifiers,
            includeClassOrigin);
    }

    public Enumeration enumerateInstances(
                                           CIMObjectPath path,
                                           boolean deep,
                                           boolean localOnly,
                                           boolean includeQualifiers,
                                           boolean includeClassOrigin,
                                           String[] propertyList)
        throws
            CIMException
    {
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        // propertyList is handed on as the same array reference; a null list is forwarded as null.
        return client.enumerateInstances(
            raw,
            deep,
            localOnly,
            includeQualifiers,
            includeClassOrigin,
            propertyList);
    }

    /**
     * Instance names come from the handle of the path's namespace, one lookup per call.
     */
    public Enumeration enumerateInstanceNames(CIMObjectPath path)
        throws
            CIMException
    {
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.enumerateInstanceNames(raw);
    }

    public Enumeration enumQualifierTypes(CIMObjectPath path)
        throws
            CIMException
    {
        // Lists qualifier types of the namespace named in the path.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.enumQualifierTypes(raw);
    }

    public CIMValue invokeMethod(
                                  CIMObjectPath path,
                                  String methodName,
                                  CIMArgument[] inArgs,
                                  CIMArgument[] outArgs)
        throws
            CIMException
    {
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        // The caller's outArgs array is passed straight on, so whatever the inner handle writes
        // into it reaches the caller.
        return client.invokeMethod(raw, methodName, inArgs, outArgs);
    }

    public CIMQualifierType getQualifierType(CIMObjectPath path)
        throws
            CIMException
    {
        // Qualifier type lookup follows the same lookup-then-strip order as every forwarding
        // method.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.getQualifierType(raw);
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt)
        throws
            CIMException
    {
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        // Returns nothing; any CIMException from the inner handle reaches the caller unchanged.
        client.setQualifierType(raw, qt);
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt)
        throws
            CIMException
    {
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        // The new qualifier type is created in the namespace taken from path, not in the root.
        client.createQualifierType(raw, qt);
    }

    public CIMClass getClass(
                              CIMObjectPath path,
                              boolean localOnly,
                              boolean includeQualifiers,
                              boolean includeClassOrigin,
                              String[] propertyList)
        throws
            CIMException
    {
        // Class fetches reuse the cached handle, so many getClass calls in one namespace open only
        // one connection.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.getClass(
            raw,
            localOnly,
            includeQualifiers,
            includeClassOrigin,
            propertyList);
    }

    public CIMInstance getInstance(
                                    CIMObjectPath path,
                                    boolean localOnly,
                                    boolean includeQualifiers,
                                    boolean includeClassOrigin,
                                    String[] propertyList)
        throws
            CIMException
    {
        // Instance fetch with the caller's flags and property list passed through as given.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.getInstance(
            raw,
            localOnly,
            includeQualifiers,
            includeClassOrigin,
            propertyList);
    }

    public void setClass(CIMObjectPath path, CIMClass cc)
        throws
            CIMException
    {
        // Modifies the class through the handle for the path's namespace.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.setClass(raw, cc);
    }

    public void createClass(CIMObjectPath path, CIMClass cc)
        throws
            CIMException
    {
        // The class is created in the namespace named in the path; that namespace must already
        // exist on the server for the call to succeed.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.createClass(raw, cc);
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci)
        throws
            CIMException
    {
        // Shorter setInstance overload, forwarded to the matching two-argument call on the inner
        // handle.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.setInstance(raw, ci);
    }

    public void setInstance(
                             CIMObjectPath path,
                             CIMInstance ci,
                             boolean includeQualifiers,
                             String[] propertyList)
        throws
            CIMException
    {
        // The longer overload keeps includeQualifiers and propertyList and forwards them to the
        // four-argument inner call.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.setInstance(raw, ci, includeQualifiers, propertyList);
    }

    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci)
        throws
            CIMException
    {
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        // The returned path is the one the inner handle gives back, with no namespace added here.
        return client.createInstance(raw, ci);
    }

    public CIMValue getProperty(CIMObjectPath path, String propertyName)
        throws
            CIMException
    {
        // Reads one property through the handle chosen by the path's namespace.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.getProperty(raw, propertyName);
    }

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue newValue)
        throws
            CIMException
    {
        // Sets a property to newValue; the value object is passed on as given.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.setProperty(raw, propertyName, newValue);
    }

    public void setProperty(CIMObjectPath path, String propertyName)
        throws
            CIMException
    {
        // The two-argument setProperty is forwarded to the inner handle's two-argument form, not
        // to the three-argument one.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        client.setProperty(raw, propertyName);
    }

    public Enumeration execQuery(
                                  CIMObjectPath path,
                                  String query,
                                  String queryLanguage)
        throws
            CIMException
    {
        // The path only chooses the namespace; query text and language are sent unchanged.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.execQuery(raw, query, queryLanguage);
    }

    public Enumeration associators(CIMObjectPath path)
        throws
            CIMException
    {
        // Single-argument form; the inner handle applies its own defaults for the filters.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.associators(raw);
    }

    public Enumeration associators(
                                    CIMObjectPath path,
                                    String assocClass,
                                    String resultClass,
                                    String role,
                                    String resultRole,
                                    boolean includeQualifiers,
                                    boolean includeClassOrigin,
                                    String[] propertyList)
        throws
            CIMException
    {
        // Filter strings and flags go through in the caller's order; only the path is rebuilt.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.associators(
            raw,
            assocClass,
            resultClass,
            role,
            resultRole,
            includeQualifiers,
            includeClassOrigin,
            propertyList);
    }

    public Enumeration associatorNames(CIMObjectPath path)
        throws
            CIMException
    {
        // Names-only form with no filters, routed like associators.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.associatorNames(raw);
    }

    public Enumeration associatorNames(
                                        CIMObjectPath path,
                                        String assocClass,
                                        String resultClass,
                                        String role,
                                        String resultRole)
        throws
            CIMException
    {
        // Filtered names form; assocClass, resultClass, role and resultRole are passed as given,
        // including nulls.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.associatorNames(
            raw,
            assocClass,
            resultClass,
            role,
            resultRole);
    }

    public Enumeration references(CIMObjectPath path)
        throws
            CIMException
    {
        // Unfiltered references through the namespace's handle.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.references(raw);
    }

    public Enumeration references(
                                   CIMObjectPath path,
                                   String resultClass,
                                   String role,
                                   boolean includeQualifiers,
                                   boolean includeClassOrigin,
                                   String[] propertyList)
        throws
            CIMException
    {
        // Filtered references; resultClass and role are forwarded unchanged along with the flags
        // and property list.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.references(
            raw,
            resultClass,
            role,
            includeQualifiers,
            includeClassOrigin,
            propertyList);
    }

    public Enumeration referenceNames(CIMObjectPath path)
        throws
            CIMException
    {
        // Reference names for the object, fetched through the handle chosen by the path's
        // namespace.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.referenceNames(raw);
    }

    public Enumeration referenceNames(
                                       CIMObjectPath path,
                                       String resultClass,
                                       String role)
        throws
            CIMException
    {
        // Last of the forwarding methods: resultClass and role go through unchanged, and the
        // namespace lookup happens before the path is stripped.
        String ns = path.getNameSpace();
        CIMOMHandle client = clients.get(ns);

        CIMObjectPath raw =
            new CIMObjectPath(path.getObjectName(), path.getKeys());

        return client.referenceNames(raw, resultClass, role);
    }

    public void addCIMListener(CIMListener l) throws CIMException
    {
        throw new Error("Not implemented");
    }

    public void removeCIMListener(CIMListener l) throws CIMException
    {
        throw new Error("Not implemented");
    }

    public String encryptData(String clearData) throws CIMException
    {
        throw new Error("Not implemented");
    }

    public BatchResult performBatchOperations(BatchHandle bc) throws CIMException
    {
        throw new Error("Not implemented");
    }

    /* (non-Javadoc)
     * @see javax.wbem.client.CIMOMHandle#getIndicationHandler(javax.wbem.client.CIMListener)
     */
    public CIMInstance getIndicationHandler(CIMListener cl) throws CIMException
    {
        throw new Error("Not implemented");
    }

}
