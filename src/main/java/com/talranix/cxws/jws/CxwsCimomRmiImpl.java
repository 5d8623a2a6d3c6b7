/*
 * All remote behaviour comes from CIMOMRMIImpl. This subclass only adds a no-argument constructor
 * that defers to the superclass and passes on any RemoteException it throws.
 */
package com.talranix.cxws.jws;

import java.rmi.RemoteException;

import org.wbemservices.wbem.cimom.adapters.client.rmi.CIMOMRMIImpl;

/**
 * The Java WBEM Services-compatible RMI interface (CIMOM_1) of this server: the WBEM Services
 * RMI adapter, initialized with a CxwsCimomServer and its CxwsCimomHandle.
 */
public class CxwsCimomRmiImpl extends CIMOMRMIImpl {

    private static final long serialVersionUID = 1L;

    public CxwsCimomRmiImpl() throws RemoteException {
        super();
    }
}
