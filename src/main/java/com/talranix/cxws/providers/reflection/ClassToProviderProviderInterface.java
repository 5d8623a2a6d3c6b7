/*
 * Names the reflection namespace and the class-to-provider association class. It resolves that
 * class and its dependent and antecedent property handles once, when the interface is first
 * initialized.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.Provider;

public interface ClassToProviderProviderInterface extends Provider {

    public static final String ROOT_REFLECTION = "root/reflection";
    public static final String CXWS_CLASS = "Cxws_Class";
    public static final String CXWS_CLASS_TO_PROVIDER =
        "Cxws_ClassToProvider";

    public static final String CXWS_PROVIDER = "Cxws_Provider";

    public static final String _NAMESPACE = ROOT_REFLECTION;
    public static final String _CLASS = CXWS_CLASS_TO_PROVIDER;

    /**
     * These lookups run during interface initialization. The root/reflection namespace and its
     * Cxws_ClassToProvider class must therefore already exist when any implementing class first
     * touches these fields.
     */
    public static final CxNamespace _namespace =
        CxNamespace.getExistingNamespaceOrNull(_NAMESPACE);
    public static final CxClass _class =
        _namespace.getExpectedClass(_CLASS);

    public static final String DEPENDENT = "dependent";
    public static final String ANTECEDENT = "antecedent";

    public static final CxProperty dependent = 
        _class.getExpectedProperty(DEPENDENT);
    public static final CxProperty antecedent = 
        _class.getExpectedProperty(ANTECEDENT);
}
