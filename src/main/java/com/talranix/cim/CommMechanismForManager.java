/*
 * Adds to the dmtf CommMechanismForManager interface one constant, a CXWS class name.
 */
package com.talranix.cim;

public interface CommMechanismForManager extends net.cxws.cim.dmtf.CommMechanismForManager
{
    public static final String CXWS_COMM_MECHANISM_FOR_MANAGER = "CXWS_CommMechanismForManager";
}
