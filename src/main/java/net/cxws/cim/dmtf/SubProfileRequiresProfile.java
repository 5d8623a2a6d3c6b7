package net.cxws.cim.dmtf;

/**
 * CIM_SubProfileRequiresProfile (association).
 */
public interface SubProfileRequiresProfile extends ReferencedProfile
{
}
