/*
 * Turns a client-side CIM object into pretty-printed CIM-XML by asking CIMXml for a JDOM element
 * and serializing it.
 */
package com.talranix.wbemext.cimxml;

import javax.wbem.cimxml.CIMXml;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * CIM-XML text of client-side objects, for the -outformat xml output of the command-line tools.
 */
public class Utils {

    /**
     * The CIM-XML of a CIMObjectPath (INSTANCENAME or CLASSNAME, inside LOCALINSTANCEPATH or
     * LOCALCLASSPATH when it has a namespace), a CIMInstance (INSTANCE) or a CIMClass (CLASS); any
     * other object as its toString.
     */
    public static String CIMObjectToXml(CIMXml xml, Object o) {
        Element e = xml.toElement(o);
        // A null element means CIMXml has no mapping for the object, so String.valueOf gives its
        // toString, or "null" for a null object.
        return e == null ? String.valueOf(o) : new XMLOutputter(Format.getPrettyFormat()).outputString(e);
    }
}
