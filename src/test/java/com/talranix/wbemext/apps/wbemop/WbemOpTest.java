/*
 * Starts one AppServer with apps.mof and runs WbemOp.main through op, which adds the host and
 * namespace ahead of the test's arguments. One call can hold several operations. Each prints a
 * header comment naming the operation and its argument, then its result as MOF or as object paths.
 * Flags such as -nonulls and -names change the operations that come after them. createAndDelete
 * changes the shared server and then removes what it made.
 */
package com.talranix.wbemext.apps.wbemop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.wbemext.apps.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WbemOp against root/apps of apps.mof (host h1, disks d1 and d2), operations in argument order.
 */
public class WbemOpTest {

    private static AppServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = AppServer.start(new String[] { "/mof/apps/apps.mof" }).withRmi();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String op(String[] args) throws Exception {
        // The four extra slots hold -h, the host, -n and the namespace; the test's arguments
        // follow them unchanged.
        String[] all = new String[args.length + 4];
        all[0] = "-h";
        all[1] = server.host();
        all[2] = "-n";
        all[3] = "root/apps";
        System.arraycopy(args, 0, all, 4, args.length);
        return AppServer.run(WbemOp::main, all);
    }

    /**
     * d1 as printed without -nonulls: the unset Caption shows as null.
     */
    private static final String D1 = "instance of APPS_Disk\n{\n    Caption = null;\n    Name = \"d1\";\n    Size = 100;\n};";

    /** <class> enumerates instances, -inst gets one; -nonulls drops the unset properties. */
    @Test
    public void instances() throws Exception {
        // -nonulls stands after the first -inst, so d1 keeps Caption = null and d2 loses it.
        String out = op(new String[] { "APPS_Disk", "-inst", "APPS_Disk.Name=\"d1\"", "-nonulls", "-inst", "APPS_Disk.Name=\"d2\"" });
        assertTrue(out, out.startsWith("// EnumerateInstances(APPS_Disk)\n"));
        assertTrue(out, out.contains(D1));
        assertTrue(out, out.contains("Name = \"d2\";"));
        // A GetInstance result is preceded by the qualifier line [Description("Anything")].
        assertTrue(out, out.contains("// GetInstance(APPS_Disk.Name=\"d1\")\n[Description(\"Anything\")]\n" + D1));
        assertTrue(out, out.contains("// GetInstance(APPS_Disk.Name=\"d2\")\n[Description(\"Anything\")]\ninstance of APPS_Disk\n{\n    Name = \"d2\";\n    Size = 200;\n};"));
    }

    /** -assoc, -refs and -classes, and with -names their name forms. */
    @Test
    public void associationsAndClasses() throws Exception {
        String out = op(new String[] { "-assoc", "APPS_Host.Name=\"h1\"", "-refs", "APPS_Host.Name=\"h1\"", "-classes", "APPS_Element" });
        assertTrue(out, out.contains("// Associators(APPS_Host.Name=\"h1\")\n[Description(\"Anything\")]\n" + D1));
        assertTrue(out, out.contains("// References(APPS_Host.Name=\"h1\")\n[Association]\ninstance of APPS_HostDisk\n"));
        // A reference property prints as the quoted object path, with its inner quotes escaped.
        assertTrue(out, out.contains("    Disk = \"root/apps:APPS_Disk.Name=\\\"d2\\\"\";"));
        assertTrue(out, out.contains("class APPS_Host : APPS_Element\n"));
        assertTrue(out, out.contains("class APPS_Disk : APPS_Element\n"));
        // -names first turns each following operation into its name form, as the headers show.
        out = op(new String[] { "-names", "-assoc", "APPS_Host.Name=\"h1\"", "-refs", "APPS_Host.Name=\"h1\"", "-classes", "APPS_Element" });
        assertTrue(out, out.contains("// AssociatorNames(APPS_Host.Name=\"h1\")\n\nroot/apps:APPS_Disk.Name=\"d1\"\n\nroot/apps:APPS_Disk.Name=\"d2\"\n"));
        assertTrue(out, out.contains("\nroot/apps:APPS_HostDisk.Host=\"root/apps:APPS_Host.Name=\\\"h1\\\"\",Disk=\"root/apps:APPS_Disk.Name=\\\"d1\\\"\"\n"));
        assertTrue(out, out.contains("// EnumerateClassNames(APPS_Element)\n\nroot/apps:APPS_Host\n\nroot/apps:APPS_Disk\n"));
    }

    /** -create makes an instance from prop=value pairs, -del removes it again. */
    @Test
    public void createAndDelete() throws Exception {
        // Values are given as prop=value, and Size=7 later prints as 7, not as a string.
        op(new String[] { "-create", "APPS_Disk", "Name=d3", "Size=7" });
        String out = op(new String[] { "-inst", "APPS_Disk.Name=\"d3\"", "-del", "APPS_Disk.Name=\"d3\"", "-names", "APPS_Disk" });
        assertTrue(out, out.contains("    Name = \"d3\";\n    Size = 7;"));
        // endsWith makes the name listing the last output and shows that d3 is gone. This also
        // leaves the shared server as the other tests expect it.
        assertTrue(out, out.endsWith("// EnumerateInstanceNames(APPS_Disk)\n\nroot/apps:APPS_Disk.Name=\"d1\"\n\nroot/apps:APPS_Disk.Name=\"d2\"\n"));
    }

    /** -invoke types the arguments by the method's parameters and prints return value and OUT parameters. */
    @Test
    public void invoke() throws Exception {
        String out = op(new String[] { "-invoke", "APPS_Host.Name=\"h1\"", "Reboot", "now", "5" });
        // The header lists the method's parameters with direction and type; by these, "now"
        // becomes the string Reason and "5" the uint16 Delay.
        assertTrue(out, out.contains("Invoking Reboot([IN] string Reason, [IN] uint16 Delay, [OUT] string Result)\n  on APPS_Host.Name=\"h1\""));
        assertTrue(out, out.contains("uint32 return value = 0\n"));
        // The middle of Result is not asserted.
        assertTrue(out, out.contains("string OUT parameter Result = \"rebooting "));
        assertTrue(out, out.contains(" for now in 5\"\n"));
    }

    /** The same operation over CIM-XML (default and -xml), cim-rmi, TalranixCimClient and the SNIA client. */
    @Test
    public void clients() throws Exception {
        String names = "// EnumerateInstanceNames(APPS_Disk)\n\nroot/apps:APPS_Disk.Name=\"d1\"\n\nroot/apps:APPS_Disk.Name=\"d2\"\n";
        // Each client must print exactly the same names.
        assertEquals(names, op(new String[] { "-xml", "-names", "APPS_Disk" }));
        assertEquals(names, op(new String[] { "-talranix", "-names", "APPS_Disk" }));
        assertEquals(names, op(new String[] { "-snia", "-names", "APPS_Disk" }));
        // cim-rmi finds the adapter on the rmiport property: the host names no port
        assertEquals(names, AppServer.run(WbemOp::main, new String[] { "-rmi", "-h", "localhost", "-n", "root/apps", "-names", "APPS_Disk" }));
        // -nonulls drops the unset Caption over cim-rmi as over CIM-XML
        String d1 = AppServer.run(WbemOp::main, new String[] { "-rmi", "-h", "localhost", "-n", "root/apps", "-nonulls", "-inst", "APPS_Disk.Name=\"d1\"" });
        assertTrue(d1, d1.contains("    Name = \"d1\";") && !d1.contains("Caption"));
    }
}
