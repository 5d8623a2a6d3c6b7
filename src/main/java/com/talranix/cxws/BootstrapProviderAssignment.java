package com.talranix.cxws;

import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.ProviderInitializationException;
import com.talranix.cxws.providers.reflection.ClassProvider;
import com.talranix.cxws.providers.reflection.ClassToProviderProvider;
import com.talranix.cxws.providers.reflection.ProviderProvider;
import com.talranix.cxws.providers.reflection.ProviderToProviderProvider;

/**
 *  This class should create a small number of core instances that set up only enough
 *  provider support to make the Reflection Provider work correctly.
 *
 */
public class BootstrapProviderAssignment {

    /**
     * Any exception is printed and reported as false, so callers see only the success flag.
     */
    public boolean bootstrap() {
	try {
	    return bootstrap1();
	} catch(Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    private boolean bootstrap1() throws ProviderInitializationException {
	final String ROOT_REFLECTION = "root/reflection";
	
	// A missing root/reflection namespace returns false without throwing.
	CxNamespace reflection = CxNamespace.getExistingNamespaceOrNull(ROOT_REFLECTION);

	if(reflection == null)
	    return false;

	// If a later class is missing, the classes before it keep the provider already set on them.
	try {
	    // Tell the core classes to use the reflection provider
	    reflection.getClass("Cxws_Class").setProvider(ClassProvider.class, null);
	    reflection.getClass("Cxws_Provider").setProvider(ProviderProvider.class, null);
	    reflection.getClass("Cxws_ClassToProvider").setProvider(ClassToProviderProvider.class, null);
	    reflection.getClass("Cxws_ProviderToProvider").setProvider(ProviderToProviderProvider.class, null);
	} catch(CimClassNotFoundException e) {
	    throw new ProviderInitializationException("Can't find bootstrap CIM class", e);
	}

	return true;
    }
}
