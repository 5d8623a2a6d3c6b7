package net.cxws.cim.dmtf;

/**
 * CIM_ServiceAccessBySAP (association).
 */
public interface ServiceAccessBySAP extends Dependency
{
}
