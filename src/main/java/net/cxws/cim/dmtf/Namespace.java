/*
 * One constant: the ClassInfo code 11 for CIM schema 2.8, as an UnsignedInt16.
 */
package net.cxws.cim.dmtf;

import javax.wbem.cim.UnsignedInt16;

/**
 * CIM_Namespace.
 */
public interface Namespace extends ManagedElement
{
    UnsignedInt16 CLASS_INFO_CIM_2_8 = new UnsignedInt16(11);
}
