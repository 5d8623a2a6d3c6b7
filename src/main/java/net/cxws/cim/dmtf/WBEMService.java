package net.cxws.cim.dmtf;

/**
 * CIM_WBEMService.
 */
public interface WBEMService extends Service
{
}
