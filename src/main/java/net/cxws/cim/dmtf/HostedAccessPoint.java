package net.cxws.cim.dmtf;

/**
 * CIM_HostedAccessPoint (association).
 */
public interface HostedAccessPoint extends HostedDependency
{
}
