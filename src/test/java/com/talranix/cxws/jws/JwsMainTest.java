/*
 * Runs the server with -http and -jws in one child process for the whole class and checks that CIM
 * clients get the same answers over protocol "rmi" as over CIM-XML HTTP, as well as the namespace
 * commands, ThreadDumper, OsEnumGenerator and WbemOp's streaming mode. setUp writes a MOF that
 * includes the generic schema followed by MOF, and start launches the server with authentication
 * off, the RMI port as a system property and chunks of two. Tools run in this JVM have System.out
 * captured by stdout; others run in a ChildJvm whose exit code and streams are checked. tearDown
 * stops the shared server once.
 */
package com.talranix.cxws.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.main.ServerProcess;
import com.talranix.utils.ChildJvm;
import com.talranix.wbemext.apps.CIMCLI.CreateNameSpace;
import com.talranix.wbemext.apps.CIMCLI.DeleteNameSpace;
import com.talranix.wbemext.apps.CIMCLI.EnumClassNames;
import com.talranix.wbemext.apps.CIMCLI.EnumInstNames;
import com.talranix.wbemext.apps.CIMCLI.EnumInstances;
import com.talranix.wbemext.apps.CIMCLI.EnumNameSpace;
import com.talranix.wbemext.apps.CIMCLI.GetClass;
import com.talranix.wbemext.apps.CIMCLI.GetInstance;
import com.talranix.wbemext.apps.generators.OsEnumGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * -jws on the server started by Main: clients using protocol "cim-rmi" (CIMOM_1 on rmiport) and
 * the streaming gatekeeper next to CIM-XML over HTTP.
 */
public class JwsMainTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Given to the server after the default schema: the OS list OsEnumGenerator reads, and the
     * namespace where ThreadDumper looks for CXWS_Cimom.
     */
    private static final String MOF = "#pragma namespace(\"root/cimv2\")\n"
            + "class CIM_SoftwareElement {\n"
            + "    [Key] string Name;\n"
            + "    [ValueMap {\"0\", \"1\", \"36\"}, Values {\"Unknown\", \"Other\", \"LINUX\"}]\n"
            + "    uint16 TargetOperatingSystem;\n"
            + "};\n"
            + "#pragma namespace(\"root/cimiq/system\")\n"
            + "qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride, ToSubclass);\n"
            + "class CXWS_Cimom {\n"
            + "    string Caption; string Description; string ElementName; datetime InstallDate;\n"
            + "    [Key] string Name; uint16 OperationalStatus[]; string StatusDescriptions[]; string Status;\n"
            + "    uint16 EnabledState; string OtherEnabledState; uint16 RequestedState; uint16 EnabledDefault;\n"
            + "    datetime TimeOfLastStateChange; [Key] string SystemCreationClassName; [Key] string SystemName;\n"
            + "    [Key] string CreationClassName; string PrimaryOwnerName; string PrimaryOwnerContact;\n"
            + "    string StartMode; boolean Started; boolean GatherStatisticalData; string Version;\n"
            + "    uint32 DumpThreads(); uint32 ListThreads();\n"
            + "};\n"
            + "#pragma namespace(\"root/reflection\")\n"
            + "instance of Cxws_Provider {\n"
            + "    JavaName = \"com.talranix.providers.cxwsServer.CimomProvider\";\n"
            + "    NamespaceName = \"root/cimiq/system\";\n"
            + "    ClassName = \"CXWS_Cimom\";\n"
            + "};\n";

    /**
     * Started in setUp and shared by every test; its httpPort is the HTTP side in sameOverBoth.
     */
    private static ServerProcess server;
    private static int rmiPort;
    /**
     * Absolute path of the written MOF file, always the last server argument.
     */
    private static String mof;

    /** Main -http -jws with the MOF, every login accepted, results in chunks of 2. */
    private static ServerProcess start(int port, String... more) throws Exception {
        // Three fixed slots (-http, -jws, the MOF path) with the extras between; for example more
        // = {"-nostream"} gives {"-http", "-jws", "-nostream", mof}.
        String[] args = new String[3 + more.length];
        args[0] = "-http";
        args[1] = "-jws";
        System.arraycopy(more, 0, args, 2, more.length);
        args[args.length - 1] = mof;
        // Returns only after the server prints its CIMOM accepting line.
        return new ServerProcess(tmp.newFolder()).jvm("-Dcxws.noAuthentication=true")
                .jvm("-Drmiport=" + port).jvm("-Dcxws.streaming.chunkSize=2")
                .start("CIMOM Now accepting client connections", args);
    }

    @BeforeClass
    public static void setUp() throws Exception {
        File f = tmp.newFile("jws.mof");
        FileWriter w = new FileWriter(f);
        // toURI then File needs the resource to be a plain file, not an entry inside a jar; the
        // include uses its absolute path.
        w.write("#pragma include(\"" + new File(JwsMainTest.class.getResource("/mof/cxws/cxws-generic.mof").toURI())
                .getAbsolutePath() + "\")\n" + MOF);
        w.close();
        mof = f.getAbsolutePath();
        rmiPort = ServerProcess.freePort();
        server = start(rmiPort);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (server != null)
            server.stop();
    }

    private interface Command {
        void run(String[] args) throws Exception;
    }

    private static String stdout(Command c, String[] args) throws Exception {
        // The original stream is restored in finally, so a command that throws cannot leave
        // System.out redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            c.run(args);
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    /**
     * Runs the command over HTTP and over RMI with the same extra arguments; the HTTP output must
     * be non-empty and the RMI output identical to it.
     */
    private static void sameOverBoth(Command c, String... more) throws Exception {
        String[] http = { "-host", "127.0.0.1", "-port", String.valueOf(server.httpPort), "-prot", "http", "-rns", "root/reflection" };
        String[] rmi = { "-host", "127.0.0.1", "-port", String.valueOf(rmiPort), "-prot", "rmi", "-rns", "root/reflection" };
        String overHttp = stdout(c, concat(http, more));
        assertTrue(overHttp, overHttp.trim().length() > 0);
        assertEquals(overHttp, stdout(c, concat(rmi, more)));
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void cimCliAnswersOverRmiAsOverHttp() throws Exception {
        sameOverBoth(new Command() {
            public void run(String[] a) throws Exception { EnumClassNames.main(a); }
        });
        sameOverBoth(new Command() {
            public void run(String[] a) throws Exception { GetClass.main(a); }
        }, "-className", "Cxws_Namespace", "-inclQuals");
        sameOverBoth(new Command() {
            public void run(String[] a) throws Exception { EnumInstNames.main(a); }
        }, "-className", "Cxws_Namespace");
        sameOverBoth(new Command() {
            public void run(String[] a) throws Exception { EnumInstances.main(a); }
        }, "-className", "Cxws_Namespace", "-deep", "-localOnly");
        sameOverBoth(new Command() {
            public void run(String[] a) throws Exception { GetInstance.main(a); }
        }, "-className", "Cxws_Namespace", "-key", "Name=interop");
    }

    /** CreateNameSpace over rmi on a fresh start, as over CIM-XML; DeleteNameSpace gets the server's refusal. */
    @Test
    public void nameSpacesOverRmi() throws Exception {
        // The same arguments serve CreateNameSpace and DeleteNameSpace below.
        String[] rmi = { "-host", "127.0.0.1", "-port", String.valueOf(rmiPort), "-prot", "rmi", "-rns", "interop",
                "-pns", "root/cimv2", "-cns", "overRmi" };
        // A successful create prints nothing.
        assertEquals("", stdout(CreateNameSpace::main, rmi));
        String listed = stdout(EnumNameSpace::main, new String[] { "-host", "127.0.0.1", "-port", String.valueOf(rmiPort),
                "-prot", "rmi", "-rns", "root/cimv2" });
        // The trailing newline makes this match the whole name and not a prefix of a longer one.
        assertTrue(listed, listed.contains("root/cimv2/overRmi\n"));
        // DeleteNameSpace runs in its own JVM, must exit with code 1 and must print the server's
        // refusal.
        ChildJvm r = ChildJvm.run(tmp.getRoot(), null, null, DeleteNameSpace.class.getName(), rmi);
        assertEquals(r.out + r.err, 1, r.exitCode);
        assertTrue(r.out, r.out.contains("Instances of interop:__NAMESPACE can't be deleted"));
    }

    @Test
    public void threadDumperInvokesDumpAndListThreads() throws Exception {
        String host = "localhost:" + rmiPort;
        ChildJvm r = ChildJvm.run(tmp.getRoot(), null, null,
                "com.talranix.wbemext.apps.threadDumper.ThreadDumper", "-h", host);
        // The output must match exactly; stderr appears only in the failure message.
        assertEquals(r.out + r.err, "Starting thread-dump on " + host + " ...\nDone\n", r.out);
        r = ChildJvm.run(tmp.getRoot(), null, null,
                "com.talranix.wbemext.apps.threadDumper.ThreadDumper", "-h", host, "-l");
        assertEquals(r.out + r.err, "Starting thread-dump on " + host + " ...\nDone\n", r.out);
    }

    @Test
    public void osEnumGeneratorPrintsJavaSourceFromTheServersClass() throws Exception {
        // No arguments are passed; the port reaches OsEnumGenerator through the rmiport property,
        // which is cleared afterwards.
        System.setProperty("rmiport", String.valueOf(rmiPort));
        try {
            String out = stdout(new Command() {
                public void run(String[] a) throws Exception { OsEnumGenerator.main(a); }
            }, new String[0]);
            // The MOF's ValueMap entry "36" with value "LINUX" must come out as the constant
            // OS_LINUX = 36.
            assertTrue(out, out.contains("public final static int OS_LINUX = 36;"));
        } finally {
            System.clearProperty("rmiport");
        }
    }

    @Test
    public void wbemOpStreamsThroughTheGatekeeper() throws Exception {
        ChildJvm r = ChildJvm.run(tmp.getRoot(), null, null, "com.talranix.wbemext.apps.wbemop.WbemOp",
                "-rmi", "-h", "localhost:" + rmiPort, "-n", "root/reflection", "-stream", "Cxws_Namespace");
        // -stream must make WbemOp use the streaming interface.
        assertTrue(r.out + r.err, r.out.contains("// Using streaming cimom interface..."));
        // All four namespaces must appear, though with chunks of two they cannot all come in one
        // chunk.
        String[] names = { "root/reflection", "root/cimv2", "interop", "root/cimiq/system" };
        for (int i = 0; i < names.length; i++)
            assertTrue(r.out, r.out.contains("Name = \"" + names[i] + "\";"));
    }

    @Test
    public void withNoStreamWbemOpFindsNoGatekeeper() throws Exception {
        int port = ServerProcess.freePort();
        // A second server on its own port, without the streaming gatekeeper, stopped in finally.
        ServerProcess plain = start(port, "-nostream");
        try {
            ChildJvm r = ChildJvm.run(tmp.getRoot(), null, null, "com.talranix.wbemext.apps.wbemop.WbemOp",
                    "-rmi", "-h", "localhost:" + port, "-n", "root/reflection", "-stream", "Cxws_Namespace");
            assertTrue(r.out + r.err, r.err.contains("!! Streaming CIMOM not available from localhost:" + port));
            // The missing gatekeeper must show as CIM_ERR_NOT_SUPPORTED, with no
            // NullPointerException in stderr.
            assertTrue(r.out + r.err, (r.out + r.err).contains("CIM_ERR_NOT_SUPPORTED") && !r.err.contains("NullPointerException"));
        } finally {
            plain.stop();
        }
    }
}
