package net.cxws.cim.dmtf;

/**
 * CIM_Dependency (association).
 */
public interface Dependency
{
}
