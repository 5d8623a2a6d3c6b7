package net.cxws.cim.dmtf;

/**
 * CIM_NamespaceInManager (association).
 */
public interface NamespaceInManager extends Dependency
{
}
