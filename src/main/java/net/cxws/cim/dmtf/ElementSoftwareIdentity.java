package net.cxws.cim.dmtf;

/**
 * CIM_ElementSoftwareIdentity (association).
 */
public interface ElementSoftwareIdentity extends Dependency
{
}
