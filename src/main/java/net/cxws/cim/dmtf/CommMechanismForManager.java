package net.cxws.cim.dmtf;

/**
 * CIM_CommMechanismForManager (association).
 */
public interface CommMechanismForManager extends ServiceAccessBySAP
{
}
