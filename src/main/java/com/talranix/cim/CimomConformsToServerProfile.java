/*
 * Adds to the dmtf ElementConformsToProfile interface one constant, a CXWS class name.
 */
package com.talranix.cim;

public interface CimomConformsToServerProfile extends net.cxws.cim.dmtf.ElementConformsToProfile
{
    public static final String CXWS_CIMOM_CONFORMS_TO_SERVER_PROFILE = "CXWS_CimomConformsToServerProfile";
}
