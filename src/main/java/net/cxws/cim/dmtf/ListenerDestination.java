/*
 * One constant: the PersistenceType code for a permanent destination, as an UnsignedInt16.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_ListenerDestination.
 */
public interface ListenerDestination extends ManagedElement
{
    UnsignedInt16 PERSISTENCE_TYPE_PERMANENT = new UnsignedInt16(2);
}
