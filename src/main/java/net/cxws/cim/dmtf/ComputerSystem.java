/*
 * UnsignedInt16 constants for the ResetCapability unknown value and the Dedicated not-dedicated
 * value.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_ComputerSystem.
 */
public interface ComputerSystem extends System
{
    UnsignedInt16 RESET_CAPABILITY_UNKNOWN = new UnsignedInt16(2);
    UnsignedInt16 DEDICATED_NOT_DEDICATED = new UnsignedInt16(0);
}
