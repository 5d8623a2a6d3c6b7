package com.talranix.cim;

public interface RegisteredSubProfile extends net.cxws.cim.dmtf.RegisteredSubProfile
{
    /**
     * CXWS_ prefix matches CommMechanismForSystem, unlike the TALRANIX_ names alongside.
     */
    public static final String CXWS_REGISTERED_SUB_PROFILE = "CXWS_RegisteredSubProfile";
}
