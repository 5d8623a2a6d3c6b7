/*
 * Checks that StreamingCimomImpl streams the instance names of a class and its subclass, and that
 * a provider throwing part way reaches the client as a pending partial failure rather than ending
 * the enumeration. The test compiles a small MOF namespace once per JVM, gives Test_Disk a
 * provider that yields "a" and then throws, and Test_BigDisk one that yields "b" and "c". It reads
 * the stream through EnumerationByChunks, keeping names and failures apart, and unexports the
 * remote object at the end.
 */
package com.talranix.cxws.cimom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.cxws.mofcompiler.MofParser;
import com.talranix.wbemext.client.EnumerationByChunks;

import java.io.File;
import java.io.FileWriter;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wbem.cim.CIMObjectPath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamingCimomImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The provider hands each name to the receiver as a one-key instance and only throws after all
     * of them, so those instances are already delivered when it fails.
     */
    private static Provider provider(final CxClass cc, final String[] names, final boolean fail) {
        return new Provider() {
            public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
                for (int i = 0; i < names.length; i++)
                    r.test(new CxInstance(cc, new Object[] { names[i] }));
                if (fail)
                    throw new IllegalStateException("disk array gone");
            }
        };
    }

    /**
     * A provider failing half way reaches the client as a partial failure naming its class, and
     * the enumeration goes on with the other classes.
     */
    @Test
    public void partialFailureReachesTheClientAndTheRestFollows() throws Exception {
        // Namespaces are kept in static state, so the MOF is compiled only if an earlier run in
        // this JVM has not made it yet.
        CxNamespace ns = CxNamespace.getExistingNamespaceOrNull("test/streaming");
        if (ns == null) {
            File mof = tmp.newFile("streaming.mof");
            FileWriter w = new FileWriter(mof);
            w.write("#pragma namespace(\"test/streaming\")\n"
                    + "qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride, ToSubclass);\n"
                    + "class Test_Disk { [Key] string Name; };\n"
                    + "class Test_BigDisk : Test_Disk { };\n");
            w.close();
            // parse must report success; only errors are printed.
            assertTrue(MofParser.parse(mof, MofParser.NOISE_ERROR_ONLY));
            ns = CxNamespace.getExistingNamespace("test/streaming");
        }
        CxClass disk = ns.getClass("Test_Disk");
        CxClass big = ns.getClass("Test_BigDisk");
        disk.setProvider(provider(disk, new String[] { "a" }, true));
        big.setProvider(provider(big, new String[] { "b", "c" }, false));

        StreamingCimomImpl cimom = new StreamingCimomImpl();
        try {
            EnumerationByChunks e = new EnumerationByChunks(cimom.enumerate("test/streaming",
                    "Test_Disk", true, false, true, false, false, false, null));
            e.recognized();
            Set names = new HashSet();
            List failures = new ArrayList();
            // Each turn takes either a pending failure or the next name; the loop ends only if
            // getPendingException hands out each failure once.
            while (e.hasMoreElements()) {
                Throwable t = e.getPendingException();
                if (t != null)
                    failures.add(t);
                else
                    names.add(((CIMObjectPath) e.nextElement()).getKey("Name").getValue().getValue());
            }
            // "a" still arrives although its provider failed after it, and the subclass names
            // follow.
            assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "a", "b", "c" })), names);
            assertEquals(1, failures.size());
            PartialFailureException pfe = (PartialFailureException) failures.get(0);
            // The failure names the failing provider's class as namespace:class.
            assertEquals("test/streaming:Test_Disk", pfe.getAffectedClassName());
        } finally {
            // Forced unexport, so the RMI export does not outlive the test even if the enumeration
            // failed.
            UnicastRemoteObject.unexportObject(cimom, true);
        }
    }
}
