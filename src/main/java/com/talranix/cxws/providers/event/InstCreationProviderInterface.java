/*
 * Resolves the CIM_InstCreation class in root/cimv2 and its SourceInstance property when the
 * interface is initialized; the namespace must resolve first, because the class lookup goes
 * through it.
 */
package com.talranix.cxws.providers.event;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.Provider;

public interface InstCreationProviderInterface extends Provider {

    public static final String ROOT_CIMV2 = "root/cimv2";
    public static final String CIM_INST_CREATION = "CIM_InstCreation";

    public static final String _NAMESPACE = ROOT_CIMV2;
    public static final String _CLASS = CIM_INST_CREATION;

    public static final CxNamespace _namespace =
        CxNamespace.getExistingNamespaceOrNull(_NAMESPACE);
    public static final CxClass _class =
        _namespace.getExpectedClass(_CLASS);

    public static final String SOURCE_INSTANCE = "SourceInstance";

    public static final CxProperty sourceInstance =
        _class.getExpectedProperty(SOURCE_INSTANCE);
}
