/*
 * Resolves the CIM_LogicalElement class in root/cimv2 once, at interface initialization, for the
 * providers that implement this interface.
 */
package com.talranix.cxws.providers.cim;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxNamespace;

public interface LogicalElementProviderInterface
    {
    String CIM_LOGICAL_ELEMENT = "CIM_LogicalElement";
    String _CLASS = CIM_LOGICAL_ELEMENT;

    CxNamespace _namespace = CxNamespace.getExistingNamespaceOrNull("root/cimv2");

    CxClass _class = _namespace.getExpectedClass(CIM_LOGICAL_ELEMENT);
    }
