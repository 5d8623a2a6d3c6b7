/*
 * Declares the calls an instance provider answers: a lifecycle pair (initialize with the CIMOM
 * handle, then cleanup), name enumeration, get, create, set and delete of instances, and query.
 * All of these work in javax.wbem types and fail with CIMException. enumerateDirectInstances is
 * the only call that also takes model types: it receives both the javax.wbem class and the
 * CxClass, with a CxCondition filter. It pushes matches into an InstanceReceiver instead of
 * returning an array, and its throws clause lets the model's not-found exceptions through
 * alongside CIMException.
 */
package com.talranix.cxws.jws;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMOMHandle;

/**
 * A JWS-style instance provider that also delivers instances straight to the CX framework
 * (enumerateDirectInstances); run through JwsHybridProviderConverter.
 */
public interface JwsHybridProvider {

    /** Called once with the handle of this CIMOM; ProviderNotStartedException means "not in use". */
    void initialize(CIMOMHandle ch) throws CIMException;

    void cleanup() throws CIMException;

    CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc) throws CIMException;

    /**
     * Reports to r the instances of cc satisfying cond; references are cc's reference properties
     * when cc is an association, else null.
     */
    void enumerateDirectInstances(CIMClass jwsClass, CxClass cc, CxProperty[] references,
            CxCondition cond, InstanceReceiver r) throws PropertyNotFoundException,
            NamespaceNotFoundException, CimClassNotFoundException, InstanceNotFoundException,
            CIMException;

    CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList, CIMClass cc) throws CIMException;

    CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException;

    void setInstance(CIMObjectPath op, CIMInstance ci, boolean includeQualifiers,
            String[] propertyList) throws CIMException;

    void deleteInstance(CIMObjectPath op) throws CIMException;

    CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
            throws CIMException;
}
