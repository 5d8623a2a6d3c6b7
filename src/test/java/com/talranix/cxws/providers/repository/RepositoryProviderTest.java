/*
 * Checks that the repository provider writes instances to files under its root folder and reads
 * them back in a new JVM. The first test stores one instance, inspects the single file, then
 * starts Restart in a child JVM that rebuilds the schema from the same MOF files and prints what
 * it finds. The second test stores a self-referencing association in the same folder and asks for
 * associators of one end.
 */
package com.talranix.cxws.providers.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.AssociatorReceiver;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.mofcompiler.DefaultSchema;
import com.talranix.cxws.mofcompiler.MofParser;
import com.talranix.utils.ChildJvm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Key qualifier is declared here because this file is parsed on its own, without the
     * default schema.
     */
    static final String CLASS_MOF =
        "#pragma namespace(\"test/repository\")\n"
        + "qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride, ToSubclass);\n"
        + "class T_Stored {\n"
        + "    [Key] string Id;\n"
        + "    string systemName;\n"
        + "    string password;\n"
        + "};\n";

    /**
     * The binding gives no root folder; the provider it names takes its root from the repository
     * property, which Restart sets first.
     */
    static final String BINDING_MOF =
        "#pragma namespace(\"root/reflection\")\n"
        + "instance of Cxws_Provider {\n"
        + "    JavaName = \"com.talranix.cxws.providers.repository.ObfuscatingRepositoryProvider\";\n"
        + "    NamespaceName = \"test/repository\";\n"
        + "    ClassName = \"T_Stored\";\n"
        + "};\n";

    /**
     * A server start with cxws.repository.root = args[0]: the default schema, the class and its
     * binding; prints the stored instances.
     */
    public static class Restart {
        /**
         * The order matters. The property is set before anything loads, and the class MOF is
         * parsed before the binding that names the class. Exit code 1 tells the parent that a
         * parse failed.
         */
        public static void main(String[] args) throws Exception {
            System.setProperty(RepositoryProvider.REPOSITORY_PROPERTY, args[0]);
            DefaultSchema.load(new File(args[0]));
            if (!MofParser.parse(new File(args[1]), MofParser.NOISE_FATAL_ONLY)
                || !MofParser.parse(new File(args[2]), MofParser.NOISE_FATAL_ONLY)) {
                System.exit(1);
            }
            CxClass cc = CxNamespace.getExistingNamespace("test/repository").getClass("T_Stored");
            List l = new ArrayList();
            cc.getAllInstances(CxCondition.ALWAYS, InstanceReceiver.collector(CxCondition.ALWAYS, l));
            for (Iterator it = l.iterator(); it.hasNext(); ) {
                CxInstance inst = (CxInstance) it.next();
                // Prints one "Id password" line per stored instance. The parent expects "a
                // secret", so the password read back from disk must equal the value that was
                // stored.
                System.out.println(inst.get("Id") + " " + inst.get("password"));
            }
        }
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return f;
    }

    @Test
    public void instancesOutliveARestart() throws Exception {
        File root = tmp.newFolder("repository");
        File classMof = write("stored.mof", CLASS_MOF);
        assertTrue(MofParser.parse(classMof, MofParser.NOISE_FATAL_ONLY));
        CxClass cc = CxNamespace.getExistingNamespace("test/repository").getClass("T_Stored");
        // The root the binding gets from cxws.repository.root in the restarted server.
        cc.setProvider(new ObfuscatingRepositoryProvider(cc, root));
        cc.createInstance(new CxProperty.Assignment[] {
            new CxProperty.Assignment(cc.getProperty("Id"), "a"),
            new CxProperty.Assignment(cc.getProperty("systemName"), "host"),
            new CxProperty.Assignment(cc.getProperty("password"), "secret") });

        // One file under root/<namespace>/<class>; the password is not kept in clear.
        File[] files = new File(root, "test/repository/T_Stored").listFiles();
        assertEquals(1, files.length);
        // The file is read as UTF-8 text, and the plain value must not appear in it.
        assertFalse(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("secret"));

        // A separate JVM starts with nothing in memory, so the instance can only come from the
        // files under root. Its arguments are the root, then the class MOF, then the binding MOF.
        ChildJvm run = ChildJvm.run(tmp.getRoot(), null, null, Restart.class.getName(), root.getPath(),
                                    classMof.getPath(), write("binding.mof", BINDING_MOF).getPath());
        // The child's stderr is the failure message, so a failed start shows why.
        assertEquals(run.err, 0, run.exitCode);
        // trim drops the line break that println adds.
        assertEquals("a secret", run.out.trim());
    }

    @Test
    public void associatorsOfAClassLinkedToItselfAreFound() throws Exception {
        // X_Link associates X_Item with X_Item, so both of its references point at the same class.
        assertTrue(MofParser.parse(write("link.mof", "#pragma namespace(\"test/link\")\n"
            + "qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride, ToSubclass);\n"
            + "qualifier Association : boolean = false, Scope(association), Flavor(DisableOverride, ToSubclass);\n"
            + "class X_Item { [Key] string Name; };\n"
            + "[Association] class X_Link { [Key] X_Item REF Left; [Key] X_Item REF Right; };\n"), MofParser.NOISE_FATAL_ONLY));
        CxNamespace ns = CxNamespace.getExistingNamespace("test/link");
        CxClass item = ns.getClass("X_Item"), link = ns.getClass("X_Link");
        File root = tmp.newFolder("links");
        // Both providers share one root; their files are kept apart by the class subfolder.
        item.setProvider(new ObfuscatingRepositoryProvider(item, root));
        link.setProvider(new ObfuscatingRepositoryProvider(link, root));
        CxInstance apple = item.createInstance(new CxProperty.Assignment[] { new CxProperty.Assignment(item.getProperty("Name"), "apple") });
        CxInstance pear = item.createInstance(new CxProperty.Assignment[] { new CxProperty.Assignment(item.getProperty("Name"), "pear") });
        link.createInstance(new CxProperty.Assignment[] {
            new CxProperty.Assignment(link.getProperty("Left"), apple),
            new CxProperty.Assignment(link.getProperty("Right"), pear) });

        // Left=apple || Right=apple fixes neither key, so every stored link is read.
        List far = new ArrayList();
        // Finds the links that refer to apple, and the receiver passes on the instance at the far
        // end of each.
        apple.getReferences(null, null, true, new AssociatorReceiver(apple, null, null, InstanceReceiver.collector(CxCondition.ALWAYS, far)));
        // Only pear comes back; apple, which sits on the Left end of the same link, is not
        // reported as its own associator.
        assertEquals(List.of(pear), far);
    }
}
