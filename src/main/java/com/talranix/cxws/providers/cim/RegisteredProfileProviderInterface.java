/*
 * Gives providers of CIM_RegisteredProfile the names of its five properties and the matching
 * CxProperty objects, looked up in root/cimv2 when the interface is initialized.
 */
package com.talranix.cxws.providers.cim;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.Provider;

import javax.wbem.cim.UnsignedInt16;

public interface RegisteredProfileProviderInterface extends Provider
    {
    String CIM_REGISTERED_PROFILE = "CIM_RegisteredProfile";
    String _NAMESPACE = "root/cimv2";
    String _CLASS = CIM_REGISTERED_PROFILE;
    String INSTANCE_ID = "InstanceID";
    String REGISTERED_ORGANIZATION = "RegisteredOrganization";
    String OTHER_REGISTERED_ORGANIZATION = "OtherRegisteredOrganization";
    String REGISTERED_NAME = "RegisteredName";
    String REGISTERED_VERSION = "RegisteredVersion";

    /**
     * Fields initialize top to bottom: first the namespace, then the class through it, then each
     * property through the class, so reordering them breaks the chain.
     */
    CxNamespace _namespace = CxNamespace.getExistingNamespaceOrNull(_NAMESPACE);

    CxClass _class = _namespace.getExpectedClass(_CLASS);

    /**
     * Each property is fetched by the name constant declared above it.
     */
    CxProperty instanceID = _class.getExpectedProperty(INSTANCE_ID);
    CxProperty registeredOrganization = _class.getExpectedProperty(REGISTERED_ORGANIZATION);
    CxProperty otherRegisteredOrganization = _class.getExpectedProperty(OTHER_REGISTERED_ORGANIZATION);
    CxProperty registeredName = _class.getExpectedProperty(REGISTERED_NAME);
    CxProperty registeredVersion = _class.getExpectedProperty(REGISTERED_VERSION);

    /** RegisteredOrganization value "Other". */
    UnsignedInt16 REGISTERED_ORGANIZATION_OTHER = new UnsignedInt16(1);
    }
