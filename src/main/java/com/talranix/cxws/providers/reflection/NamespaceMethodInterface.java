package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxOutParameter;

/** The methods of Cxws_Namespace. */
public interface NamespaceMethodInterface {

    /** Puts the names of the namespace's classes into names (a string array); returns 0. */
    public Byte GetClassNames(CxInstance self, CxOutParameter names) throws Exception;
}
