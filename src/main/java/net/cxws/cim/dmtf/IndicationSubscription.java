package net.cxws.cim.dmtf;

/**
 * CIM_IndicationSubscription (association).
 */
public interface IndicationSubscription
{
}
