package net.cxws.cim.dmtf;

/**
 * CIM_LogicalElement.
 */
public interface LogicalElement extends ManagedSystemElement
{
}
