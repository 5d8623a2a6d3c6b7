package net.cxws.cim.dmtf;

/**
 * CIM_ComponentCS (association).
 */
public interface ComponentCS extends SystemComponent
{
}
