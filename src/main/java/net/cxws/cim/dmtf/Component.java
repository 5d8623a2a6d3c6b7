package net.cxws.cim.dmtf;

/**
 * CIM_Component (association).
 */
public interface Component
{
}
