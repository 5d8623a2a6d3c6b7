/*
 * Constants for describing an object manager's communication mechanism: the CommunicationMechanism
 * code for CIM-XML, the functional-profile codes and the Basic authentication code. All are
 * UnsignedInt16, and CIMXMLCommunicationMechanism inherits them.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_ObjectManagerCommunicationMechanism. Values from the DMTF ValueMaps.
 */
public interface ObjectManagerCommunicationMechanism extends ServiceAccessPoint
{
    UnsignedInt16 COMMUNICATION_MECHANISM_CIM_XML = new UnsignedInt16(2);

    /**
     * Profile codes run without gaps from 2 to 9; a mechanism reports each profile it supports as
     * one of these values.
     */
    UnsignedInt16 FUNCTIONAL_PROFILES_SUPPORTED_BASIC_READ = new UnsignedInt16(2);
    UnsignedInt16 FUNCTIONAL_PROFILES_SUPPORTED_BASIC_WRITE = new UnsignedInt16(3);
    UnsignedInt16 FUNCTIONAL_PROFILES_SUPPORTED_SCHEMA_MANIPULATION = new UnsignedInt16(4);
    UnsignedInt16 FUNCTIONAL_PROFILES_SUPPORTED_INSTANCE_MANIPULATION = new UnsignedInt16(5);
    UnsignedInt16 FUNCTIONAL_PROFILES_SUPPORTED_ASSOCIATION_TRAVERSAL = new UnsignedInt16(6);
    UnsignedInt16 FUNCTIONAL_PROFILES_SUPPORTED_QUERY_EXECUTION = new UnsignedInt16(7);
    UnsignedInt16 FUNCTIONAL_PROFILES_SUPPORTED_QUALIFIER_DECLARATION = new UnsignedInt16(8);
    UnsignedInt16 FUNCTIONAL_PROFILES_SUPPORTED_INDICATIONS = new UnsignedInt16(9);

    UnsignedInt16 AUTHENTICATION_MECHANISMS_SUPPORTED_BASIC = new UnsignedInt16(3);
}
