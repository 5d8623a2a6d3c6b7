/*
 * Connects to a CIM object manager on the local host, reads the ValueMap and Values qualifiers of
 * the TargetOperatingSystem property of CIM_SoftwareElement, and prints Java source text to
 * standard output. run turns both qualifiers into parallel string arrays, then
 * generateSymbolicConstants prints one int constant per entry and generateMap prints two arrays
 * and a static initializer that fills them. Both printers pass each name through prettifyName, so
 * the constant names in the second block match those declared in the first. The map block refers
 * to those constants, so it compiles only together with them.
 */
package com.talranix.wbemext.apps.generators;

import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

public class OsEnumGenerator
{
    private final static String osClass = "CIM_SoftwareElement";
    private final static String osProperty = "TargetOperatingSystem";
    private final static String namespace = "root/cimv2";
    private final static String hostname = "localhost";
    private final static String cimUsername = "guest", cimPassword = "guest";

    public static void main(String args[])
        throws CIMException
    {
        OsEnumGenerator app = new OsEnumGenerator();
        app.run();
    }

    private void run()
        throws CIMException
    {
        CIMNameSpace ns = new CIMNameSpace(hostname, namespace);
        // The guest credentials from the fields are sent over the "cim-rmi" protocol. The class is
        // fetched once and no further calls are made on the handle.
        CIMOMHandle client = new CIMClient(ns, 
                                           new UserPrincipal(cimUsername),
                                           new PasswordCredential(cimPassword),
                                           "cim-rmi");

        CIMObjectPath op = new CIMObjectPath(osClass);
        // Passing false as the first flag asks for inherited elements as well, so the property is
        // found even when it is declared in a superclass; qualifiers are included.
        CIMClass cc = client.getClass(op, false, true, true, null);
        CIMProperty property = cc.getProperty(osProperty);
        CIMValue valueMap = property.getQualifier("ValueMap").getValue();
        CIMValue values = property.getQualifier("Values").getValue();

        // Both qualifier values arrive as Vectors of strings and become parallel arrays. Entry i
        // of ValueMap is the number and entry i of Values is the display name, so Values needs at
        // least as many entries as ValueMap.
        String valueMapArray[] = new String[((Vector)valueMap.getValue()).size()];
        ((Vector)valueMap.getValue()).toArray(valueMapArray);

        String valuesArray[] = new String[((Vector)values.getValue()).size()];
        ((Vector)values.getValue()).toArray(valuesArray);

        generateSymbolicConstants(valueMapArray, valuesArray);
        {
            // Prints an empty line between the constants block and the map block.
            System.out.println("");
        }
        generateMap(valueMapArray, valuesArray);
    }

    private void generateSymbolicConstants(String valueMapArray[],
                                           String valuesArray[])
    {
        for (int i = 0; i < valueMapArray.length; i++)
        {
            String osNumber = valueMapArray[i];
            String osName = valuesArray[i];
            // Example: number "7" with name "Foo-Bar" prints "public final static int OS_FOO_BAR =
            // 7;".
            System.out.println("    public final static int OS_" + prettifyName(osName) + " = " + osNumber + ";");
        }
    }

    private void generateMap(String valueMapArray[],
			     String valuesArray[])
    {
        // The arrays are sized by the entry count, but the printed initializer indexes them by
        // each constant's value, so every ValueMap number must be smaller than that count.
        System.out.println("    private final static String[] osNumberToString = new String[" + valueMapArray.length + "];");
        System.out.println("    private final static CIMValue[] osNumberToCimValue = new CIMValue[" + valueMapArray.length + "];");
	System.out.println("    static");
	System.out.println("    {");
	System.out.println("        CIMDataType dt = new CIMDataType(CIMDataType.UINT16);");

        for (int i = 0; i < valueMapArray.length; i++)
        {
            String osName = valuesArray[i];
            String prettyName = prettifyName(osName);

	    System.out.println("");
            System.out.println("        osNumberToString[OS_" + prettyName + "] = \"" + osName + "\";");
            // Each generated value wraps the constant in an UnsignedInt16 with the uint16 type
            // created once in the printed static block.
            System.out.println("        osNumberToCimValue[OS_" + prettyName + "] = new CIMValue(new UnsignedInt16(" + "OS_" + prettyName + "), dt);");
        }

	System.out.println("    }");
    }

    /**
     * Upper-cases each character and replaces any character that cannot appear in a Java
     * identifier with '_', so the length is kept; "Linux 2.4" becomes "LINUX_2_4". A leading digit
     * is kept as it is because callers always add the OS_ prefix.
     */
    private String prettifyName(String nameIn)
    {
        StringBuffer nameOut = new StringBuffer(nameIn.length());

        char chars[] = nameIn.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            char ch = Character.toUpperCase(chars[i]);
            nameOut.append(Character.isJavaIdentifierPart(ch) ? ch : '_');
        }

        return nameOut.toString();
    }
}
