/*
 * Adds only one String constant, a class name, to SoftwareIdentity's members.
 */
package com.talranix.cxws.cim;

public interface ServerProviderSoftwareIdentity extends net.cxws.cim.dmtf.SoftwareIdentity
{
    public static final String CXWS_SERVER_PROVIDER_SOFTWARE_IDENTITY = "CXWS_ServerProviderSoftwareIdentity";
}
