package net.cxws.cim.dmtf;

/**
 * CIM_Indication.
 */
public interface Indication
{
}
