/*
 * Builds, once per JVM, the two test namespaces and their classes, and fills some classes with
 * instances held by Memory providers. build() declares the qualifiers first, then the classes and
 * their properties, and binds the providers and adds instances last, while the static class fields
 * give tests direct access. instance() and creation() make free-standing instances from values
 * given in property order, with inherited properties first. Memory keeps each class's direct
 * instances in a list and hands every one of them to the receiver on enumeration.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A small schema in namespace root/querytest, built once, with in-memory providers:
 * Test_Element(Name key, Color, Size uint16 Values/ValueMap) a red Small, b null Large;
 * Test_Sub : Test_Element (Extra) c red; Test_Part(Name key, Color) p red, q green;
 * CIM_Indication [Indication] / CIM_InstIndication (SourceInstance embedded) / CIM_InstCreation;
 * Test_Filter(Name key, Query, QueryLanguage, SourceNamespace); Test_Thing(Name key) / Test_Widget,
 * empty. Namespace root/querytest2 has only Test_Alert [Indication] (Text).
 */
public class TestSchema {

    public static final String NS = "root/querytest";
    public static final String NS2 = "root/querytest2";

    public static CxNamespace ns;
    public static CxClass element, sub, part, instCreation, filter, thing, widget, alert;

    /**
     * Being synchronized with the null check, concurrent or repeated calls from different test
     * classes build the schema once and all get the same namespace.
     */
    public static synchronized CxNamespace build() throws Exception {
        if (ns != null)
            return ns;
        CxNamespace n = CxNamespace.getOrCreateNamespace(NS);
        CxQualifierDefinition key = new CxQualifierDefinition(n, "Key", CxType.BOOLEAN, Boolean.FALSE, new String[] { "property", "reference" }, 0);
        CxQualifierDefinition ind = new CxQualifierDefinition(n, "Indication", CxType.BOOLEAN, Boolean.FALSE, new String[] { "class", "indication" }, 0);
        CxQualifierDefinition values = new CxQualifierDefinition(n, "Values", CxType.STRING.getArrayType(), null, new String[] { "property" }, 0);
        CxQualifierDefinition valueMap = new CxQualifierDefinition(n, "ValueMap", CxType.STRING.getArrayType(), null, new String[] { "property" }, 0);
        CxQualifier[] none = new CxQualifier[0];
        CxQualifier[] isKey = { new CxQualifier(key, Boolean.TRUE, 0) };

        element = new CxClass(n, "Test_Element", null, none);
        element.declareProperty("Name", CxType.STRING, isKey, null);
        element.declareProperty("Color", CxType.STRING, none, null);
        // Values and ValueMap are parallel arrays: Small maps to "1" and Large to "2", which the
        // query tests rely on through Size#'Small'.
        element.declareProperty("Size", CxType.UINT16, new CxQualifier[] {
            new CxQualifier(values, new Object[] { "Small", "Large" }, 0),
            new CxQualifier(valueMap, new Object[] { "1", "2" }, 0) }, null);
        sub = new CxClass(n, "Test_Sub", element, none);
        sub.declareProperty("Extra", CxType.STRING, none, null);
        part = new CxClass(n, "Test_Part", null, none);
        part.declareProperty("Name", CxType.STRING, isKey, null);
        part.declareProperty("Color", CxType.STRING, none, null);

        CxClass indication = new CxClass(n, "CIM_Indication", null, new CxQualifier[] { new CxQualifier(ind, Boolean.TRUE, 0) });
        indication.declareProperty("IndicationTime", CxType.DATETIME, none, null);
        CxClass instIndication = new CxClass(n, "CIM_InstIndication", indication, none);
        // The embedded type names no class, so SourceInstance can hold instances of any class,
        // such as a Test_Element or a Test_Part.
        instIndication.declareProperty("SourceInstance", CxType.getEmbeddedType(null), none, null);
        instCreation = new CxClass(n, "CIM_InstCreation", instIndication, none);

        filter = new CxClass(n, "Test_Filter", null, none);
        filter.declareProperty("Name", CxType.STRING, isKey, null);
        filter.declareProperty("Query", CxType.STRING, none, null);
        filter.declareProperty("QueryLanguage", CxType.STRING, none, null);
        filter.declareProperty("SourceNamespace", CxType.STRING, none, null);

        thing = new CxClass(n, "Test_Thing", null, none);
        thing.declareProperty("Name", CxType.STRING, isKey, null);
        widget = new CxClass(n, "Test_Widget", thing, none);
        // Test_Thing and Test_Widget get providers but no instances.
        Memory.bind(thing);
        Memory.bind(widget);

        CxNamespace n2 = CxNamespace.getOrCreateNamespace(NS2);
        CxQualifierDefinition ind2 = new CxQualifierDefinition(n2, "Indication", CxType.BOOLEAN, Boolean.FALSE, new String[] { "class", "indication" }, 0);
        alert = new CxClass(n2, "Test_Alert", null, new CxQualifier[] { new CxQualifier(ind2, Boolean.TRUE, 0) });
        alert.declareProperty("Text", CxType.STRING, none, null);

        // Values follow property order Name, Color, Size, and bind returns the same provider on
        // its second call, so both instances land in one list.
        Memory.bind(element).add(new Object[] { "a", "red", Long.valueOf(1) });
        Memory.bind(element).add(new Object[] { "b", null, Long.valueOf(2) });
        // Test_Sub's own property Extra comes after the three inherited ones, so Size is null here
        // and Extra is "x".
        Memory.bind(sub).add(new Object[] { "c", "red", null, "x" });
        Memory.bind(part).add(new Object[] { "p", "red" });
        Memory.bind(part).add(new Object[] { "q", "green" });
        // ns is assigned only after everything is bound and filled, so a later build() never
        // returns a namespace that is still being built.
        ns = n;
        return n;
    }

    /**
     * Starts from the class's default values and overwrites the first values.length properties by
     * index, leaving the rest at their defaults.
     */
    public static CxInstance instance(CxClass cc, Object[] values) {
        Object[] v = cc.getDefaultValues();
        for (int i = 0; i < values.length; i++)
            cc.getProperty(i).set(v, values[i]);
        return new CxInstance(cc, v);
    }

    public static CxInstance creation(CxInstance source) {
        // IndicationTime, inherited from CIM_Indication, comes first and SourceInstance second.
        return instance(instCreation, new Object[] { "20261215000000.000000+000", source });
    }

    /** The direct instances of one class, kept in memory. */
    public static class Memory implements LifecycleProvider {
        private CxClass cc;
        private List instances = new ArrayList();

        public Memory(CxClass cc) {
            this.cc = cc;
        }

        static Memory bind(CxClass cc) {
            // A provider is created only when the class has none, so repeated binds keep adding to
            // one list.
            if (cc.getProvider() == null)
                cc.setProvider(new Memory(cc));
            return (Memory) cc.getProvider();
        }

        CxInstance add(Object[] values) {
            CxInstance inst = instance(cc, values);
            instances.add(inst);
            return inst;
        }

        /**
         * cond is not consulted: every stored instance goes to the receiver, in insertion order.
         */
        public synchronized void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {
            for (int i = 0; i < instances.size(); i++)
                r.test((CxInstance) instances.get(i));
        }

        /**
         * Instances created through the provider join the same list and appear in later
         * enumerations.
         */
        public synchronized CxInstance createInstance(CxProperty.Assignment[] a) {
            CxInstance inst = new CxInstance(cc, a);
            instances.add(inst);
            return inst;
        }

        /**
         * Only creation and enumeration are supported, so changing or deleting an instance throws.
         */
        public void setProperties(CxInstance inst, CxProperty.Assignment[] a) {
            throw new UnsupportedOperationException();
        }

        public void deleteInstance(CxCondition path) {
            throw new UnsupportedOperationException();
        }
    }
}
