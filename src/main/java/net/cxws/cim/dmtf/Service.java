package net.cxws.cim.dmtf;

/**
 * CIM_Service.
 */
public interface Service extends EnabledLogicalElement
{
}
