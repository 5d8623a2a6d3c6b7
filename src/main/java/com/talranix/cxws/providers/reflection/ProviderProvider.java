/*
 * Presents installed providers as instances of a provider class and builds providers from such
 * instances. Property handles come from ProviderProperties for the class passed to the
 * constructor. Enumeration and makeInstance turn live providers into instances. getCimClassFrom
 * and getProviderFrom read an instance's names and initialization argument to locate a class and
 * make a provider for it, which createInstance then installs.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.PartialInstanceProvider;
import com.talranix.cxws.Provider;
import com.talranix.cxws.ReflectingProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.IncompleteInstanceException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.ProviderInitializationException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.log.TalraNixLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProviderProvider 
    implements PartialInstanceProvider, LifecycleProvider {

    private static TalraNixLogger logger =
        TalraNixLogger.getLogger(ProviderProvider.class.getName());

    private ProviderProperties props;

    public ProviderProvider(CxClass cc) {
        props = ProviderProperties.getProperties(cc);
    }

    public void enumerateDirectInstances(CxCondition cond,
                                         InstanceReceiver receiver)
        throws Exception {

        // With a JavaName restriction no scan of namespaces happens. Class.forName loads the named
        // class, so a restriction naming a class that is not a Provider also reports nothing.
        if (cond.hasRestriction(props.javaName)) {

            String jname = (String)cond.getRestriction(props.javaName);
            try {
                if (Provider.class.isAssignableFrom(Class.forName(jname))) {
                    // Report just one, namely the given JavaName.
                    receiver.test(cond);
                }
            } catch (ClassNotFoundException e) {
                // Report nothing.
            }
        
        } else {
            // Report one instance for each distinct provider installed
            // in any class of any namespace, using a Set to keep them
            // distinct.
            Set seen = new HashSet();
            // Distinctness is by Java class name, so two classes whose providers share a Java
            // class yield one instance. That instance has only JavaName set, with every other
            // property at its default.
            for (Iterator it = CxNamespace.getNamespaces(); it.hasNext(); ) {
                CxNamespace ns = (CxNamespace)it.next();
                for (Iterator it2 = ns.getClasses(); it2.hasNext(); ) {
                    CxClass cls = (CxClass)it2.next();
                    Provider p = cls.getProvider();
                    if (p != null) {
                        String jn = p.getClass().getName();
                        if (!seen.contains(jn)) {
                            seen.add(jn);
                            Object[] values = props.cc.getDefaultValues();
                            props.javaName.set(values, jn);
                            receiver.test(new CxInstance(props.cc, values));
                        }
                    }
                }
            }
        }
    }


    /**
     * Fills JavaName from the condition's restriction and leaves the other entries of values
     * untouched.
     */
    public void retrieveValues(CxCondition cond, Object[] values) {
        props.javaName.set(values, cond.getRestriction(props.javaName));
        // Nothing else is available.
    }

    /**
     * Requires a non-null provider, since its class name is read. InstanceID is the provider's
     * hash code in decimal, so 42 gives "42". ClassName and NamespaceName are set only when a
     * class is given, and InitializationArgument only for a ReflectingProvider.
     */
    public CxInstance makeInstance(Provider p, CxClass cc) {
        Object[] values = props.cc.getDefaultValues();
        props.javaName.set(values, p.getClass().getName());
        props.instanceID.set(values, new Integer(p.hashCode()).toString());
        if (cc != null) {
            props.className.set(values, cc.getName());
            props.namespaceName.set(values, cc.getNamespace().getName());
        }
        if (p instanceof ReflectingProvider) {
            props.initializationArgument.set(values, ((ReflectingProvider)p).getInitializationArgument());
        }
        return new CxInstance(props.cc, values);
    }

    public CxInstance makeInstance(CxClass cc) {
        // Requires cc to have a provider installed.
        return makeInstance(cc.getProvider(), cc);
    }

    /**
     * A ReflectingProvider supplies its own class, so its instance carries ClassName and
     * NamespaceName; any other provider gets an instance without them.
     */
    public CxInstance makeInstance(Provider p) {
        if (p instanceof ReflectingProvider)
            return makeInstance(p, ((ReflectingProvider)p).getCimClass());
        else
            return makeInstance(p, null);
    }

    /**
     * The namespace is resolved before ClassName is checked, and a null ClassName raises
     * IncompleteInstanceException naming that property.
     */
    public CxClass getCimClassFrom(CxInstance inst)
        throws NamespaceNotFoundException, CimClassNotFoundException {
        String nsname = (String)props.namespaceName.get(inst);
        CxNamespace ns = CxNamespace.getExistingNamespace(nsname);
        String cname = (String)props.className.get(inst);
        if (cname == null)
            throw new IncompleteInstanceException(props.cc, inst.getObjectPath(), props.className);
        return ns.getClass(cname);
    }

    public Provider getProviderFrom(CxInstance inst)
        throws NamespaceNotFoundException, CimClassNotFoundException,
               ProviderInitializationException {
        return getProviderFrom(inst, getCimClassFrom(inst));
    }

    /**
     * InitializationArgument may arrive as a generic Object array. It is then copied element by
     * element into a String array, each element cast to String, before being passed to
     * makeProviderInstance; null passes through as null.
     */
    public Provider getProviderFrom(CxInstance inst, CxClass cc)
        throws ProviderInitializationException {
        String jname = (String)props.javaName.get(inst);
        Object init = (Object)props.initializationArgument.get(inst);
        if (init != null && !(init instanceof String[])) {
            Object[] orig = (Object[])init;
            init = new String[orig.length];
            for (int i = 0; i < orig.length; i++)
                ((String[])init)[i] = (String)orig[i];
        }
        return cc.makeProviderInstance(jname, (String[])init);
    }

    /**
     * Resolves the target class, builds the provider and installs it on that class. Only then is
     * InstanceID stamped with the new provider's hash code, so a failure in any earlier step
     * returns no instance.
     */
    public CxInstance createInstance(CxProperty.Assignment[] propValues)
        throws AlreadyExistsException, Exception {
        CxInstance inst = new CxInstance(props.cc, propValues);
        CxClass cc = getCimClassFrom(inst);
        Provider p = getProviderFrom(inst, cc);
        cc.setProvider(p);
        props.instanceID.set(inst, new Integer(p.hashCode()).toString());
        return inst;
    }

    public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues)
        throws WrongTypeException, Exception {
        throw new UnsupportedOperationException();
    }

    public void deleteInstance(CxCondition cond)
        throws InstanceNotFoundException, Exception {
        throw new UnsupportedOperationException();
    }
}
