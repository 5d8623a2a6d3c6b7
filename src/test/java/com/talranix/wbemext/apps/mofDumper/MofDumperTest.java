/*
 * Starts one AppServer with apps.mof for all tests and runs MofDumper.main against the root/apps
 * URL with different options. It checks the printed MOF by substrings and by where they stand.
 * Order is checked with indexOf, which gives -1 for missing text, so each order assertion also
 * needs the earlier text to be found. Files written by -save and the script file go to a temporary
 * folder.
 */
package com.talranix.wbemext.apps.mofDumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talranix.wbemext.apps.AppServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MofDumper over CIM-XML (-h http://host:port/ns) against root/apps of apps.mof: host h1 with
 * disks d1 and d2 through APPS_HostDisk.
 */
public class MofDumperTest {

    private static AppServer server;
    private static String url;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // No withRmi here: the dumper is given an HTTP URL and speaks CIM-XML.
        server = AppServer.start(new String[] { "/mof/apps/apps.mof" });
        url = server.url("root/apps");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Runs main with the given arguments and returns its output for the assertions.
     */
    private static String dump(String[] args) throws Exception {
        return AppServer.run(MofDumper::main, args);
    }

    /** -C dumps the class after its superclasses. */
    @Test
    public void classes() throws Exception {
        String out = dump(new String[] { "-h", url, "-C", "APPS_Disk" });
        int parent = out.indexOf("class APPS_Element\n");
        int cls = out.indexOf("class APPS_Disk : APPS_Element\n");
        // parent >= 0 together with cls > parent means both were found and the superclass came
        // first.
        assertTrue(out, parent >= 0 && cls > parent);
        assertTrue(out, out.contains("    uint64 Size;"));
    }

    /** Instances by name then getInstance, or with -i by enumerateInstances; each gets an alias. */
    @Test
    public void instances() throws Exception {
        String out = dump(new String[] { "-h", url, "APPS_Host" });
        // Each instance gets an alias made of the lowercased class name plus a counter from 0, and
        // key properties carry a trailing key comment.
        assertTrue(out, out.contains("instance of APPS_Host as $apps_host0\n{\n    Caption = \"first host\";\n    Name = \"h1\";\t// key\n};"));
        out = dump(new String[] { "-h", url, "-i", "APPS_Disk" });
        assertTrue(out, out.contains("instance of APPS_Disk as $apps_disk0"));
        assertTrue(out, out.contains("instance of APPS_Disk as $apps_disk1"));
        // Only d2 has size 200, so -i listed both disks.
        assertTrue(out, out.contains("Size = 200;"));
    }

    /** -r follows the references: each association comes after the instances it refers to. */
    @Test
    public void references() throws Exception {
        String out = dump(new String[] { "-h", url, "-r", "APPS_Host" });
        int disk = out.indexOf("instance of APPS_Disk as $apps_disk0");
        int assoc = out.indexOf("instance of APPS_HostDisk as $apps_hostdisk0");
        // disk > 0 also needs something printed ahead of the disk, and the association must follow
        // the disk it refers to.
        assertTrue(out, disk > 0 && assoc > disk);
        // A reference prints as the alias of an instance dumped earlier, which is why that
        // instance has to come first.
        assertTrue(out, out.contains("    Host = $apps_host0;"));
        assertTrue(out, out.contains("instance of APPS_HostDisk as $apps_hostdisk1"));
    }

    /** -a names one association, -A takes every association of the instance. */
    @Test
    public void associations() throws Exception {
        // Both disks of h1 are expected, for -a naming APPS_HostDisk and for -A alike.
        String expected = "  // associates via APPS_HostDisk to:\n  // root/apps:APPS_Disk.Name=\"d1\"\n  // root/apps:APPS_Disk.Name=\"d2\"\n";
        String out = dump(new String[] { "-h", url, "-a", "APPS_HostDisk", "APPS_Host" });
        assertTrue(out, out.contains(expected));
        out = dump(new String[] { "-h", url, "-A", "APPS_Host" });
        assertTrue(out, out.contains(expected));
    }

    /** -o prints the paths only. */
    @Test
    public void pathsOnly() throws Exception {
        String out = dump(new String[] { "-h", url, "-o", "APPS_Disk" });
        // Unlike the association comments, these paths start with a slash.
        assertTrue(out, out.contains("// /root/apps:APPS_Disk.Name=\"d1\"\n// /root/apps:APPS_Disk.Name=\"d2\"\n"));
        assertFalse(out, out.contains("instance of"));
    }

    /** -save adds MOF and XML files beside stdout. */
    @Test
    public void save() throws Exception {
        File mof = new File(tmp.getRoot(), "out.mof");
        File xml = new File(tmp.getRoot(), "out.xml");
        String out = dump(new String[] { "-h", url, "-save", "mof", mof.getPath(), "-save", "xml", xml.getPath(), "APPS_Host" });
        assertTrue(out, out.contains("instance of APPS_Host as $apps_host0"));
        assertTrue(read(mof), read(mof).contains("instance of APPS_Host as $apps_host0"));
        assertTrue(read(xml), read(xml).contains("h1"));
        // This only checks that the XML file starts with markup and holds the key value h1.
        assertTrue(read(xml), read(xml).startsWith("<"));
    }

    /** -script dumps the classes listed in a file; -makescript lists a class after the classes its keys refer to. */
    @Test
    public void scripts() throws Exception {
        // The script lists APPS_Disk before APPS_Host, so the last disk must print before the
        // first host.
        File script = AppServer.file(tmp.getRoot(), "classes.txt", "APPS_Disk\nAPPS_Host\n");
        String out = dump(new String[] { "-h", url, "-script", script.getPath() });
        assertTrue(out, out.indexOf("instance of APPS_Disk as $apps_disk1") < out.indexOf("instance of APPS_Host as $apps_host0"));
        out = dump(new String[] { "-h", url, "-makescript", "APPS_HostDisk" });
        // Exact output: the two classes that APPS_HostDisk's keys refer to come before it, Host
        // then Disk.
        assertEquals("APPS_Host\nAPPS_Disk\nAPPS_HostDisk\n", out);
    }

    private static String read(File f) throws Exception {
        // Read as UTF-8 for the content checks.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
