/*
 * Adds only one String constant, a class name, to ElementSoftwareIdentity's members.
 */
package com.talranix.cxws.cim;

public interface RegisteredProfileImplementedByProvider extends net.cxws.cim.dmtf.ElementSoftwareIdentity
{
    public static final String CXWS_REGISTERED_PROFILE_IMPLEMENTED_BY_PROVIDER = "CXWS_RegisteredProfileImplementedByProvider";
}
