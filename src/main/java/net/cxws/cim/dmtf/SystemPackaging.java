package net.cxws.cim.dmtf;

/**
 * CIM_SystemPackaging (association).
 */
public interface SystemPackaging extends Dependency
{
}
