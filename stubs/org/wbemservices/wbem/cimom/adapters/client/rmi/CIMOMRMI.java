/*
 * Stand-in for the remote interface of the WBEM Services RMI adapter (the "cim-rmi" protocol),
 * a host program no registry serves. Both ends here are stand-ins: CIMOMRMIImpl binds it as
 * CIMOM_1 and javax.wbem.client.RmiCimomHandle calls it.
 */
package org.wbemservices.wbem.cimom.adapters.client.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.wbem.cim.CIMException;

public interface CIMOMRMI extends Remote {

    /** Name under which the adapter is bound in the RMI registry. */
    String NAME = "CIMOM_1";

    /**
     * Checks user and password, then runs the CIMOMHandle method named by method that takes
     * args.length arguments. Returns { result, args } so that arguments filled in by the call
     * (invokeMethod's output arguments) come back; an Enumeration result comes back as a Vector.
     */
    Object[] invoke(String user, String password, String method, Object[] args)
            throws RemoteException, CIMException;
}
