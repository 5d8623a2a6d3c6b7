/*
 * Supplies the single CIM_CIMXMLCommunicationMechanism instance, which is built on first use and
 * cached in a static field shared by every provider object. Both enumeration and the static
 * getCommunicationMechanismInstance go through getInstance. getInstance copies the system keys
 * from the CIMOM instance in CimomProvider and fills the remaining properties with fixed values
 * taken from this class's constants and the implemented interface.
 * getCommunicationMechanismInstance finds the provider attached to the class in the interop
 * namespace, so that class must already have this provider before the method is called.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.log.TalraNixLogger;

import java.util.Vector;

import net.cxws.cim.dmtf.CIMXMLCommunicationMechanism;

/**
 * Provider for CIM_CIMXMLCommunicationMechanism
 */

public class CIMXMLCommunicationMechanismProvider
	implements
		Provider,
		CIMXMLCommunicationMechanism {

	/**
	 * Accessors for the class's properties; each one writes a single slot of a values array that
	 * has the class's layout.
	 */
	private CIMXMLCommunicationMechanismProperties props;
	private static TalraNixLogger logger = TalraNixLogger
			.getLogger(CIMXMLCommunicationMechanismProvider.class.getName());

	/**
	 * Shared by all provider objects and assigned only once, so every caller gets the same object
	 * from then on.
	 */
	private static CxInstance self = null;
	private static final String COMMUNICATION_MECHANISM_NAME = "cim-xml";
	private static final String VERSION_STR = "1.0";
	private static final String STATUS_OK = "OK";


/**
 * Creates the provider for the given class.
 * @param cc CxClass object.
 */

		public CIMXMLCommunicationMechanismProvider(CxClass cc)
		{
			this.props = CIMXMLCommunicationMechanismProperties.getProperties(cc);
		}

	/**
	 * Returns Provider object for this class.
	 * @param c CxClass object.
	 * @return Provider object for this class.
	 */

	public static CIMXMLCommunicationMechanismProvider
	forClass(CxClass c)
	{
		// The cast assumes the provider registered on c is of this type; any other provider type
		// throws ClassCastException.
		return (CIMXMLCommunicationMechanismProvider) c.getProvider();
	}


	/**
	 * Proccess direct enumeration operation on given class(this) with given condition.
	 * Calls the test method of InstanceReceiver for each instance
	 * @param cond CxCondition object.
	 * @param r InstanceReceiver object.
	 * @throws Exception
	 */

	public void enumerateDirectInstances(CxCondition cond,
			InstanceReceiver r) throws Exception
	{	
			// The condition is not consulted: the receiver always gets the one cached instance.
			r.test(getInstance());
	}


	/**
	 * Returns the single instance of this provider's class, creating it on first use.
	 * @return the single instance.
	 */

	private CxInstance
	getInstance()
	{
		logger.trace2("Entering CIMXMLCommunicationMechanismProvider.getInstance function");

		// The instance is built only on the first call; later calls return the cached object
		// unchanged.
		if(self == null)
		{
			
			// This may also build the CIMOM's own singleton, because getCimomInstance creates it
			// when it is absent.
			CxInstance csInst = CimomProvider.getCimomInstance();

			CxClass cc = props.cc;

			// Starts from the class defaults, so any slot not set below keeps its default value.
			Object[] values = cc.getDefaultValues();

			try
			{
				// From system class of CimomProvider
				props.systemCreationClassName.set(values,
						csInst.get("SystemCreationClassName"));
				props.systemName.set(values, 
						csInst.get("SystemName"));

			}
			catch (PropertyNotFoundException e)
			{
				// If SystemCreationClassName is missing, systemName is skipped as well, since both
				// are in the same try block; the instance is still built.
				logger.debug("Unknown property " + e);
			}



			// Static properties
			props.creationClassName.set(values, 
					"CIM_CIMXMLCommunicationMechanism");
			props.name.set(values, COMMUNICATION_MECHANISM_NAME);
			props.communicationMechanism.set(values, 
					COMMUNICATION_MECHANISM_CIM_XML);

			// The initial capacity of 8 matches the eight profiles added below.
			Vector functionalProfilesSupported = new Vector(8);


			functionalProfilesSupported.addElement(
					FUNCTIONAL_PROFILES_SUPPORTED_BASIC_READ);
			functionalProfilesSupported.addElement(
					FUNCTIONAL_PROFILES_SUPPORTED_BASIC_WRITE);
			functionalProfilesSupported.addElement(
					FUNCTIONAL_PROFILES_SUPPORTED_SCHEMA_MANIPULATION);
			functionalProfilesSupported.addElement(
					FUNCTIONAL_PROFILES_SUPPORTED_INSTANCE_MANIPULATION);
			functionalProfilesSupported.addElement(
					FUNCTIONAL_PROFILES_SUPPORTED_ASSOCIATION_TRAVERSAL);
			functionalProfilesSupported.addElement(
					FUNCTIONAL_PROFILES_SUPPORTED_QUERY_EXECUTION);
			functionalProfilesSupported.addElement(
					FUNCTIONAL_PROFILES_SUPPORTED_QUALIFIER_DECLARATION);
			functionalProfilesSupported.addElement(
					FUNCTIONAL_PROFILES_SUPPORTED_INDICATIONS);


			props.functionalProfilesSupported.set(values, 
					functionalProfilesSupported.toArray());
			props.multipleOperationsSupported.set(values, 
					Boolean.FALSE);
			// Instance properties

			props.elementName.set(values, COMMUNICATION_MECHANISM_NAME);
			props.version.set(values, VERSION_STR);

			// First status entry
			Vector v = new Vector();
			// Operational status and status descriptions are parallel one-element arrays, pairing
			// the OK code at index 0 with the text "OK".
			v.add(OPERATIONAL_STATUS_OK);
			props.operationalStatus.set(values, v.toArray());
			// First status descriptions entry
			Vector v2 = new Vector();
			v2.add(STATUS_OK);
			props.statusDescriptions.set(values, v2.toArray());
			//Create vector of authentication mechanisms supported
			Vector authenticationMechanismsSupported = new Vector(1);
			authenticationMechanismsSupported.addElement(
					AUTHENTICATION_MECHANISMS_SUPPORTED_BASIC);
			props.authenticationMechanismsSupported.set(values, 
					authenticationMechanismsSupported.toArray());
			props.cimxmlProtocolVersion.set(values, CIMXML_PROTOCOL_VERSION_1_0);
			props.cimValidated.set(values, Boolean.FALSE);
			// The cache is set only after every slot is filled, so callers never see a partly
			// built instance.
			self = new CxInstance(cc, values); 

		}

		logger.trace2("Exiting CIMXMLCommunicationMechanismProvider.getInstance function");
		return self;
	}




	/**
	 * Return instance of this class.
	 * @return instance of this class.
	 */

	public static CxInstance
	getCommunicationMechanismInstance()
	{
		logger.trace2("Entering CIMXMLCommunicationMechanismProvider.getCommunicationMechanismInstance function");

		// Callers outside any provider use this path: class lookup, then the attached provider,
		// then the cached instance.
		CxNamespace namespace = CxNamespace.getInteropNamespace();
		CxClass cc;
		cc = namespace.getExpectedClass("CIM_CIMXMLCommunicationMechanism");
		CIMXMLCommunicationMechanismProvider provider = forClass(cc);

		logger.trace2("Exiting CIMXMLCommunicationMechanismProvider.getCommunicationMechanismInstance function");
		return provider.getInstance();
	}

}
