/*
 * Starts one AppServer loaded with osenum.mof before the tests and stops it after them. It then
 * runs the generator's main with no arguments and compares everything it printed to the expected
 * Java source. That text fixes the shape of the output: one int constant per value, two arrays
 * sized by the count of values, and a static block that fills both arrays through the constants.
 */
package com.talranix.wbemext.apps.generators;

import static org.junit.Assert.assertEquals;

import com.talranix.wbemext.apps.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OsEnumGenerator over cim-rmi to localhost: Java constants from the ValueMap and Values of
 * CIM_SoftwareElement.TargetOperatingSystem (osenum.mof).
 */
public class OsEnumGeneratorTest {

    private static AppServer server;

    @BeforeClass
    public static void start() throws Exception {
        // withRmi is needed because the generator reaches the server over cim-rmi.
        server = AppServer.start(new String[] { "/mof/apps/osenum.mof" }).withRmi();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void generatesTheOsConstants() throws Exception {
        String out = AppServer.run(OsEnumGenerator::main, new String[0]);
        // The output is compared whole, so a change of indentation, blank lines or constant names
        // fails the test. The constants 0, 1 and 2 also serve as array indexes, which is why both
        // arrays have length 3.
        assertEquals("    public final static int OS_UNKNOWN = 0;\n"
                + "    public final static int OS_OTHER = 1;\n"
                + "    public final static int OS_WINDOWS_2000 = 2;\n"
                + "\n"
                + "    private final static String[] osNumberToString = new String[3];\n"
                + "    private final static CIMValue[] osNumberToCimValue = new CIMValue[3];\n"
                + "    static\n    {\n"
                + "        CIMDataType dt = new CIMDataType(CIMDataType.UINT16);\n"
                + "\n"
                + "        osNumberToString[OS_UNKNOWN] = \"Unknown\";\n"
                + "        osNumberToCimValue[OS_UNKNOWN] = new CIMValue(new UnsignedInt16(OS_UNKNOWN), dt);\n"
                + "\n"
                + "        osNumberToString[OS_OTHER] = \"Other\";\n"
                + "        osNumberToCimValue[OS_OTHER] = new CIMValue(new UnsignedInt16(OS_OTHER), dt);\n"
                + "\n"
                + "        osNumberToString[OS_WINDOWS_2000] = \"Windows 2000\";\n"
                + "        osNumberToCimValue[OS_WINDOWS_2000] = new CIMValue(new UnsignedInt16(OS_WINDOWS_2000), dt);\n"
                + "    }\n", out);
    }
}
