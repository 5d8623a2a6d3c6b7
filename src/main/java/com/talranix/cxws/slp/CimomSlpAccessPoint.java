package com.talranix.cxws.slp;

import com.talranix.cxws.AssociatorReceiver;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.providers.cxwsServer.CIMXMLCommunicationMechanismProvider;
import com.talranix.providers.cxwsServer.CimomProvider;
import com.talranix.providers.cxwsServer.RegisteredProfileProperties;
import com.sun.slp.ServiceLocationAttribute;
import com.sun.slp.ServiceLocationException;
import com.sun.slp.ServiceURL;

import java.util.ArrayList;
import java.util.Vector;

import javax.wbem.cim.UnsignedInt16;

public class CimomSlpAccessPoint implements SlpServiceIF {

	protected static final String WBEM = "wbem";
	protected static final String servicePrefix = "service:";
	protected static final String CXWS_CIMOM = "cxws-cimom";
	/**
	 * System property key read by getSlpServiceName; when it is unset, CXWS_CIMOM is used.
	 */
	protected static final String CXWS_SLP_SERVICE_NAME = "cxws.slp.servicename";
	private String protocol;
	private String serviceLocation;

	/**
	 * Constructor for Cimom, accepting protocol and server location.
	 *
	 * @param protocol NOT NULL maybe be "http" or "https"
	 * @param serviceLocation NOT NULL maybe be ip:port/url
	 */
	public CimomSlpAccessPoint(String protocol, String serviceLocation) {
		this.protocol = protocol;
		this.serviceLocation =  serviceLocation;
	}

	/**
	 * Register this component as a useful SLP advertisement
	 */
	public void register() {
		if(getServiceAttributes() != null){
			SlpServiceRegistration.registerService(this);
		}
	}

	/**
	 * Built lazily by getServiceURL and then reused, so the registration lifetime is read only
	 * once.
	 */
	private ServiceURL serviceUrl = null;
	/**
	 * Stays null until at least one profile is advertised; addAttribute appends here, so it must
	 * be created before the first call.
	 */
	protected Vector serviceAttributes = null;


	//toolkit
	private Vector singleValue(Object x){
		Vector values = new Vector(1);
		values.add(x);
		return values;
	}
	/**
	 * Assumes serviceAttributes is already non-null; getServiceAttributes creates it before any
	 * attribute is added.
	 */
	private void addAttribute(String attr, Vector value){
		serviceAttributes.add(new ServiceLocationAttribute(attr, value));
	}

	public ServiceURL getServiceURL() throws ServiceLocationException {
		if (serviceUrl == null) {
			serviceUrl = new ServiceURL(getServiceUrlString(),
					SlpServiceRegistration.getSlpRegistrationLifetime());
		}
		return serviceUrl;
	}

	private String getServiceUrlString() {
		return servicePrefix + WBEM + ":" + getCimomUrlString();
	}

	private String getCimomUrlString() {
		return protocol + "://" + serviceLocation;
	}

	/**
	 * Get all the attributes of the service which is being advertised
	 *
	 * @return Vector of Service Location Attributes
	 */
	public Vector getServiceAttributes() {
		if (serviceAttributes != null) {
			return serviceAttributes;
		}
		final CxNamespace interopNamespace = CxNamespace.getInteropNamespace();
		final Vector advertisedProfileNames = new Vector();

		CxClass registeredProfileClass = null;
		try {
			registeredProfileClass = interopNamespace.getClass("CIM_RegisteredProfile");
		} catch (CimClassNotFoundException e) {
			// Returns the empty names vector rather than null and caches nothing, so register
			// still proceeds and the next call tries again.
			return advertisedProfileNames;
		}

		final RegisteredProfileProperties registeredProfileProperties = RegisteredProfileProperties.getProperties(registeredProfileClass);
		registeredProfileClass.getAllInstances(CxCondition.ALWAYS,
				new InstanceReceiver(){
			// Called once per CIM_RegisteredProfile instance. For each advertise type, value 3
			// adds "SNIA:<name>" and value 2 adds "SNIA:<parent>:<name>"; any other value is
			// ignored.
			protected void accept(CxInstance inst) {
				Object[] advertiseTypes = (Object[])
				registeredProfileProperties.advertiseTypes.get(inst);
				if (advertiseTypes != null) {
					for (int inx=0; inx<advertiseTypes.length; inx++) {
						if (((UnsignedInt16)advertiseTypes[inx]).intValue()==3) {
							/*
							 * Plain SNIA Type
							 */
							advertisedProfileNames.add("SNIA:"+registeredProfileProperties.registeredName.get(inst));
						} else if (((UnsignedInt16)advertiseTypes[inx]).intValue()==2) {
							try {
								CxNamespace ns = inst.getCimClass().getNamespace();
								CxClass aclass = ns.getClass("CIM_SubProfileRequiresProfile");
								CxClass rclass = ns.getClass("CIM_RegisteredProfile");
								// Filled by the nested receiver with the RegisteredName of each
								// profile reached through CIM_SubProfileRequiresProfile; only the
								// first entry is used.
								final Vector registeredName = new Vector();        // Yes, only expect one
								inst.getReferences(
									null,
									aclass,
									null,
									rclass,
									true,
									new AssociatorReceiver(
											inst, 
											null, 
											rclass, 
											new InstanceReceiver(CxCondition.ALWAYS) {
												// This parameter shadows the outer inst, so the name
												// read here belongs to the associated profile.
												protected void accept(CxInstance inst) {
													registeredName.add(registeredProfileProperties.registeredName.get(inst));
												}
											}
									)
								);
								// If no associated profile was found, firstElement throws; the
								// catch below logs it and skips only this profile name.
								advertisedProfileNames.add("SNIA:"+(String)registeredName.firstElement()+":"+(String)registeredProfileProperties.registeredName.get(inst));
							} catch(Exception e) {
								System.out.println("   Exception while constructing advertisedProfileNames("+e+")");
							}
						}
					}
				}
			} 
		});

		// With no advertised names, serviceAttributes stays null and register skips registration.
		if (advertisedProfileNames.size()>0) {
			/*
			 * Were advertising something, so generate all the ServiceLocationAttributes
			 */
			try {
				// If a later step throws, this partly filled vector stays cached and is returned
				// from then on.
				serviceAttributes = new Vector();
				CxInstance cimomInstance = CimomProvider.getCimomInstance();
				CxInstance commInst = CIMXMLCommunicationMechanismProvider.getCommunicationMechanismInstance();
				addAttribute("service-hi-name", singleValue(cimomInstance.get("ElementName")));
				addAttribute("service-hi-description", singleValue(cimomInstance.get("Description")));
				addAttribute("service-id", singleValue(cimomInstance.get("Name")));
				addAttribute("template-url-syntax",singleValue(getCimomUrlString()));
				addAttribute("template-type",singleValue(CimomSlpAccessPoint.WBEM));
				addAttribute("template-version",singleValue("1.0"));
				addAttribute("template-description",singleValue("This template describes the attributes used for advertising WBEM Servers."));
				
				String propertyName = "CommunicationMechanism";
				// getPropertySymbolicValue casts the value to UnsignedInt16 and calls intValue, so
				// a null value throws and ends the whole attribute build through the outer catch.
				String communicationMechanism = getPropertySymbolicValue(commInst, propertyName);
				if (communicationMechanism != null) {
					addAttribute("CommunicationMechanism", singleValue(communicationMechanism));
				}

				propertyName = "OtherCommunicationMechanismDescription";
				Object description = commInst.get(propertyName);
				if (description != null) {
					addAttribute("OtherCommunicationMechanism", singleValue(description));
				}

				addAttribute("InteropSchemaNamespace", singleValue(CxNamespace.getInteropNamespace().getName()));
				addAttribute("ProtocolVersion", singleValue(commInst.get("Version")));

				CxProperty prop = commInst.getCimClass().getExpectedProperty("FunctionalProfilesSupported");				
				Object profiles = prop.get(commInst);
				// A null or non-array value leaves this attribute out. Codes with no ValueMap
				// match are dropped, so the attribute can be an empty vector.
				if(profiles instanceof Object[]){
					Object[] supportedProfiles = (Object[])profiles;
					Vector values = new Vector();
					for(int ii=0; ii<supportedProfiles.length; ii++){
						UnsignedInt16 profile = (UnsignedInt16) supportedProfiles[ii]; 
						String symbol = getSymbolicNameForValue(interopNamespace, prop, profile.intValue());
						if(symbol != null){
							values.add(symbol);
						}
					}
					addAttribute("FunctionalProfilesSupported",values);
				}

				Object fpDescriptions = commInst.get("FunctionalProfileDescriptions");
				// An empty array leaves the attribute out, unlike FunctionalProfilesSupported
				// above.
				if(fpDescriptions instanceof Object[] && ((Object[])fpDescriptions).length>0){
					Object[] profileDescriptions = (Object[])fpDescriptions;
					Vector values = new Vector(); 
					for(int ii=0; ii < profileDescriptions.length; ii++){
						values.add(profileDescriptions[ii]);
					}
					addAttribute("FunctionalProfilesDescriptions", values);
				}

				addAttribute("MultipleOperationsSupported", 
							 singleValue(commInst.get("MultipleOperationsSupported")));

				CxProperty amsProp = commInst.getCimClass().getExpectedProperty("AuthenticationMechanismsSupported");
				Object authMechanisms = amsProp.get(commInst);
				if(authMechanisms instanceof Object[]){
					Vector values = new Vector();
					Object[] arr = (Object[]) authMechanisms;
					for(int ii=0; ii<arr.length; ii++){
						int value = ((UnsignedInt16) arr[ii]).intValue(); 
						String symbolicName = getSymbolicNameForValue(interopNamespace, amsProp, value);
						if(symbolicName !=null){
							values.add(symbolicName);
						}
					}
					addAttribute("AuthenticationMechanismsSupported",values);
				}

				Object descriptions = commInst.get("AuthenticationMechanismDescriptions");
				// Accepts either an array, whose elements become multiple values, or a single
				// non-null value.
				if (descriptions instanceof Object[]) {
					Object[] authDescriptions = (Object[]) descriptions;
					if (authDescriptions.length > 0) {
						Vector values = new Vector();
						for (int ii=0; ii < authDescriptions.length; ii++) {
							values.add(authDescriptions[ii]);
						}
						addAttribute("AuthenticationMechanismDescriptions", values);
					}
				} else if (descriptions != null) {
					addAttribute("AuthenticationMechanismDescriptions", singleValue(descriptions));
				}
			
				// Appends Namespace and Classinfo as parallel lists, one entry per CIM_Namespace
				// instance.
				advertiseInteropNamespace();

				// Added last, after all other attributes have succeeded.
				addAttribute("RegisteredProfilesSupported", advertisedProfileNames);

			} catch(Exception e) {
				System.out.println("   Exception while constructing service advertisement ("+e+")");
			}
		}
		return serviceAttributes;
	}

	/**
	 * Looks up the property's value on the instance and translates the numeric code to its Values
	 * text through the class's own namespace.
	 */
	private String getPropertySymbolicValue(CxInstance commInst,
			String propertyName) {

		CxClass cc = commInst.getCimClass();
		CxNamespace ns = cc.getNamespace();
		CxProperty prop = cc.getExpectedProperty(propertyName);
		
		UnsignedInt16 commMechanism = (UnsignedInt16) prop.get(commInst);

		return getSymbolicNameForValue(ns, prop, commMechanism.intValue());
	}

	private String getSymbolicNameForValue(CxNamespace ns, CxProperty prop,
			int value) {
		// Values and ValueMap are parallel qualifier arrays: entry i of ValueMap is the code whose
		// display text is entry i of Values.
		CxQualifierDefinition values = ns.getQualifierDefinition("Values");
		CxQualifierDefinition valueMap = ns.getQualifierDefinition("ValueMap");			
		
		Object[] valueList = (Object[])values.get(prop);

		Object[] valueMapList = (Object[])valueMap.get(prop);

		String valueName =null;
		// Example: with ValueMap {"2","3"}, Values {"Basic","Digest"} and value 3, the result is
		// "Digest". There is no break, so the last match wins. No match returns null, and a
		// non-numeric ValueMap entry throws NumberFormatException.
		for (int i =0; i< valueList.length; i++){
			int val = Integer.parseInt(valueMapList[i].toString());
			if(val == value){
				valueName = valueList[i].toString();
			}
		}
		return valueName;
	}

	private void advertiseInteropNamespace() throws PropertyNotFoundException{
		CxNamespace ns = CxNamespace.getInteropNamespace();
		CxClass cc = ns.getExpectedClass("CIM_Namespace");
		ArrayList instances = new ArrayList();
		cc.getAllInstances(CxCondition.ALWAYS, 
				InstanceReceiver.collector(CxCondition.ALWAYS, instances));
		Vector namespaceNames = new Vector();
		Vector namespaceClassinfo = new Vector();
		for(int ii=0;ii<instances.size();ii++){
			CxInstance inst = (CxInstance)instances.get(ii);
			namespaceNames.add(inst.get("Name"));
			UnsignedInt16 classInfo = (UnsignedInt16) inst.get("ClassInfo");
			// ClassInfo is stored as an Integer; a missing value throws on intValue.
			namespaceClassinfo.add(new Integer(classInfo.intValue()));
		}
		addAttribute("Namespace", namespaceNames);
		addAttribute("Classinfo", namespaceClassinfo);
	}

	protected static String getSlpServiceName() {
		String name = System.getProperty(	CXWS_SLP_SERVICE_NAME, null);
		// Falls back to "cxws-cimom" when the system property is not set.
		return (name != null) ? name : CimomSlpAccessPoint.CXWS_CIMOM;
	}
}
