/*
 * Holds the names and resolved handles of the CIM_SoftwareIdentity class in the root/cimv2
 * namespace, so implementing providers can read and set its properties through shared fields. As
 * interface fields these are static and final, and they are initialized in textual order when the
 * interface is first initialized: the namespace is looked up first, then the class within it, then
 * each property of that class.
 */
package com.talranix.cxws.providers.cim;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;

public interface SoftwareIdentityProviderInterface extends LogicalElementProviderInterface
    {
    String	CIM_SOFTWARE_IDENTITY	= "CIM_SoftwareIdentity";
    String	_CLASS					= "CIM_SoftwareIdentity";
    String INSTANCE_ID					= "InstanceID";
    String MAJOR_VERSION				= "MajorVersion";
    String MINOR_VERSION				= "MinorVersion";
    String SERVICE_PACK					= "ServicePack";
    String REVISION_NUMBER				= "RevisionNumber";
    String BUILD_NUMBER					= "BuildNumber";
    String VERSION_STRING				= "VersionString";
    String TARGET_OPERATING_SYSTEMS		= "TargetOperatingSystems";
    String MANUFACTURER					= "Manufacturer";
    String LANGUAGES					= "Languages";
    String CLASSIFICATIONS				= "Classifications";
    String CLASSIFICATION_DESCRIPTIONS 	= "ClassificationDescriptions";

    /**
     * This lookup must come before the class lookup below, and the namespace has to exist by then,
     * because _class is fetched from the result.
     */
    CxNamespace _namespace = CxNamespace.getExistingNamespaceOrNull("root/cimv2");

    CxClass		_class = _namespace.getExpectedClass(CIM_SOFTWARE_IDENTITY);

    /**
     * Each handle is resolved from _class, so these lines depend on _class already being
     * initialized above them.
     */
    CxProperty instanceID				= _class.getExpectedProperty(INSTANCE_ID);
    CxProperty majorVersion				= _class.getExpectedProperty(MAJOR_VERSION);
    CxProperty minorVersion				= _class.getExpectedProperty(MINOR_VERSION);
    CxProperty servicePack				= _class.getExpectedProperty(SERVICE_PACK);
    CxProperty revisionNumber			= _class.getExpectedProperty(REVISION_NUMBER);
    CxProperty buildNumber				= _class.getExpectedProperty(BUILD_NUMBER);
    CxProperty versionString			= _class.getExpectedProperty(VERSION_STRING);
    CxProperty targetOperatingSystems	= _class.getExpectedProperty(TARGET_OPERATING_SYSTEMS);
    CxProperty manufacturer				= _class.getExpectedProperty(MANUFACTURER);
    CxProperty languages				= _class.getExpectedProperty(LANGUAGES);
    CxProperty classifications			= _class.getExpectedProperty(CLASSIFICATIONS);
    CxProperty classificationDescriptions=_class.getExpectedProperty(CLASSIFICATION_DESCRIPTIONS);
    
    /**
     * The parent class handle, taken from the inherited logical-element interface.
     */
    CxClass _super = LogicalElementProviderInterface._class;
    }
