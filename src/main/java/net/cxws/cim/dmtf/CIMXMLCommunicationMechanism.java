/*
 * Adds the protocol-version value for CIM-XML 1.0, as an UnsignedInt16, to the inherited
 * communication-mechanism constants.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_CIMXMLCommunicationMechanism.
 */
public interface CIMXMLCommunicationMechanism extends ObjectManagerCommunicationMechanism
{
    UnsignedInt16 CIMXML_PROTOCOL_VERSION_1_0 = new UnsignedInt16(1);
}
