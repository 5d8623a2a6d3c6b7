/*
 * Checks that MofDistiller's output for a namespace is complete enough to rebuild that namespace.
 * The test compiles a small MOF into a fresh repository, distills namespace test/distill to text,
 * and has a child JVM parse only that text and distill the namespace again. The two outputs must
 * be identical. The child JVM is needed because the namespace already exists in this one, and a
 * fresh process shows the distilled text stands on its own.
 */
package com.talranix.cxws.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.mofcompiler.DefaultSchema;
import com.talranix.cxws.mofcompiler.MofParser;
import com.talranix.utils.ChildJvm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MofDistillerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The MOF covers qualifier declarations with scopes and flavors, escaped quotes inside a
     * string, inheritance, a ValueMap and Values pair with a default value, an array, a reference,
     * a method with In and Out parameters, and a Cxws_Provider instance in root/reflection that
     * ties ClassProvider to T_Thing.
     */
    static final String MOF =
        "#pragma namespace(\"test/distill\")\n"
        + "qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride, ToSubclass);\n"
        + "qualifier Description : string = null, Scope(any), Flavor(Translatable);\n"
        + "qualifier ValueMap : string[], Scope(property, method, parameter);\n"
        + "qualifier Values : string[], Scope(property, method, parameter);\n"
        + "qualifier In : boolean = true, Scope(parameter);\n"
        + "qualifier Out : boolean = false, Scope(parameter);\n"
        + "[Description(\"a base\")]\n"
        + "class T_Base {\n"
        + "    [Key, Description(\"the \\\"id\\\"\")] string Id;\n"
        + "};\n"
        + "class T_Thing : T_Base {\n"
        + "    [ValueMap {\"1\", \"2\"}, Values {\"One\", \"Two\"}] uint16 Kind = 2;\n"
        + "    string Tags[];\n"
        + "    T_Base REF Peer;\n"
        + "    uint32 Run([In] string Arg, [In(false), Out] string Results[]);\n"
        + "};\n"
        + "#pragma namespace(\"root/reflection\")\n"
        + "instance of Cxws_Provider {\n"
        + "    JavaName = \"com.talranix.cxws.providers.reflection.ClassProvider\";\n"
        + "    NamespaceName = \"test/distill\";\n"
        + "    ClassName = \"T_Thing\";\n"
        + "};\n";

    /** A fresh server that loads only the distilled MOF, then distills the namespace again. */
    public static class ReadBack {
        public static void main(String[] args) throws Exception {
            // A failed parse ends the child with exit code 1, which the test reports along with
            // the child's standard error.
            if (!MofParser.parse(new File(args[0]), MofParser.NOISE_FATAL_ONLY)) {
                System.exit(1);
            }
            // Distills to standard output, which the parent compares with its own distilled text.
            new MofDistiller(CxNamespace.getExistingNamespace(args[1]), System.out, false).distill();
        }
    }

    /**
     * Writes the text as UTF-8 into the temporary folder and returns the file, which the parser
     * and the child JVM then read.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return f;
    }

    @Test
    public void distilledNamespaceReadsBackIntoTheSameClasses() throws Exception {
        DefaultSchema.load(tmp.newFolder("repository"));
        assertTrue(MofParser.parse(write("thing.mof", MOF), MofParser.NOISE_FATAL_ONLY));

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, and the bytes are decoded with the charset they were encoded with, so
        // buf holds all of the output unchanged.
        PrintStream s = new PrintStream(buf, true, "UTF-8");
        new MofDistiller(CxNamespace.getExistingNamespace("test/distill"), s, false).distill();
        String distilled = buf.toString("UTF-8");
        // The Cxws_Provider instance from the MOF must show up in the output as an instance of
        // CXWS_ClassToProvider.
        assertTrue(distilled, distilled.contains("instance of CXWS_ClassToProvider"));

        ChildJvm run = ChildJvm.run(tmp.getRoot(), null, null, ReadBack.class.getName(),
                                    write("distilled.mof", distilled).getPath(), "test/distill");
        assertEquals(run.err, 0, run.exitCode);
        // The second distillation must reproduce the first character for character, so anything
        // the distiller drops or writes differently fails here.
        assertEquals(distilled, run.out);
    }
}
