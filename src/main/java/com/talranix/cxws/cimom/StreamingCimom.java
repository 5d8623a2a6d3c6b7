/*
 * Declares the remote calls for chunked CIM enumeration. Each method returns a
 * StreamingRmiIterator at once, and the instances or paths arrive through it later. A CIMException
 * thrown by the call itself reports a problem found before the enumeration starts.
 */
package com.talranix.cxws.cimom;

import com.talranix.cxws.transport.StreamingRmiIterator;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;

/**
 * Remote CIMOM whose enumerations come back in chunks through a StreamingRmiIterator: instances
 * (CIMInstance), or object paths (CIMObjectPath) when pathsOnly is set. It is offered as
 * "Streaming" by the gatekeeper (see Negotiator).
 */
public interface StreamingCimom extends Remote {

    /**
     * In StreamingCimomImpl, localOnly and deep only affect which properties each returned
     * instance carries, and an unknown namespace or class is thrown from this call.
     */
    StreamingRmiIterator enumerate(String namespace, String className, boolean pathsOnly,
            boolean b2, boolean deep, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList)
            throws RemoteException, CIMException;

    /**
     * In StreamingCimomImpl, path must name an existing instance, found before the call returns;
     * assocClass and resultClass are looked up in that instance's namespace.
     */
    StreamingRmiIterator associators(CIMObjectPath path, String assocClass, String resultClass,
            String role, String resultRole, boolean pathsOnly, boolean b2, boolean deep,
            boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws RemoteException, CIMException;

    StreamingRmiIterator references(CIMObjectPath path, String assocClass, String role,
            boolean pathsOnly, boolean b2, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws RemoteException, CIMException;
}
