/*
 * Three UnsignedInt16 constants share the value 2, one for each property's ValueMap, so a 2 means
 * Enabled only when read against its own property.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_EnabledLogicalElement. EnabledState, RequestedState and EnabledDefault values from the DMTF ValueMaps.
 */
public interface EnabledLogicalElement extends LogicalElement
{
    UnsignedInt16 ENABLED_STATE_ENABLED = new UnsignedInt16(2);
    UnsignedInt16 REQUESTED_STATE_ENABLED = new UnsignedInt16(2);
    UnsignedInt16 ENABLED_DEFAULT_ENABLED = new UnsignedInt16(2);
}
