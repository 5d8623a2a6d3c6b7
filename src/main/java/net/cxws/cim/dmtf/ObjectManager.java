package net.cxws.cim.dmtf;

/**
 * CIM_ObjectManager.
 */
public interface ObjectManager extends WBEMService
{
}
