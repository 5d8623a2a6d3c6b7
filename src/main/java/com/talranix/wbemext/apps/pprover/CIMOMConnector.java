package com.talranix.wbemext.apps.pprover;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * Abstracts all details of setup and connection to the CIM object manager (CIMOM)
 */
public class CIMOMConnector {
    private PVParameters parameters;
    private CIMClass cclass;
    private CIMInstance ci;
    private CIMObjectPath cop;
    private CIMClient cclient;

    /// configuration-based creation
    public CIMOMConnector(PVParameters parameters) throws CIMException {
        this.parameters=parameters;
        // cclient starts as null here. The call on the next line opens the only connection.
        cclient = null;
        getCIMOMConnection(parameters.getHostname(), parameters.getNameSpace(), parameters.getUserName(), parameters.getPassword(), parameters.getConnectionType(), 0);
    }

    /// commandline-based creation
    public CIMOMConnector(String[] args) throws CIMException {
        parameters = new PVParameters(args);
        cclient=null; cclass=null; ci=null; cop=null;
        getCIMOMConnection(parameters.getHostname(), parameters.getNameSpace(), parameters.getUserName(), parameters.getPassword(), parameters.getConnectionType(), 0);
    }
    
    /**
     * Connects lazily when no client exists yet. A CIMException is only printed, never thrown, so
     * callers get null if the connection fails.
     */
    public CIMClient getCIMClient() {
        if (cclient==null)
          try {
            getCIMOMConnection(parameters.getHostname(), parameters.getNameSpace(), parameters.getUserName(), parameters.getPassword(), parameters.getConnectionType(), 0);
          } catch (CIMException e) {
              System.out.println(e.getMessage());
          }
          
        return cclient;
    }

    public CIMClass getCIMClass() {
        return cclass;
    }


    public CIMInstance getCIMInstance() {
        return ci;
    }

    public PVParameters getPVParameters() {
        return parameters;
    }

  
    /**
     * @param hostname The hostname  of the system to connect to
     * @param namespace The namespace of the CIMOM
     * @param username The username to connect with
     * @param password The password to use
     * @param connectionType this string is used as a connectionType parameter to <CODE>CIMClient</CODE>
     * @param debug value of the <TT>wbem.xml/debug</TT> system property
     * 
     * @throws CIMException
     */
    private void getCIMOMConnection(String hostname, String namespace,
            String username, String password, String connectionType, int debug)
            throws CIMException {
            CIMNameSpace cns = new CIMNameSpace(hostname, namespace);
            // This property is process-wide and is set before the client is built. Every caller in
            // this class passes 0.
            System.setProperty("wbem.xml/debug", String.valueOf(debug));
            cclient = new CIMClient(cns, new UserPrincipal(username),
                            new PasswordCredential(password), connectionType);
      }

       /**
        * This is the only place the client is closed, and it runs only when the connector is
        * garbage-collected. Long-lived connectors keep their connection open.
        */
       protected void finalize() throws Throwable {
            if (cclient!=null)
                    cclient.close();
            parameters=null;
            cclient=null;
            super.finalize();
        }
}
