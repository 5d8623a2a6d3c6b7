package net.cxws.cim.dmtf;

/**
 * CIM_MethodResult.
 */
public interface MethodResult extends ManagedElement
{
}
