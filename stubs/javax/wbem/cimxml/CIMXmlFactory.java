/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cimxml;

/** Gives the CIM-XML writer/reader. */
public class CIMXmlFactory {

    private static final CIMXml INSTANCE = new CIMXml();

    private CIMXmlFactory() {
    }

    public static CIMXml getCIMXmlImpl() {
        return INSTANCE;
    }
}
