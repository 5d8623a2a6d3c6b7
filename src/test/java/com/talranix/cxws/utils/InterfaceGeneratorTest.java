/*
 * Generates provider interfaces for two CIM classes in a child JVM and then compiles the generated
 * sources. The child runs Generate's main with pairs of namespace and class names, and the files
 * it writes appear in the temporary folder. The test reads them from there and passes them to the
 * system Java compiler with the test's own class path. The second class's interface refers to the
 * first's, so both must be generated and compiled together.
 */
package com.talranix.cxws.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.mofcompiler.DefaultSchema;
import com.talranix.cxws.providers.reflection.ClassProvider;
import com.talranix.utils.ChildJvm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterfaceGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Calls Cxws_Class.GenerateProviderInterface for each namespace/class pair of args. */
    public static class Generate {
        public static void main(String[] args) throws Exception {
            // The relative path puts the repository in the directory the child JVM runs in.
            DefaultSchema.load(new File("repository"));
            CxClass reflection = CxNamespace.getExistingNamespace("root/reflection").getClass("Cxws_Class");
            ClassProvider provider = (ClassProvider) reflection.getProvider();
            // Arguments come in namespace and class pairs, so i steps by two.
            for (int i = 0; i < args.length; i += 2) {
                CxClass cc = CxNamespace.getExistingNamespace(args[i]).getClass(args[i + 1]);
                // The method is invoked on the Cxws_Class instance that describes cc, with one
                // string argument, and the first result value is printed.
                Object[] result = reflection.getMethod("GenerateProviderInterface")
                    .invoke(provider.makeInstance(cc), new Object[] { "unused" });
                System.out.println(result[0]);
            }
        }
    }

    @Test
    public void generatedProviderInterfacesCompile() throws Exception {
        ChildJvm run = ChildJvm.run(tmp.getRoot(), null, null, Generate.class.getName(),
                                    "root/cimv2", "CIM_ManagedElement", "root/cimv2", "CIM_RegisteredProfile");
        // If the child exits non-zero, its standard error becomes the failure message.
        assertEquals(run.err, 0, run.exitCode);
        File generated = new File(tmp.getRoot(), "RegisteredProfileProviderInterface.java");
        String text = new String(Files.readAllBytes(generated.toPath()), StandardCharsets.UTF_8);
        // These lines check that a ValueMap entry becomes an UnsignedInt16 constant and that the
        // subclass interface links to its superclass's interface.
        assertTrue(text, text.contains("UnsignedInt16 REGISTERED_ORGANIZATION_OTHER = new UnsignedInt16(1);"));
        assertTrue(text, text.contains("CxClass _super = ManagedElementProviderInterface._class;"));

        // A return code of 0 means the compiler accepted both files.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", tmp.newFolder("classes").getPath(),
            "-cp", System.getProperty("java.class.path"), generated.getPath(),
            new File(tmp.getRoot(), "ManagedElementProviderInterface.java").getPath());
        assertEquals(0, rc);
    }
}
