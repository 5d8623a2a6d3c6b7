package net.cxws.cim.dmtf;

/**
 * CIM_AssociatedJobMethodResult (association).
 */
public interface AssociatedJobMethodResult
{
}
