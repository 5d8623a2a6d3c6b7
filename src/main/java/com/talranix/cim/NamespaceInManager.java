/*
 * Adds to the dmtf NamespaceInManager interface one constant, a CXWS class name.
 */
package com.talranix.cim;

public interface NamespaceInManager extends net.cxws.cim.dmtf.NamespaceInManager
{
    public static final String CXWS_NAMESPACE_IN_MANAGER = "CXWS_NamespaceInManager";
}
