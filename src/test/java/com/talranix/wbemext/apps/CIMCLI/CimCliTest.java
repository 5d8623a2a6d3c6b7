/*
 * One server process per class serves every test; it is started with -http and the credentials
 * u:p, and start returns once the process prints "HTTP service started". Commands that succeed run
 * in this JVM through run, which adds the shared connection options and captures System.out.
 * Commands expected to fail run in a child JVM through ChildJvm, because they end their JVM; their
 * exit code and output are checked there. State the server keeps, such as namespaces created by
 * one test, lasts for the rest of the class, so tests use distinct names.
 */
package com.talranix.wbemext.apps.CIMCLI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.main.ServerProcess;
import com.talranix.utils.ChildJvm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.wbem.cim.CIMException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each command run from its main against the server's CIM-XML interface (Main -http). */
public class CimCliTest {

    /**
     * ClassRule makes one folder for the whole class; it is passed to ServerProcess and to each
     * ChildJvm.run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ServerProcess server;

    /**
     * Same shape as a static main, so each command's main is passed as a method reference.
     */
    interface Command {
        void main(String[] args) throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new ServerProcess(tmp.getRoot()).start("HTTP service started", "-http", "-credentials", "u:p");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String[] args(String rns, String... more) {
        // The twelve connection arguments come first and the extra ones after. For example,
        // args("root/cimv2", "-deep") gives 13 elements with -deep last. The port is read from the
        // running server, so start must have run.
        String[] common = { "-host", "127.0.0.1", "-port", String.valueOf(server.httpPort), "-rns", rns,
                "-uname", "u", "-pwd", "p", "-prot", "http" };
        String[] all = new String[common.length + more.length];
        System.arraycopy(common, 0, all, 0, common.length);
        System.arraycopy(more, 0, all, common.length, more.length);
        return all;
    }

    /** Runs a command that succeeds (the commands end the JVM only on failure) and returns its output. */
    private static String run(Command c, String rns, String... more) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Encoding and decoding both use UTF-8, so non-ASCII output survives the round trip.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            c.main(args(rns, more));
        } finally {
            System.setOut(stdout);
        }
        return captured.toString("UTF-8");
    }

    private static void contains(String out, String... parts) {
        for (int i = 0; i < parts.length; i++) {
            // The whole output is the assertion message, so a failure shows what the command
            // printed.
            assertTrue(out, out.contains(parts[i]));
        }
    }

    @Test
    public void enumClassNames() throws Exception {
        // Without -deep only the top classes are listed: CIM_ManagedElement appears but its
        // subclass CIM_LogicalElement does not, and -deep adds it.
        String top = run(EnumClassNames::main, "root/cimv2");
        contains(top, "root/cimv2:CIM_ManagedElement\n");
        assertTrue(top, !top.contains("CIM_LogicalElement"));
        contains(run(EnumClassNames::main, "root/cimv2", "-deep"), "root/cimv2:CIM_LogicalElement\n");
        // With -className the names start below that class, and -outformat xml prints CLASSNAME
        // elements instead of namespace:name lines.
        contains(run(EnumClassNames::main, "root/cimv2", "-className", "CIM_Indication", "-outformat", "xml"),
                "<CLASSNAME NAME=\"CIM_AlertIndication\" />");
    }

    @Test
    public void enumClasses() throws Exception {
        contains(run(EnumClasses::main, "root/cimv2", "-className", "CIM_Indication"),
                "class CIM_AlertIndication : CIM_Indication\n{", "string Description;");
        contains(run(EnumClasses::main, "root/cimv2", "-className", "CIM_Indication", "-outformat", "xml"),
                "<CLASS NAME=\"CIM_AlertIndication\" SUPERCLASS=\"CIM_Indication\">");
    }

    @Test
    public void getClassDefinition() throws Exception {
        // -inclQuals adds qualifiers such as [Key] to the MOF text.
        contains(run(GetClass::main, "root/reflection", "-className", "Cxws_Namespace", "-inclQuals"),
                "class Cxws_Namespace\n{\n    [Key]\n    string Name;");
    }

    @Test
    public void enumInstNames() throws Exception {
        contains(run(EnumInstNames::main, "root/reflection", "-className", "Cxws_Namespace"),
                "root/reflection:Cxws_Namespace.Name=\"interop\"\n");
        // Instance names of an association carry their references as VALUE.REFERENCE key bindings
        // in XML.
        contains(run(EnumInstNames::main, "root/reflection", "-className", "Cxws_ClassToProvider", "-outformat", "xml"),
                "<INSTANCENAME CLASSNAME=\"Cxws_ClassToProvider\">", "<KEYBINDING NAME=\"Antecedent\">",
                "<VALUE.REFERENCE>");
    }

    @Test
    public void enumInstances() throws Exception {
        contains(run(EnumInstances::main, "root/reflection", "-className", "Cxws_Namespace"),
                "instance of Cxws_Namespace\n{\n    Name = \"root/cimv2\";\n    ClassInfo = 202;\n};");
        contains(run(EnumInstances::main, "root/reflection", "-className", "Cxws_Namespace", "-outformat", "xml"),
                "<INSTANCE CLASSNAME=\"Cxws_Namespace\">", "<VALUE>interop</VALUE>");
    }

    @Test
    public void getInstance() throws Exception {
        String out = run(GetInstance::main, "root/reflection", "-className", "Cxws_Namespace", "-key", "Name=interop");
        // trim drops the trailing line end, so the MOF text must match exactly.
        assertEquals("instance of Cxws_Namespace\n{\n    Name = \"interop\";\n    ClassInfo = 202;\n};", out.trim());
        contains(run(GetInstance::main, "root/reflection", "-className", "Cxws_Namespace", "-key", "Name=interop",
                "-outformat", "xml"), "<PROPERTY NAME=\"ClassInfo\" TYPE=\"uint16\">");
    }

    /** The server has no GetProperty operation; the value comes through GetInstance. */
    @Test
    public void getProperty() throws Exception {
        // Only the value is printed, so it compares equal once trimmed.
        assertEquals("202", run(GetProperty::main, "root/reflection", "-className", "Cxws_Namespace",
                "-key", "Name=interop", "-prop", "ClassInfo").trim());
    }

    /**
     * An instance path, given to the association commands in place of a class name.
     */
    private static final String PROVIDER =
            "Cxws_Provider.JavaName=\"com.talranix.cxws.providers.reflection.ClassProvider\"";

    /** Associators of an instance, its path given as -className. */
    @Test
    public void assocNames() throws Exception {
        // -assocClass limits the walk to Cxws_ClassToProvider, which leaves a single associated
        // Cxws_Class.
        assertEquals("root/reflection:Cxws_Class.NamespaceName=\"root/reflection\",Name=\"Cxws_Class\"",
                run(AssocNames::main, "root/reflection", "-className", PROVIDER, "-assocClass", "Cxws_ClassToProvider").trim());
    }

    @Test
    public void associators() throws Exception {
        // -resultRole names the role of the returned object, giving the same single Cxws_Class in
        // MOF form.
        assertEquals("instance of Cxws_Class\n{\n    NamespaceName = \"root/reflection\";\n    Name = \"Cxws_Class\";\n};",
                run(Associators::main, "root/reflection", "-className", PROVIDER, "-resultRole", "Dependent").trim());
    }

    /** The class form: the association classes that refer to the class. */
    @Test
    public void refNames() throws Exception {
        // A class name yields association class paths, one per line; here they are the two classes
        // that refer to Cxws_Provider.
        assertEquals("root/reflection:Cxws_ClassToProvider\nroot/reflection:Cxws_ProviderToProvider",
                run(RefNames::main, "root/reflection", "-className", "Cxws_Provider").trim());
        contains(run(RefNames::main, "root/reflection", "-className", "Cxws_Class", "-outformat", "xml"),
                "<LOCALCLASSPATH>", "<CLASSNAME NAME=\"Cxws_ClassToProvider\" />");
    }

    @Test
    public void references() throws Exception {
        // -resultClass keeps only Cxws_ProviderToProvider. A class name gives class definitions,
        // while the instance path in the next call gives association instances.
        contains(run(References::main, "root/reflection", "-className", "Cxws_Provider", "-resultClass",
                "Cxws_ProviderToProvider"), "class Cxws_ProviderToProvider\n{", "Cxws_Provider REF Superordinate;");
        contains(run(References::main, "root/reflection", "-className", PROVIDER, "-outformat", "xml"),
                "<INSTANCE CLASSNAME=\"Cxws_ClassToProvider\">");
    }

    /** A namespace made by CreateNameSpace is listed by EnumNameSpace below its parent. */
    @Test
    public void createAndEnumNameSpace() throws Exception {
        // CreateNameSpace prints nothing on success, so the captured output is empty; the new
        // namespace is the parent plus the child name.
        assertEquals("", run(CreateNameSpace::main, "root/cimv2", "-pns", "root/cimv2", "-cns", "made"));
        contains(run(EnumNameSpace::main, "root/cimv2"), "root/cimv2/made\n");
        contains(run(EnumNameSpace::main, "root/cimv2", "-outformat", "xml"), "<CLASSNAME NAME=\"root/cimv2/made\" />");
    }

    /** The server's namespace provider refuses deletion: the command's message and status 1. */
    @Test
    public void deleteNameSpace() throws Exception {
        // Created first, so the child JVM reports the refusal rather than a missing namespace.
        run(CreateNameSpace::main, "root/cimv2", "-pns", "root/cimv2", "-cns", "kept");
        // Run in a child JVM because a failing command ends its JVM; r.out serves as each
        // assertion's message.
        ChildJvm r = ChildJvm.run(tmp.getRoot(), null, null, DeleteNameSpace.class.getName(),
                args("root/cimv2", "-pns", "root/cimv2", "-cns", "kept"));
        assertEquals(r.out, 1, r.exitCode);
        assertEquals("Exception: javax.wbem.cim.CIMException: CIM_ERR_NOT_SUPPORTED: "
                + "Instances of root/cimv2:__NAMESPACE can't be deleted", r.out.trim());
        // The namespace is still listed after the refused deletion.
        contains(run(EnumNameSpace::main, "root/cimv2"), "root/cimv2/kept\n");
    }

    /** A missing -host or -className, an unknown class, refused credentials. */
    @Test
    public void errors() throws Exception {
        // No connection arguments at all: the command reports the missing host with
        // CIM_ERR_INVALID_PARAMETER and prints its usage line.
        ChildJvm r = ChildJvm.run(tmp.getRoot(), null, null, GetClass.class.getName(),
                "-rns", "root/cimv2", "-className", "CIM_ManagedElement");
        assertEquals(r.out, 1, r.exitCode);
        contains(r.out, "\nhostname required\n", "Exception: javax.wbem.cim.CIMException: CIM_ERR_INVALID_PARAMETER\n",
                "GetClass -host <hostName>");
        // Full connection arguments but no -className.
        r = ChildJvm.run(tmp.getRoot(), null, null, EnumInstances.class.getName(), args("root/cimv2"));
        assertEquals(r.out, 1, r.exitCode);
        contains(r.out, "\nERR: ClassName Required\n", "EnumInstances -host <hostName>");
        r = ChildJvm.run(tmp.getRoot(), null, null, GetClass.class.getName(), args("root/cimv2", "-className", "CIM_Nope"));
        assertEquals(r.out, 1, r.exitCode);
        contains(r.out, "Exception: javax.wbem.cim.CIMException: CIM_ERR_NOT_FOUND: Class CIM_Nope not found\n");
        try {
            // Connecting directly with a wrong password must throw. fail runs only if the
            // connection is accepted, and the error code must be access denied rather than some
            // other failure.
            new CliCommon().clientConnect(new String[] { "-host", "127.0.0.1", "-port", String.valueOf(server.httpPort),
                    "-rns", "root/cimv2", "-uname", "u", "-pwd", "wrong" });
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_ACCESS_DENIED, e.getID());
        }
    }
}
