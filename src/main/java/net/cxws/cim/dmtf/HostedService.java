package net.cxws.cim.dmtf;

/**
 * CIM_HostedService (association).
 */
public interface HostedService extends HostedDependency
{
}
