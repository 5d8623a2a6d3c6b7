/*
 * Exposes namespaces as instances holding a Name and a fixed ClassInfo value. Creating an instance
 * creates the namespace, and enumeration reports every existing namespace. GetClassNames lists the
 * classes of the namespace named by an instance, while updates and deletes are refused.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxOutParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;

import java.util.ArrayList;
import java.util.Iterator;

public class NamespaceProvider
    implements LifecycleProvider, NamespaceProviderInterface, NamespaceMethodInterface {

    public CxInstance createInstance(
        CxProperty.Assignment[] propValues)  throws AlreadyExistsException {

        // propValues should have exactly one element, the Name property.
        assert propValues.length==1;
        // Only the Name assignment is read; without it no namespace is made and null is returned.
        // The existence check before creation makes a second request for the same name fail rather
        // than return the existing namespace.
        CxProperty.Assignment propValue = CxProperty.Assignment.get("Name", propValues);
        if (propValue != null) {
            String namespaceName = (String) propValue.getValue();
            
            if (CxNamespace.getExistingNamespaceOrNull(namespaceName) != null)
                throw new AlreadyExistsException("Another namespace named "+namespaceName+" already exists.");

            CxNamespace.getOrCreateNamespace(namespaceName);

            return makeInstance(namespaceName);
        } else {
            return null;
        }
    }

    /**
     * Serves both newly created and enumerated namespaces, so every reported instance carries the
     * same ClassInfo constant.
     */
    public CxInstance makeInstance(String namespaceName) {
        Object[] values = _class.getDefaultValues();
        name.set(values, namespaceName);
        classInfo.set(values, CLASS_INFO_CIM_2_8);
        return new CxInstance(_class, values);
    }

    public CxInstance makeInstance(CxNamespace namespace) {
        return makeInstance(namespace.getName());
    }

    public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues)  {
        // Always unsupported.
        throw new UnsupportedOperationException();
    }

    public void deleteInstance(CxCondition cond)   {
        // Always unsupported.
        throw new UnsupportedOperationException();
    }

    public void enumerateDirectInstances(CxCondition cond,
                                         InstanceReceiver receiver) {
        // The condition is ignored; every namespace is reported.
        for (Iterator it = CxNamespace.getNamespaces(); it.hasNext(); ) {
            CxNamespace namespace = (CxNamespace)it.next();
            receiver.test(makeInstance(namespace));
        }
    }

    /**
     * Copies the class names into a String array sized to their count and hands it back through
     * the out parameter. An empty namespace gives an empty array, and the returned code is always
     * 0.
     */
    public Byte GetClassNames(CxInstance self, CxOutParameter names) throws Exception {
        CxNamespace ns = CxNamespace.getExistingNamespace((String)name.get(self));
        ArrayList cnames = new ArrayList();
        for(Iterator it = ns.getClasses(); it.hasNext(); )  {
            CxClass cc = (CxClass)it.next();
            cnames.add(cc.getName());
        }
        String[] result = (String[])cnames.toArray(new String[cnames.size()]);
        names.setValue(result);
        return new Byte((byte)0);
    }
}
