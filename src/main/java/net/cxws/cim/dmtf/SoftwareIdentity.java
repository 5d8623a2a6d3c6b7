/*
 * One constant: the Classifications code for instrumentation software, as an UnsignedInt16.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_SoftwareIdentity.
 */
public interface SoftwareIdentity extends LogicalElement
{
    UnsignedInt16 CLASSIFICATIONS_INSTRUMENTATION = new UnsignedInt16(5);
}
