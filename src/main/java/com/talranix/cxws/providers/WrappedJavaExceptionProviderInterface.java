/*
 * Names the namespace, the class and four properties of the wrapped-exception indication, and
 * resolves each of them to its schema object when the interface is first initialized.
 */
package com.talranix.cxws.providers;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;

/**
 * The indication that wraps a Java exception (the -events test indications).
 */
public interface WrappedJavaExceptionProviderInterface
    {
    String _NAMESPACE				= "root/cimv2";
    String _CLASS					= "TALRANIX_WrappedJavaException";
    String INDICATION_IDENTIFIER	= "IndicationIdentifier";
    String INDICATION_TIME			= "IndicationTime";
    String DESCRIPTION				= "Description";
    String DETAILED_DESCRIPTION		= "DetailedDescription";

    /**
     * Interface fields initialize in declaration order, so _class and the properties below all
     * depend on this lookup having found the namespace.
     */
    CxNamespace _namespace = CxNamespace.getExistingNamespaceOrNull(_NAMESPACE);

    CxClass		_class = _namespace.getExpectedClass(_CLASS);

    CxProperty indicationIdentifier	= _class.getExpectedProperty(INDICATION_IDENTIFIER);
    CxProperty indicationTime		= _class.getExpectedProperty(INDICATION_TIME);
    CxProperty description			= _class.getExpectedProperty(DESCRIPTION);
    CxProperty detailedDescription	= _class.getExpectedProperty(DETAILED_DESCRIPTION);
    }
