/*
 * Named OperationalStatus codes as shared UnsignedInt16 objects, compared by value with equals.
 * The set is sparse, so codes such as 1 or 3 have no constant here and must be built from their
 * numbers.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_ManagedSystemElement. OperationalStatus values from the DMTF ValueMap.
 */
public interface ManagedSystemElement extends ManagedElement
{
    UnsignedInt16 OPERATIONAL_STATUS_UNKNOWN = new UnsignedInt16(0);
    UnsignedInt16 OPERATIONAL_STATUS_OK = new UnsignedInt16(2);
    UnsignedInt16 OPERATIONAL_STATUS_ERROR = new UnsignedInt16(6);
    UnsignedInt16 OPERATIONAL_STATUS_STOPPING = new UnsignedInt16(9);
    UnsignedInt16 OPERATIONAL_STATUS_STOPPED = new UnsignedInt16(10);
    UnsignedInt16 OPERATIONAL_STATUS_DORMANT = new UnsignedInt16(15);
    UnsignedInt16 OPERATIONAL_STATUS_COMPLETED = new UnsignedInt16(17);
}
