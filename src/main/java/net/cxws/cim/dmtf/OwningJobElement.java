package net.cxws.cim.dmtf;

/**
 * CIM_OwningJobElement (association).
 */
public interface OwningJobElement
{
}
