package com.talranix.cxws.jws;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxOutParameter;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.DispatchingMethodProvider;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.LogContext;
import com.talranix.cxws.PartialInstanceProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.PropertyNotFoundException;
import com.talranix.cxws.exceptions.ProviderNotStartedException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.provider.CIMMethodProvider;

/**
 *  Enables JWS-based providers to run on the CX/CXWS framework.
 */
public class JwsHybridProviderConverter 
    implements LifecycleProvider, DispatchingMethodProvider, 
	       PartialInstanceProvider 
{
    public static TalraNixLogger logger = TalraNixLogger.getLogger(JwsHybridProviderConverter.class.getName());
    
    /**
     * One CIMOM handle is passed to every JWS provider created here.
     */
    public static CxwsCimomHandle jwsCimom = new CxwsCimomHandle();

    private CxClass cc;
    private CxProperty[] references;
    private JwsHybridProvider jwsProvider;
    private CIMClass jwsClass;
    
    /**
     * Shared by every converter in the VM and keyed by provider class name, so classes with the
     * same prefix share one provider instance.
     */
    private static HashMap allJwsProviders = new HashMap();
    
    
    public JwsHybridProviderConverter(CxClass cc) throws Exception {
	this.cc = cc;
	extractReferenceProperties(cc);
	jwsClass = ToJws.convertClass(cc, false, false, true, null);

	// We determine the JWS provider now
	String className = cc.getName().toLowerCase();
	// Prefix order matters: "talranix_mcdatasnmp" must be tested before "talranix_mcdata", because the
	// latter is also a prefix of the former and would send SNMP classes to the mcData provider.
	// The class name is lowercased first, so the matching ignores case.
	String jwsProvName = className.startsWith("talranix_emc") 
	    ? "wrappedJava:com.talranix.elementManager.storageProvider.emc.EmcProvider"
	    : className.startsWith("lsissi_") 
	    ? "wrappedJava:com.talranix.elementManager.storageProvider.lsi.LsiProvider"
	    : className.startsWith("talranix_hds") 
	    ? "wrappedJava:com.talranix.elementManager.storageProvider.hds.HdsProvider"
	    : className.startsWith("talranix_hpxp") 
	    ? "wrappedJava:com.talranix.elementManager.storageProvider.hp.HpProvider"
	    : className.startsWith("talranix_clariion") 
	    ? "wrappedJava:com.talranix.elementManager.storageProvider.clariion.ClariionProvider"
	    : className.startsWith("talranix_netapp") 
	    ? "wrappedJava:com.talranix.elementManager.storageProvider.netApp.NetAppProvider"
	    : className.startsWith("talranix_sunsystemone") 
	    ? "wrappedJava:com.talranix.elementManager.storageProvider.sunSystemOne.SunSystemOneProvider"
	    : className.startsWith("talranix_sundothill") 
	    ? "wrappedJava:com.talranix.elementManager.storageProvider.sunDotHill.SunDotHillProvider"
	    : className.startsWith("talranix_brocade") 
	    ? "wrappedJava:com.talranix.elementManager.switchProvider.brocade.BrocadeProvider"
	    : className.startsWith("talranix_cisco") 
	    ? "wrappedJava:com.talranix.elementManager.switchProvider.ciscoSNMP.CiscoProvider"
	    : className.startsWith("talranix_snmpswitch") 
	    ? "wrappedJava:com.talranix.elementManager.switchProvider.snmpSwitch.SnmpSwitchProvider"
	    : className.startsWith("talranix_mcdatasnmp") 
	    ? "wrappedJava:com.talranix.elementManager.switchProvider.mcDataSNMP.McDataProvider"
	    : className.startsWith("talranix_mcdata") 
	    ? "wrappedJava:com.talranix.elementManager.switchProvider.mcData.McDataProvider"
	    : null; 

	// Other classes have no JWS provider
	if (jwsProvName != null) 
	    jwsProvider = getJwsProvider(jwsProvName);
    }
    
    private synchronized JwsHybridProvider getJwsProvider(String provName) throws Exception {
	// provName must contain a colon. Without one, indexOf returns -1 and the substring call throws
	// StringIndexOutOfBoundsException.
	int colon = provName.indexOf(':');
	String adapterName = provName.substring(0, colon);
	String provClassName = provName.substring(colon+1);

	if (adapterName.equalsIgnoreCase("internal")) {
	    // Internal providers are not handled here
	    return null; 
	} else if (!adapterName.equalsIgnoreCase("wrappedJava") && !adapterName.equalsIgnoreCase("java")) {
	    // Only the wrappedJava and java adapters are supported
	    throw new UnsupportedOperationException(adapterName + " provider adapter for " + 
						    cc.getName() + " in " +
						    cc.getMofWhere());
	}

	// To ensure that there's exactly one instance of each JWS provider class
	// in the VM, we cache each JWS provider instance the first time it is used.
	JwsHybridProvider prov = (JwsHybridProvider) allJwsProviders.get(provClassName);

	if (prov != null) return prov;
	 
	try {
	    // Instantiate
	    prov = (JwsHybridProvider) Class.forName(provClassName).newInstance();
	    // Initialise
            LogContext.switchProvider(provClassName);
	    // The log context is switched before initialize so that output from initialization is
	    // attributed to this provider.
	    prov.initialize(jwsCimom);
	} catch (ProviderNotStartedException e) {
	   // Provider reports that it is not started; use a stand-in that does nothing.
	   prov= new NullProvider();
	   } catch (Throwable e) {
	   // Others don't manage to initialize and will not behave kindly if 
           // any methods are subsequently called - so let's just cope with the failure
	   logger.getLogger().warn("JWS provider " + provClassName + " failed to load: " + e );
	   e.printStackTrace();
	   // The failure is not rethrown. Later reads see no instances, and retrieveValues then
	   // reports InstanceNotFoundException because getInstance returns null.
	   prov = new NullProvider();
	}
	
	// Cache the provider, or its stand-in after a failure
	allJwsProviders.put(provClassName, prov);

	return prov;
    }

    /**
     * For non-association classes, references stays null, and that null is what
     * enumerateDirectInstances passes on.
     */
    private void extractReferenceProperties(CxClass cc) {
	// JWS providers only care about the ref properties of assoc classes
	if (!cc.isAssociation()) return;
	
	ArrayList refs = new ArrayList();
	Iterator props = cc.getProperties();
	while (props.hasNext()) {
	    CxProperty prop = (CxProperty) props.next();
	    if (prop.getType().isReferenceType())
		refs.add(prop);
	}

	references = new CxProperty[refs.size()];
	refs.toArray(references);
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r)
        throws Exception {
        
        // No JWS provider for this class, so no instances
        if(jwsProvider==null)
            return;
	jwsProvider.enumerateDirectInstances(jwsClass, cc, references, 
					     cond, r);
    }


    public void retrieveValues(CxCondition cond, Object[] values) 
        throws Exception {
        // No JWS provider for this class (the class name matched none of the prefixes in the
        // constructor), so no instance
        if(jwsProvider == null)
            throw new com.talranix.cxws.exceptions.InstanceNotFoundException(cc, cond);
        LogContext.switchProvider(jwsProvider.getClass().getName());
	try {
	    CIMInstance inst = jwsProvider.getInstance(ToJws.objectName(cond), 
						       false, false, false,
						       null, jwsClass);
	    if(inst == null) 
		throw new com.talranix.cxws.exceptions.InstanceNotFoundException(cc, cond);
	    
	    // Copy the appropriate properties:
	    int n = cc.getPropertyCount();
	    for(int i = 0; i < n; ++i) {
			CxProperty prop = cc.getProperty(i);
			CIMProperty jprop = inst.getProperty(prop.getName());
	
			// Properties missing from the JWS instance leave their slot in values unchanged.
			if(jprop != null) prop.set(values, FromJws.value(jprop.getValue()));
	    }	    
	} catch(CIMException e) {
	    e.printStackTrace();
	    throw e;
	}
	
    }

    public CxInstance createInstance(CxProperty.Assignment[] propValues) 
        throws AlreadyExistsException, Exception {
        LogContext.switchProvider(jwsProvider.getClass().getName());
	// The locally built CxInstance is returned, and the object path returned by the JWS provider
	// is not used.
	CxInstance inst = new CxInstance(cc, propValues);
	jwsProvider.createInstance(ToJws.objectName(inst), 
				   ToJws.instance(inst, false, false, null));
	return inst;
    }
	    
    public void setProperties(CxInstance inst, 
			      CxProperty.Assignment[] propValues) 
	throws WrongTypeException, Exception {
        LogContext.switchProvider(jwsProvider.getClass().getName());
        
	// Set the relevant properties in *both* representations
	String[] propNames = new String[propValues.length];
	// The CX instance is updated before the JWS call, so it keeps the new values even if
	// setInstance throws. propNames limits the JWS update to the assigned properties.
	for(int i = 0; i < propNames.length; ++i) {
	    CxProperty prop = propValues[i].getProperty();
	    prop.set(inst, propValues[i].getValue());
	    propNames[i] = prop.getName();
	}
	jwsProvider.setInstance(ToJws.objectName(inst), 
				ToJws.instance(inst, false, false, propNames), 
				false, propNames);
    }

    public void deleteInstance(CxCondition cond) 
	throws InstanceNotFoundException, Exception {
        LogContext.switchProvider(jwsProvider.getClass().getName());
	jwsProvider.deleteInstance(ToJws.objectName(cond));
    }

    public Object invoke(CxMethod meth, Object[] args) throws Exception {
	// We know what invoke*Method* means, but if the wrapped JWS 
        // provider doesn't support it then we won't catch the fact
	// via instanceof; as a hack we'll catch the subsequent exception:
	if(jwsProvider instanceof CIMMethodProvider) {
	    // Proceed as normal..
	} else {
	    // NoSuchMethodException signals that the method is not provided, the same outcome as
	    // CIM_ERR_NOT_SUPPORTED below.
	    throw new NoSuchMethodException();
	}
        LogContext.switchProvider(jwsProvider.getClass().getName());
	try {
	    // args[0] is a CxClass when the method is invoked on the class, otherwise it is the target
	    // CxInstance.
	    CIMObjectPath op = args[0] instanceof CxClass ? ToJws.className((CxClass)args[0]) : ToJws.objectName((CxInstance)args[0]);
	    
	    // The set of (native) parameters is split into In and Out:
	    CxParameter[] params = meth.getParameters();
	    // In-out parameters count in both arrays. For example, params (in a, inout b, out c) give
	    // 2 in-args, 2 out-args and an args array of length 4.
	    CIMArgument[] inArgs = new CIMArgument[meth.getInputParameterCount()];
	    CIMArgument[] outArgs = new CIMArgument[meth.getOutputParameterCount()];
	    int inIndex = 0;
	    // args[0] is the target class or instance; parameter values start at index 1
	    for(int i = 0; i < params.length; ++i) {
		Object arg = args[i + 1];
		
		if(params[i].isInParameter()) {
		    if(params[i].isOutParameter())
			arg = ((CxOutParameter)arg).getValue();
		    inArgs[inIndex++] = new CIMArgument(params[i].getName(), ToJws.value(arg));
		}
	    }
	    
	    CIMValue r = ((CIMMethodProvider)jwsProvider).invokeMethod(op, meth.getName(), inArgs, outArgs);
	    
	    int outIndex = 0;
	    // args[0] is the target class or instance; parameter values start at index 1
	    for(int i = 0; i < params.length; ++i) {
		if(params[i].isOutParameter()) {
		    CIMArgument outArg = outArgs[outIndex++];
		    // The provider may leave an out slot unfilled, in which case a null value is
		    // converted.
		    CIMValue value = outArg == null ? null : outArg.getValue();
		    
		    // A null CxOutParameter means the caller did not ask for this output, and the value is
		    // dropped.
		    CxOutParameter outParam = (CxOutParameter) args[i + 1];
		    // i.e., the out-parameter (if there is one) is at the *user's* index, *not* the native parameter index.
		    if(outParam != null) 
			outParam.setValue(FromJws.value(value));
		}
	    }
	    
	    return FromJws.value(r);
	} catch(CIMException e) {
	    if(e.getID().equals("CIM_ERR_NOT_SUPPORTED"))
		throw new NoSuchMethodException();
	    else
		throw e;
	}
    }

    private static class NullProvider implements JwsHybridProvider {
        public void initialize(CIMOMHandle ch)
            throws CIMException
        {
            
        }

        public void cleanup()
            throws CIMException
        {

        }

        public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
            throws CIMException
        {
            return new CIMObjectPath[0];
        }

        public void enumerateDirectInstances(CIMClass jwsClass, CxClass cc,
                                             CxProperty references[], CxCondition cond, InstanceReceiver r)
                throws PropertyNotFoundException,
                NamespaceNotFoundException,
                CimClassNotFoundException,
                InstanceNotFoundException,
                CIMException
        {

        }

        public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList,
                CIMClass cc) throws CIMException
        {
            return null;
        }

        public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci)
            throws CIMException
        {
            return null;
        }

        public void setInstance(CIMObjectPath op, CIMInstance ci, boolean includeQualifiers,
                String[] propertyList)
            throws CIMException
        {

        }

        public void deleteInstance(CIMObjectPath op)
            throws CIMException
        {

        }

        public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
            throws CIMException
        {
            return new CIMInstance[0];
        }
        
    }
}
