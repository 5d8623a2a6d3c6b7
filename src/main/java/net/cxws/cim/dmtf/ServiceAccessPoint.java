package net.cxws.cim.dmtf;

/**
 * CIM_ServiceAccessPoint.
 */
public interface ServiceAccessPoint extends EnabledLogicalElement
{
}
