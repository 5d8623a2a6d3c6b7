package net.cxws.cim.dmtf;

/**
 * CIM_ComputerSystemPackage (association).
 */
public interface ComputerSystemPackage extends SystemPackaging
{
}
