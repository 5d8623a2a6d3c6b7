package net.cxws.cim.dmtf;

/**
 * CIM_ManagedElement, the root of the managed-element hierarchy.
 */
public interface ManagedElement
{
}
