/*
 * Adds to the dmtf HostedService interface one constant, a CXWS class name.
 */
package com.talranix.cim;

public interface CimomHostedByComputerSystem extends net.cxws.cim.dmtf.HostedService
{
    public static final String CXWS_CIMOM_HOSTED_BY_COMPUTER_SYSTEM = "CXWS_CimomHostedByComputerSystem";
}
