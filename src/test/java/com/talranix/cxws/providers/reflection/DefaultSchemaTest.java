/*
 * Loads the default schema into a fresh repository once for the class. It then checks through
 * root/reflection that the reflected classes match exactly the classes every live namespace holds,
 * that the expected providers and a single registered profile are present, and that a
 * Cxws_Namespace instance answers the GetClassNames method.
 */
package com.talranix.cxws.providers.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.mofcompiler.DefaultSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultSchemaTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void load() throws Exception {
        DefaultSchema.load(tmp.newFolder("repository"));
    }

    /**
     * Collects every instance the class's provider reports, with ALWAYS as both the query and the
     * collector condition.
     */
    private static List instances(CxClass cc) {
        List l = new ArrayList();
        cc.getAllInstances(CxCondition.ALWAYS, InstanceReceiver.collector(CxCondition.ALWAYS, l));
        return l;
    }

    @Test
    public void reflectionListsEveryClassAndProvider() throws Exception {
        CxNamespace reflection = CxNamespace.getExistingNamespace("root/reflection");

        // Every reflected class is keyed as "namespace:class" so it can be compared with the
        // registry.
        Set listed = new HashSet();
        for (Iterator it = instances(reflection.getClass("Cxws_Class")).iterator(); it.hasNext(); ) {
            CxInstance inst = (CxInstance) it.next();
            listed.add(inst.get("NamespaceName") + ":" + inst.get("Name"));
        }
        // The expected set is built from every namespace live in the JVM at this moment, so
        // classes left by other tests must be reflected too. Set equality means none is missing
        // and none is extra.
        Set expected = new HashSet();
        for (Iterator ns = CxNamespace.getNamespaces(); ns.hasNext(); ) {
            CxNamespace n = (CxNamespace) ns.next();
            for (Iterator it = n.getClasses(); it.hasNext(); ) {
                expected.add(n.getName() + ":" + ((CxClass) it.next()).getName());
            }
        }
        assertEquals(expected, listed);
        assertTrue(listed.contains("interop:CIM_IndicationSubscription"));

        Set providers = new HashSet();
        for (Iterator it = instances(reflection.getClass("Cxws_Provider")).iterator(); it.hasNext(); ) {
            providers.add(((CxInstance) it.next()).get("JavaName"));
        }
        // containsAll lets more providers be registered; these six are the ones that must be
        // present.
        assertTrue(providers.toString(), providers.containsAll(Arrays.asList(new String[] {
            ClassProvider.class.getName(), ProviderProvider.class.getName(),
            ClassToProviderProvider.class.getName(), ProviderToProviderProvider.class.getName(),
            NamespaceProvider.class.getName(),
            com.talranix.cxws.providers.cim.RegisteredProfileProvider.class.getName() })));

        List profiles = instances(CxNamespace.getExistingNamespace("root/cimv2").getClass("CIM_RegisteredProfile"));
        assertEquals(1, profiles.size());
        assertEquals("HPQ:HostProfile", ((CxInstance) profiles.get(0)).get("InstanceID"));
    }

    @Test
    public void namespaceAnswersGetClassNames() throws Exception {
        // If no Namespace instance is named interop, interop stays null and is passed as the
        // target of invoke as it is.
        CxClass cc = CxNamespace.getExistingNamespace("root/reflection").getClass("Cxws_Namespace");
        CxInstance interop = null;
        for (Iterator it = instances(cc).iterator(); it.hasNext(); ) {
            CxInstance inst = (CxInstance) it.next();
            if ("interop".equals(inst.get("Name"))) {
                interop = inst;
            }
        }
        // The result array holds the return value in slot 0, a byte 0 here, and the output
        // parameter in slot 1, an array of class names.
        Object[] result = cc.getMethod("GetClassNames").invoke(interop, new Object[0]);
        assertEquals(Byte.valueOf((byte) 0), result[0]);
        assertTrue(Arrays.asList((Object[]) result[1]).contains("CIM_IndicationFilter"));
    }
}
