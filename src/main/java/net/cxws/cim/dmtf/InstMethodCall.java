package net.cxws.cim.dmtf;

/**
 * CIM_InstMethodCall.
 */
public interface InstMethodCall extends InstIndication
{
}
