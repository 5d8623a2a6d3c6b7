/*
 * Checks that StaticProvider keeps created instances in memory. Creating the same key twice must
 * fail, a property change must show in a filtered enumeration, and deleting must remove the
 * instance and then fail on a second delete. The schema is built by hand once for the class: a Key
 * qualifier definition, a class with key Id and plain Value, and a StaticProvider set on that
 * class. The fields are shared because that setup runs in @BeforeClass.
 */
package com.talranix.cxws.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class StaticProviderTest {
    private static CxClass cc;
    private static CxProperty id, value;

    @BeforeClass
    public static void schema() throws Exception {
        CxNamespace ns = CxNamespace.getOrCreateNamespace("test/staticProvider");
        CxQualifierDefinition key = new CxQualifierDefinition(ns, "Key", CxType.BOOLEAN, Boolean.FALSE,
            new String[] {"property", "reference"}, CxFlavor.DISABLE_OVERRIDE | CxFlavor.TO_SUBCLASS);
        cc = new CxClass(ns, "Test_Static", null, null);
        // The Key qualifier set to TRUE makes Id the key, so two instances with Id "a" collide.
        id = cc.declareProperty("Id", CxType.STRING, new CxQualifier[] {new CxQualifier(key, Boolean.TRUE, 0)}, null);
        value = cc.declareProperty("Value", CxType.STRING, null, null);
        cc.setProvider(new StaticProvider(cc));
    }

    private static CxInstance create(String i, String v) throws AlreadyExistsException {
        return cc.createInstance(new CxProperty.Assignment[] {
            new CxProperty.Assignment(id, i), new CxProperty.Assignment(value, v)});
    }

    private static ArrayList all() {
        ArrayList l = new ArrayList();
        // The same condition goes to the provider and to the collector; ALWAYS lets every instance
        // through.
        cc.getAllInstances(CxCondition.ALWAYS, InstanceReceiver.collector(CxCondition.ALWAYS, l));
        return l;
    }

    @Test
    public void keepsCreatedInstancesUntilDeleted() throws Exception {
        CxInstance a = create("a", "1");
        create("b", "2");
        try {
            create("a", "3");
            fail("same keys twice");
        } catch (AlreadyExistsException expected) {
        }
        // The rejected third create added nothing, so only a and b remain.
        assertEquals(2, all().size());

        a.setProperties(new CxProperty.Assignment[] {new CxProperty.Assignment(value, "changed")});
        ArrayList l = new ArrayList();
        CxCondition isA = CxCondition.equals(id, "a");
        // isA picks the instance whose key is "a", and it shows the value written by
        // setProperties.
        cc.getAllInstances(isA, InstanceReceiver.collector(isA, l));
        assertEquals("changed", value.get((CxInstance) l.get(0)));

        a.destroy();
        assertEquals(1, all().size());
        try {
            // The second destroy of the same instance must report InstanceNotFoundException rather
            // than do nothing.
            a.destroy();
            fail("deleted twice");
        } catch (InstanceNotFoundException expected) {
        }
    }
}
