/*
 * Adds to the dmtf ComputerSystem interface one constant, a CXWS class name.
 */
package com.talranix.cim;

public interface ComputerSystem extends net.cxws.cim.dmtf.ComputerSystem
{
    public static final String CXWS_SERVER_COMPUTER_SYSTEM = "CXWS_ServerComputerSystem";
}
