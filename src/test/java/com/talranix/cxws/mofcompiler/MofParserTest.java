/*
 * Runs MofParser on small MOF files written to a temporary folder, then inspects the classes it
 * defined through the static CxNamespace registry. That registry outlives each parse and each
 * test, which is why every test picks its own namespace names and why a later file can use a class
 * defined by an earlier one. The tests cover includes and the file:line recorded for each class,
 * literal scanning, provider binding through instances in root/reflection, and error reports.
 * Errors are read back by swapping System.err around a parse call, whose boolean result is false
 * on failure.
 */
package com.talranix.cxws.mofcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxType;
import com.talranix.cxws.Provider;
import com.talranix.cxws.providers.reflection.NamespaceProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.wbem.cim.UnsignedInt16;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MofParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String QUALIFIERS =
        "qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride, ToSubclass);\n"
        + "qualifier ValueMap : string[], Scope(property, method, parameter);\n"
        + "qualifier In : boolean = true, Scope(parameter);\n"
        + "qualifier Out : boolean = false, Scope(parameter);\n"
        + "qualifier EmbeddedObject : boolean = false, Scope(property, parameter, method);\n";

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Creates the sub folder, so that base.mof sits on the relative path that main.mof's
        // include names.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return f;
    }

    /** Parses f and returns what was printed on System.err meanwhile; ok tells the result. */
    private static String parseCapturingErr(File f, boolean[] ok) throws Exception {
        // The real stream is kept so the finally block can put it back even if parse throws;
        // otherwise later tests would print into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            // Error text still reaches System.err under NOISE_SILENCE, as
            // errorsStopTheParseWithFileAndLine relies on.
            ok[0] = MofParser.parse(f, MofParser.NOISE_SILENCE);
        } finally {
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    public void compilesMofWithIncludes() throws Exception {
        write("sub/base.mof",
              "// included\n"
              + "class T_Base {\n"
              + "    [Key] string Id;\n"
              + "};\n");
        File main = write("main.mof",
              "#pragma namespace(\"test/mofparser\")\n"
              + QUALIFIERS
              + "#pragma include(\"sub/base.mof\")\n"
              + "class T_Derived : T_Base\n"
              + "{\n"
              + "    [ValueMap {\"1\", \"10\"}] uint16 Level = 0x0A;\n"
              + "    T_Base REF Other;\n"
              + "    [EmbeddedObject] string Payload;\n"
              + "    sint8 Do([In] string Arg, [Out] string Results[]);\n"
              + "};\n");

        // main is used here so the static measureMemory flag takes effect. The counter is compared
        // with its value before the run because it is static and earlier parses may already have
        // added to it.
        int before = MofParser.totalClassMemory;
        MofParser.measureMemory = true;
        try {
            MofParser.main(new String[] { main.getPath() });
        } finally {
            // The flag is static, so it is cleared in finally to keep it from leaking into other
            // tests.
            MofParser.measureMemory = false;
        }
        assertTrue(MofParser.totalClassMemory > before);

        CxNamespace ns = CxNamespace.getExistingNamespace("test/mofparser");
        CxClass base = ns.getClass("T_Base");
        // The lower-case name still finds T_Derived, so class lookup ignores case.
        CxClass derived = ns.getClass("t_derived");
        assertSame(base, derived.getSuperclass());
        assertTrue(base.getMofWhere(), base.getMofWhere().endsWith("sub/base.mof:2"));
        assertTrue(derived.getMofWhere(), derived.getMofWhere().endsWith("main.mof:8"));
        assertEquals(1, derived.getKeyPropertyCount());
        // 0x0A is stored as UnsignedInt16(10) because Level is declared uint16.
        assertEquals(new UnsignedInt16(10), derived.getProperty("Level").getDefaultValue());
        // A REF property's type is the very reference-type object of the referenced class, not an
        // equal copy.
        assertSame(base.getReferenceType(), derived.getProperty("Other").getType());
        // The EmbeddedObject qualifier turns a plain string property into an embedded type.
        assertTrue(derived.getProperty("Payload").getType().isEmbeddedType());
        CxMethod m = derived.getMethod("Do");
        assertSame(CxType.SINT8, m.getReturnType());
        // Only Results is an output parameter, and because it is declared Results[] its type is
        // the string array type.
        assertEquals(1, m.getOutputParameterCount());
        assertEquals(CxType.STRING.getArrayType(), m.getOutputParameters()[0].getType());

        // What follows an include on its line comes after the included file.
        File sameLine = write("sameline.mof", "#pragma namespace(\"test/mofparser2\")\n" + QUALIFIERS
              + "#pragma include(\"sub/base.mof\") class T_After : T_Base { };\n");
        assertTrue(MofParser.parse(sameLine, MofParser.NOISE_SILENCE));
        CxClass after = CxNamespace.getExistingNamespace("test/mofparser2").getClass("T_After");
        assertTrue(after.getMofWhere(), after.getMofWhere().endsWith("sameline.mof:7"));
    }

    @Test
    public void scansLiterals() throws Exception {
        File f = write("literals.mof",
              "#pragma namespace(\"test/literals\")\n"
              + "/* integers in several radixes,\n   reals, characters and strings */\n"
              + "class T_Literals {\n"
              + "    sint32 Hex = 0x1F; sint32 Bin = 101b; sint32 Oct = 017; sint32 Neg = -5;\n"
              + "    real64 Real = 1.5e2; char16 C = '\\n';\n"
              + "    string S = \"a\\\"b\" \"\\x41\";  // adjacent strings join\n"
              + "};\n");
        // Worked values: 0x1F is 31, 101b is binary 5, the leading zero in 017 makes it octal 15,
        // and 1.5e2 is 150.0. The sint32 properties come back as Integer, real64 as Double and
        // char16 as Character.
        assertTrue(MofParser.parse(f, MofParser.NOISE_SILENCE));
        CxClass cc = CxNamespace.getExistingNamespace("test/literals").getClass("T_Literals");
        assertEquals(Integer.valueOf(31), cc.getProperty("Hex").getDefaultValue());
        assertEquals(Integer.valueOf(5), cc.getProperty("Bin").getDefaultValue());
        assertEquals(Integer.valueOf(15), cc.getProperty("Oct").getDefaultValue());
        assertEquals(Integer.valueOf(-5), cc.getProperty("Neg").getDefaultValue());
        assertEquals(Double.valueOf(150.0), cc.getProperty("Real").getDefaultValue());
        assertEquals(Character.valueOf('\n'), cc.getProperty("C").getDefaultValue());
        // The escaped quote stays in the value, and the two adjacent string literals join into one
        // value ending in A.
        assertEquals("a\"bA", cc.getProperty("S").getDefaultValue());
    }

    @Test
    public void instancesBindProvidersThroughAliasesAndObjectPaths() throws Exception {
        // Loads the default schema into a fresh repository folder, which supplies the
        // Cxws_Provider and Cxws_ClassToProvider classes in root/reflection that the MOF instances
        // below use.
        DefaultSchema.load(tmp.newFolder("repository"));
        // T_A is bound directly through the provider's ClassName. T_B is bound through a
        // Cxws_ClassToProvider association whose Antecedent is the alias $p and whose Dependent is
        // an object path string naming T_B.
        File f = write("bind.mof",
              "#pragma namespace(\"test/binding\")\n"
              + "class T_A { string X; };\n"
              + "class T_B { string X; };\n"
              + "#pragma namespace(\"root/reflection\")\n"
              + "instance of Cxws_Provider as $p {\n"
              + "    JavaName = \"com.talranix.cxws.providers.reflection.NamespaceProvider\";\n"
              + "    NamespaceName = \"test/binding\"; ClassName = \"T_A\";\n"
              + "};\n"
              + "instance of Cxws_ClassToProvider {\n"
              + "    Antecedent = $p;\n"
              + "    Dependent = \"root/reflection:Cxws_Class.NamespaceName=\\\"test/binding\\\",Name=\\\"T_B\\\"\";\n"
              + "};\n");
        assertTrue(MofParser.parse(f, MofParser.NOISE_SILENCE));
        CxNamespace ns = CxNamespace.getExistingNamespace("test/binding");
        Provider a = ns.getClass("T_A").getProvider();
        Provider b = ns.getClass("T_B").getProvider();
        assertTrue(a instanceof NamespaceProvider);
        assertTrue(b instanceof NamespaceProvider);
        // Both bindings name the same Java class, yet each class gets its own provider object.
        assertTrue(a != b);
    }

    @Test
    public void errorsStopTheParseWithFileAndLine() throws Exception {
        boolean[] ok = new boolean[1];
        File syntax = write("syntax.mof",
              "#pragma namespace(\"test/errors\")\n"
              + "class T_Good { string A; };\n"
              + "class T_Bad { string A };\n"
              + "class T_Never { string A; };\n");
        String err = parseCapturingErr(syntax, ok);
        assertFalse(ok[0]);
        assertTrue(err, err.contains("syntax.mof:3"));
        assertTrue(CxNamespace.getExistingNamespace("test/errors").getClassOrNull("T_Never") == null);

        // Kee has no qualifier declaration in this file, and the message names the line of the
        // qualified property.
        File undeclared = write("undeclared.mof",
              "#pragma namespace(\"test/errors\")\n"
              + "class T_Other {\n"
              + "    [Kee] string A;\n"
              + "};\n");
        err = parseCapturingErr(undeclared, ok);
        assertFalse(ok[0]);
        assertTrue(err, err.contains("undeclared.mof:3: Qualifier Kee is not declared"));

        File missing = write("missing.mof", "#pragma include(\"nowhere.mof\")\n");
        err = parseCapturingErr(missing, ok);
        assertFalse(ok[0]);
        assertTrue(err, err.contains("missing.mof:1: Cannot include nowhere.mof"));
    }

    @Test
    public void errorsNameTheFirstLineOfTheClassOrInstance() throws Exception {
        boolean[] ok = new boolean[1];
        // T_One is defined before the error, and because the registry persists it is still there
        // when property.mof uses it.
        File unknown = write("unknown.mof",
              "#pragma namespace(\"test/errorlines\")\n"
              + "class T_One { string A; };\n"
              + "instance of T_Nope {\n"
              + "    A = \"a\";\n"
              + "};\n");
        String err = parseCapturingErr(unknown, ok);
        assertFalse(ok[0]);
        assertTrue(err, err.contains("unknown.mof:3: Unknown class T_Nope"));

        File property = write("property.mof",
              "#pragma namespace(\"test/errorlines\")\n\n"
              + "instance of T_One\n{\n    B = \"b\";\n};\n\n\n\n"
              + "class T_Two { string A; };\n");
        err = parseCapturingErr(property, ok);
        assertFalse(ok[0]);
        assertTrue(err, err.contains("property.mof:3: Class T_One has no property B"));

        File superclass = write("superclass.mof",
              "#pragma namespace(\"test/errorlines\")\n"
              + "class T_Three : T_Nope\n{\n    string A;\n};\n");
        err = parseCapturingErr(superclass, ok);
        assertFalse(ok[0]);
        assertTrue(err, err.contains("superclass.mof:2: Unknown class T_Nope"));
    }
}
