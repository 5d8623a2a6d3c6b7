package net.cxws.cim.dmtf;

/**
 * CIM_RegisteredSubProfile.
 */
public interface RegisteredSubProfile extends RegisteredProfile
{
}
