package com.talranix.cim;

public interface HostedAccessPoint extends net.cxws.cim.dmtf.HostedAccessPoint
{
    /**
     * Shares its parent with CommMechanismForSystem but carries a separate TALRANIX_ name.
     */
    public static final String TALRANIX_HOSTED_ACCESS_POINT = "TALRANIX_HostedAccessPoint";
}
