/*
 * Reports each class of each namespace as an instance carrying its namespace name and class name,
 * and maps such instances back to classes. Enumeration walks the namespaces, then their classes,
 * writing both names into one shared value array that is cloned for each reported instance.
 * makeInstance and fromInstance are the forward and reverse conversions for a single class.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.utils.InterfaceGenerator;

import java.util.Iterator;

public class ClassProvider implements ClassProviderInterface {

    public void enumerateDirectInstances(final CxCondition cond, 
                                         final InstanceReceiver receiver) {
        // One default array is reused for every class. NamespaceName is overwritten per namespace
        // and Name per class, so the clone in generateOneClass keeps already reported instances
        // from changing.
        Object[] values = _class.getDefaultValues();
        // With a NamespaceName restriction only that namespace is visited. An unknown name yields
        // null, and generateOneNamespace then reports nothing.
        if (cond.hasRestriction(namespaceName)) {
            generateOneNamespace(values,
                                 CxNamespace.getExistingNamespaceOrNull((String)cond.getRestriction(namespaceName)),
                                 cond, receiver);
        } else {
            for (Iterator it = CxNamespace.getNamespaces(); it.hasNext(); ) {
                generateOneNamespace(values, (CxNamespace)it.next(), cond, receiver);
            }
        }
    }

    private void generateOneNamespace(Object[] values, final CxNamespace ns,
                                      final CxCondition cond,
                                      final InstanceReceiver receiver) {
        if (ns != null) {
            namespaceName.set(values, ns.getName());
            // A Name restriction picks one class by lookup; otherwise every class is reported. For
            // example, three classes in the namespace give three instances with the same
            // NamespaceName and different Names.
            if (cond.hasRestriction(name)) {
                generateOneClass(values, ns.getClassOrNull((String)cond.getRestriction(name)), receiver);
            } else {
                for (Iterator it = ns.getClasses(); it.hasNext(); ) {
                    generateOneClass(values, (CxClass)it.next(), receiver);
                }
            }
        }
    }

    private void generateOneClass(Object[] values, CxClass cc,
                                  InstanceReceiver receiver) {
        if (cc != null) {
            name.set(values, cc.getName());
            receiver.test(new CxInstance(_class, (Object[])values.clone())); 
        }
    }

    public CxInstance makeInstance(CxClass cc) {
        // A fresh array is filled here, so unlike the enumeration path no clone is needed.
        Object[] values = _class.getDefaultValues();
        namespaceName.set(values, cc.getNamespace().getName());
        name.set(values, cc.getName());
        return new CxInstance(_class, values);
    }

    public String GenerateProviderInterface(CxInstance self, String packageName) throws Exception {
        // Resolves the class named by self from its NamespaceName and Name, writes that class's
        // interface files, and returns the class name.
        CxNamespace ns = CxNamespace.getExistingNamespace((String)namespaceName.get(self));
        CxClass cc = ns.getClass((String)name.get(self));

        InterfaceGenerator.writeInterfaceFiles(cc);

        return cc.getName();
    }

    /**
     * Reverse of makeInstance: reads NamespaceName and Name from the instance and looks the class
     * up through the namespace.
     */
    public static CxClass fromInstance(CxInstance model)
        throws NamespaceNotFoundException, CimClassNotFoundException {
        CxNamespace namespace =
            CxNamespace.getExistingNamespace((String)namespaceName.get(model));
        return namespace.getClass((String)name.get(model));
    }

}
