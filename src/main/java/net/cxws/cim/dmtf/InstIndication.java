package net.cxws.cim.dmtf;

/**
 * CIM_InstIndication.
 */
public interface InstIndication extends Indication
{
}
