package com.talranix.cim;

public interface ComputerSystemPackage extends net.cxws.cim.dmtf.ComputerSystemPackage
{
    /**
     * Uses the TALRANIX_ prefix, whereas the profile-related names here use CXWS_.
     */
    public static final String TALRANIX_COMPUTER_SYSTEM_PACKAGE = "TALRANIX_ComputerSystemPackage";
}
