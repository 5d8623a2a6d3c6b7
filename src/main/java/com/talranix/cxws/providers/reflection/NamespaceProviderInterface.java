/*
 * Resolves the Cxws_Namespace class in root/reflection and its Name and ClassInfo properties at
 * interface initialization, and names one ClassInfo value for providers to use.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.Provider;

import javax.wbem.cim.UnsignedInt16;

public interface NamespaceProviderInterface extends Provider {

    public static final String ROOT_REFLECTION = "root/reflection";
    public static final String CXWS_NAMESPACE = "Cxws_Namespace";

    public static final String _NAMESPACE = ROOT_REFLECTION;
    public static final String _CLASS = CXWS_NAMESPACE;

    /**
     * The namespace lookup runs first; the class lookup and the property lookups below each go
     * through the field before them.
     */
    public static final CxNamespace _namespace =
        CxNamespace.getExistingNamespaceOrNull(_NAMESPACE);
    public static final CxClass _class =
        _namespace.getExpectedClass(_CLASS);

    public static final String NAME = "Name";
    public static final String CLASS_INFO = "ClassInfo";

    public static final CxProperty name =
        _class.getExpectedProperty(NAME);
    public static final CxProperty classInfo =
        _class.getExpectedProperty(CLASS_INFO);

    /** ClassInfo value "CIM 2.8". */
    public static final UnsignedInt16 CLASS_INFO_CIM_2_8 = new UnsignedInt16(202);
}
