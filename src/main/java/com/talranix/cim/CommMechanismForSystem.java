package com.talranix.cim;

/**
 * Specializes the DMTF HostedAccessPoint, just as com.talranix.cim.HostedAccessPoint also does.
 */
public interface CommMechanismForSystem extends net.cxws.cim.dmtf.HostedAccessPoint
{
    public static final String CXWS_COMM_MECHANISM_FOR_SYSTEM = "CXWS_CommMechanismForSystem";
}
