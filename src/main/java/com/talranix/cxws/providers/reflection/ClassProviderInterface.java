/*
 * Resolves the Cxws_Class class in root/reflection together with its NamespaceName and Name
 * properties, and declares the one method its provider must implement.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.Provider;

public interface ClassProviderInterface extends Provider {

    public static final String ROOT_REFLECTION = "root/reflection";
    public static final String CXWS_CLASS = "Cxws_Class";

    public static final String _NAMESPACE = ROOT_REFLECTION;
    public static final String _CLASS = CXWS_CLASS;

    public static final CxNamespace _namespace =
        CxNamespace.getExistingNamespaceOrNull(_NAMESPACE);
    public static final CxClass _class =
        _namespace.getExpectedClass(_CLASS);

    public static final String NAMESPACE_NAME = "NamespaceName";
    public static final String NAME = "Name";

    public static final CxProperty namespaceName =
        _class.getExpectedProperty(NAMESPACE_NAME);
    public static final CxProperty name =
        _class.getExpectedProperty(NAME);

    /**
     * Takes an instance as self and a package name, and returns a string; it may throw any
     * exception to its caller.
     */
    public String GenerateProviderInterface(CxInstance self, String packageName) throws Exception;
}
