package net.cxws.cim.dmtf;

/**
 * CIM_HostedDependency (association).
 */
public interface HostedDependency extends Dependency
{
}
