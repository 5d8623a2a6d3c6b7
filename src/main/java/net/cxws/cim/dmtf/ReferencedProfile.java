package net.cxws.cim.dmtf;

/**
 * CIM_ReferencedProfile (association).
 */
public interface ReferencedProfile extends Dependency
{
}
