package net.cxws.cim.dmtf;

/**
 * CIM_System.
 */
public interface System extends EnabledLogicalElement
{
}
