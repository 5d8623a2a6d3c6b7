/*
 * Extends the DMTF SubProfileRequiresProfile interface, adding one CXWS_-prefixed name constant,
 * like RegisteredSubProfile.
 */
package com.talranix.cim;

public interface SubProfileRequiresProfile extends net.cxws.cim.dmtf.SubProfileRequiresProfile
{
    public static final String CXWS_SUB_PROFILE_REQUIRES_PROFILE = "CXWS_SubProfileRequiresProfile";
}
