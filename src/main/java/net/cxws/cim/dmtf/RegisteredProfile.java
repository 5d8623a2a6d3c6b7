/*
 * RegisteredOrganization codes for Other and SNIA and the AdvertiseTypes code for SLP, as
 * UnsignedInt16 values that RegisteredSubProfile also inherits.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_RegisteredProfile. Values from the DMTF ValueMaps.
 */
public interface RegisteredProfile extends ManagedElement
{
    UnsignedInt16 REGISTERED_ORGANIZATION_OTHER = new UnsignedInt16(1);
    UnsignedInt16 REGISTERED_ORGANIZATION_SNIA = new UnsignedInt16(11);

    UnsignedInt16 ADVERTISE_TYPES_SLP = new UnsignedInt16(3);
}
