/*
 * Opens a CIM-XML client session to a namespace, wrapping the plain user name and password in the
 * principal and credential objects that CIMClient takes.
 */
package com.talranix.elementManager.cim.SNIAClient;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/**
 * A CIM-XML connection taking the user name and password as plain strings: a javax.wbem
 * CIMClient speaking CIM-XML, whose XML tracing is switched by
 * org.snia.wbemcmd.cimom.DebugXMLPropertyOwner.
 */
public class SNIAClient extends CIMClient {

    public SNIAClient(CIMNameSpace ns, String user, String password) throws CIMException {
        super(ns, new UserPrincipal(user), new PasswordCredential(password), CIM_XML);
    }
}
