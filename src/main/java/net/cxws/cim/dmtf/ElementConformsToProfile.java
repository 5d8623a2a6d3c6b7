package net.cxws.cim.dmtf;

/**
 * CIM_ElementConformsToProfile (association).
 */
public interface ElementConformsToProfile
{
}
