/*
 * Runs in-process on the repository. It loads the generic schema and the server-profile bindings
 * once, then checks the cimom's conformance and communication-mechanism associations in interop,
 * and that creating a CIM_Namespace instance makes a real namespace. The repository location is
 * set to a temporary folder only when no location is already configured. The MOF files are parsed
 * only when their namespace or provider binding is missing, so setup works whether or not other
 * tests in the same JVM loaded them first.
 */
package com.talranix.providers.cxwsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.mofcompiler.MofParser;
import com.talranix.cxws.providers.repository.RepositoryProvider;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's own description (SMI-S Server profile) in interop, from the default schema and the
 * server-profile provider bindings.
 */
public class ServerProfileTest {
    @ClassRule
    public static TemporaryFolder repository = new TemporaryFolder();

    /**
     * Set once in schema() and shared by all tests and by all().
     */
    private static CxNamespace interop;

    @BeforeClass
    public static void schema() {
        // An outer repository setting is kept. Otherwise the temporary folder becomes the
        // repository.
        if (System.getProperty(RepositoryProvider.REPOSITORY_PROPERTY) == null) {
            System.setProperty(RepositoryProvider.REPOSITORY_PROPERTY, repository.getRoot().getPath());
        }
        ClassLoader cl = ServerProfileTest.class.getClassLoader();
        if (CxNamespace.getExistingNamespaceOrNull("root/reflection") == null) {
            // root/reflection exists only after the generic schema is loaded, so its absence
            // triggers the parse. parse must report success.
            assertTrue(MofParser.parse(cl.getResource("mof/cxws/cxws-generic.mof"), 0));
        }
        interop = CxNamespace.getInteropNamespace();
        // A CXWS_Cimom class with no provider means the bindings have not been loaded yet.
        if (interop.getExpectedClass("CXWS_Cimom").getProvider() == null) {
            assertTrue(MofParser.parse(cl.getResource("mof/cxws/bindings-server.mof"), 0));
        }
    }

    /**
     * Gathers every instance of the class into a raw list. ALWAYS is both the enumeration
     * condition and the collector's condition, so nothing is filtered out.
     */
    private static ArrayList all(String className) {
        ArrayList l = new ArrayList();
        interop.getExpectedClass(className).getAllInstances(CxCondition.ALWAYS,
            InstanceReceiver.collector(CxCondition.ALWAYS, l));
        return l;
    }

    @Test
    public void cimomConformsToTheServerProfile() {
        ArrayList l = all("CXWS_CimomConformsToServerProfile");
        // Exactly one conformance association, whose two ends are checked below.
        assertEquals(1, l.size());
        CxInstance conforms = (CxInstance) l.get(0);
        CxInstance profile = (CxInstance) conforms.getExpected("ConformantStandard");
        assertEquals("Server", profile.getExpected("RegisteredName"));
        assertEquals("CXWS:ServerProfile", profile.getExpected("InstanceID"));
        CxInstance cimom = (CxInstance) conforms.getExpected("ManagedElement");
        // The managed end is the very instance that CimomProvider hands out. Its
        // SystemCreationClassName ties it to the server computer system.
        assertEquals(CimomProvider.getCimomInstance(), cimom);
        assertEquals(ComputerSystemProvider.CXWS_SERVER_COMPUTER_SYSTEM, cimom.getExpected("SystemCreationClassName"));

        l = all("CXWS_CommMechanismForManager");
        assertEquals(1, l.size());
        // One manager-mechanism association, whose Dependent end is the "cim-xml" mechanism.
        assertEquals("cim-xml", ((CxInstance) ((CxInstance) l.get(0)).getExpected("Dependent")).getExpected("Name"));
    }

    @Test
    public void namespacesAreListedAndCanBeCreated() throws Exception {
        CxClass cc = interop.getExpectedClass("CIM_Namespace");
        CxProperty name = cc.getExpectedProperty("Name");
        // Giving only Name is enough: the namespace then exists, and CreationClassName is filled
        // in by the class.
        CxInstance created = cc.createInstance(new CxProperty.Assignment[] {
            new CxProperty.Assignment(name, "test/serverProfileNew")});
        assertNotNull(CxNamespace.getExistingNamespaceOrNull("test/serverProfileNew"));
        assertEquals("CIM_Namespace", created.getExpected("CreationClassName"));
        try {
            // Creating the same name a second time must raise AlreadyExistsException. The empty
            // catch is the passing path.
            cc.createInstance(new CxProperty.Assignment[] {new CxProperty.Assignment(name, "test/serverProfileNew")});
            fail("namespace created twice");
        } catch (AlreadyExistsException expected) {
        }

        // Other tests in the same JVM may add namespaces, so the check is that the new one is
        // among the Dependent ends, not a count.
        boolean listed = false;
        ArrayList l = all("CXWS_NamespaceInManager");
        for (int i = 0; i < l.size(); i++) {
            CxInstance ns = (CxInstance) ((CxInstance) l.get(i)).getExpected("Dependent");
            listed |= "test/serverProfileNew".equals(ns.getExpected("Name"));
        }
        assertTrue(listed);
    }
}
