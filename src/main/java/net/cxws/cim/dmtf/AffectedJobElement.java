package net.cxws.cim.dmtf;

/**
 * CIM_AffectedJobElement (association).
 */
public interface AffectedJobElement
{
}
