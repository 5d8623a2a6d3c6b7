/*
 * Extends the DMTF ComponentCS interface, adding only a TALRANIX_-prefixed name constant.
 */
package com.talranix.cim;

public interface ComponentCS extends net.cxws.cim.dmtf.ComponentCS
{
    public static final String TALRANIX_COMPONENT_CS = "TALRANIX_ComponentCS";
}
