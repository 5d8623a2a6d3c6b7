package net.cxws.cim.dmtf;

/**
 * CIM_IndicationFilter.
 */
public interface IndicationFilter extends ManagedElement
{
}
