/*
 * Adds to the dmtf ObjectManager interface one constant, a CXWS class name.
 */
package com.talranix.cim;

public interface Cimom extends net.cxws.cim.dmtf.ObjectManager
{
    public static final String CXWS_CIMOM = "CXWS_Cimom";
}
