/*
 * Serves the single CXWS_Cimom instance, which is built lazily, cached in a static field, and also
 * handed to other providers through getCimomInstance. The instance's version comes from a system
 * property that readCimomversion loads from a file in the working directory just before the
 * instance is built. Creating or modifying instances is always rejected. Deleting the instance
 * shuts down the whole process, after first trying to remove the SLP registration. Two extrinsic
 * methods report on the JVM's threads, counted from the root thread group.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.Cimom;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.DispatchingMethodProvider;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.Provider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.IncompleteInstanceException;
import com.talranix.cxws.exceptions.InstanceNotCreatableException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.WrongTypeException;
import com.talranix.cxws.slp.SlpServiceRegistration;
import com.talranix.log.TalraNixLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;

/**
 * A CXWS provider for the class CXWS_Cimom.
 */


public class CimomProvider
implements Provider, Cimom, LifecycleProvider, DispatchingMethodProvider
{
	private static final TalraNixLogger logger =
		TalraNixLogger.getLogger(CimomProvider.class.getName());
	private CimomProperties props;

	/**
	 * This is a relative path, so it is resolved against the process's working directory.
	 */
	private static final String CIMOM_VERSION_FILE = "versioninfo.txt";

	public CimomProvider(CxClass cc)
	{
		this.props = CimomProperties.getProperties(cc);
	}

	public static CimomProvider forClass(CxClass c)
	{
		return (CimomProvider) c.getProvider();
	}

	// CxwsCimom overrides

	public void enumerateDirectInstances(CxCondition cond,
			InstanceReceiver r) throws Exception
	{
		r.test(getSingletonInstance());
	}

	public CxInstance createInstance(CxProperty.Assignment values[])
	throws AlreadyExistsException,IncompleteInstanceException,
	InstanceNotCreatableException, Exception
	{
		// Rejects every creation with CIM_ERR_NOT_SUPPORTED, since the single instance is built
		// internally.
		throw new CIMException("CIM_ERR_NOT_SUPPORTED","createInstance is not supported for "+props.cc.getName());
	}

	public void setProperties(CxInstance i, CxProperty.Assignment f[])
	throws WrongTypeException, Exception
	{
		throw new CIMException("CIM_ERR_NOT_SUPPORTED","setInstance is not supported for "+props.cc.getName());
	}

	/**
	 * Deleting the instance acts as a shutdown command: the condition is ignored and the method
	 * never returns normally.
	 */
	public void deleteInstance(CxCondition cond)
	throws InstanceNotFoundException, Exception
	{
		
		logger.trace2("Entering CimomProvider.deleteInstance function");
		logger.debug("CIMOM is shutting down");
		System.out.println("CIMOM is shutting down");

		String registerService = System.getProperty("slpRegistration");
		// SLP unregistration runs only when the system property slpRegistration equals true,
		// compared case-insensitively.
		if (registerService != null && registerService.equalsIgnoreCase("true"))
		{
			try
			{
			SlpServiceRegistration.unregisterService ();
			}
			catch (Exception e)
			{
				logger.debug("Exception while unregistering service with slp."+ e);
				// ignore this exception to allow the cimom server to shutdown
			}
		}
		
		logger.trace2("Exting CimomProvider.deleteInstance function");
		// Terminates the JVM with status 0, so the caller never receives a response.
		System.exit(0);
	}

	// Dispatching methods

	/**
	 * Does the appropriate actions based on the incoming method call.
	 * DumpThreads and ListThreads are defined.
	 * @param meth A CxMethod object.
	 * @param args An Object array of arguments to pass to method.
	 * @throws Exception.
	 */

	public Object invoke(CxMethod meth, Object[] args)
	throws Exception
	{
		logger.trace2("Entering CimomProvider.invoke function");

		String methodName = meth.getName();
		// Method names are matched case-insensitively.
		if(methodName.equalsIgnoreCase("DumpThreads")) {

			logger.infoMessage(args[0].toString());
			
			final int numberOfInArgs = args.length;
			// Up to one argument is accepted; more than one is rejected.
			if (numberOfInArgs>1)
			{
				logger.trace2("Exiting CimomProvider.invoke function");
				throw new CIMException("Method " + methodName + " must have zero input parameters");
			}
			// Walk up to the root thread group
			ThreadGroup tg;
			// The empty loop body climbs parent links until it reaches a group with no parent, so
			// the count covers every thread in the JVM.
			for(tg = Thread.currentThread().getThreadGroup(); tg.getParent() != null; tg = tg.getParent());
			
			logger.trace2("Exiting CimomProvider.invoke function");
		
			// activeCount is only an estimate of the live threads at that moment.
			return new CIMValue(new UnsignedInt32(tg.activeCount()));
		
		}
		
		else if(methodName.equalsIgnoreCase("ListThreads")) {
			ThreadGroup tg;
			for(tg = Thread.currentThread().getThreadGroup(); tg.getParent() != null; tg = tg.getParent());
			int est = tg.activeCount();
			// Sizes the array at 1.5 times the estimate (20 becomes 30) to leave room for threads
			// started between the count and the enumeration; enumerate drops any threads beyond
			// the array's length.
			Thread[] threads = new Thread[est*3/2];
			int nthreads = tg.enumerate(threads);
			logger.getLogger().info("CXWS_Cimom.ListThreads: " + nthreads + " active threads (" + est + " estimated)");
			for(int i = 0; i < nthreads; i++) {
				Thread t = threads[i];
				logger.getLogger().info(
						"Thread \"" + t.getName() + "\""
						+ (t.isAlive() ? "" : " (not alive)")
						+ (t.isDaemon() ? " (daemon)" : "")
						+ (t.isInterrupted() ? " (interrupted)" : "")
						+ (t.getClass() == Thread.class ? "" : ", a(n) " + t.getClass().getName() + ", ")
						+ " from group \"" + t.getThreadGroup().getName() + "\""
						);
			}
			logger.trace2("Exiting CimomProvider.invoke function");
			return new CIMValue(new UnsignedInt32(nthreads));
		}
			

		// Any other method name falls through to a not-supported error that names the class and
		// method.
		String className = meth.getDomain().getName();
		
		logger.trace2("Exiting CimomProvider.invoke function");
		throw new CIMException("CIM_ERR_NOT_SUPPORTED",className+"."+methodName);
	}

	/**
	 * Shared by all provider objects; it is set only once and then reused.
	 */
	private static CxInstance cimomInstance = null;
	private static String AUTOMATIC = "Automatic";

	private CxInstance
	getSingletonInstance()
	{
		logger.trace2("Entering CimomProvider.getSingletonInstance function");

		if (cimomInstance == null)
		{

			CxClass cc = props.cc;
			Object[] values = cc.getDefaultValues();
			props.systemCreationClassName.set(values, "CXWS_ServerComputerSystem");
			props.creationClassName.set(values, props.cc.getName());
			props.startMode.set(values, AUTOMATIC);
			props.started.set(values, Boolean.TRUE);
			props.gatherStatisticalData.set(values, Boolean.TRUE);
			props.enabledState.set(values, ENABLED_STATE_ENABLED);
			props.requestedState.set(values, REQUESTED_STATE_ENABLED);
			props.enabledDefault.set(values, ENABLED_DEFAULT_ENABLED);
			props.operationalStatus.set(values, new UnsignedInt16[]{OPERATIONAL_STATUS_OK});
			String hostName = "";
			String hostAddress = "";
			// If the lookup fails, both values stay empty and the instance is still built.
			try {
				hostAddress = InetAddress.getLocalHost().getHostAddress();
				hostName=InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				logger.debug("Error while getting hostName and hostAddress");
			}	
			props.name.set(values, "Example:CxwsCimom_" + hostAddress);
			props.systemName.set(values, hostAddress);
			props.elementName.set(values, "Example Cxws Server");
			props.description.set(values, "Example Cxws Server");
			
			// This must run before the next line, because the version value is read from the
			// system property CXWSCimom that this call may set; if the file lacks that key, the
			// value is null.
			readCimomversion();
			props.version.set(values,System.getProperty("CXWSCimom"));
			
			cimomInstance = new CxInstance(cc, values);
		}
		
		logger.trace2("Exting CimomProvider.getSingletonInstance function");

		return cimomInstance;
	}

	/**
	 * Resolves the provider attached to CXWS_Cimom in the interop namespace and returns its cached
	 * instance, building it on first use.
	 */
	public static CxInstance getCimomInstance()
	{
		logger.trace2("Entering CimomProvider.getCimomInstance function");

		CxNamespace namespace = CxNamespace.getInteropNamespace();
		CxClass cc = namespace.getExpectedClass("CXWS_Cimom");
		CimomProvider provider = forClass(cc);
		
		logger.trace2("Exting CimomProvider.getCimomInstance function");

		return provider.getSingletonInstance();
	}
	
	/**
	 * To read the properties file that specifies cimom version
	 */

	public static void readCimomversion(){
		
		// Copies every key of the file into the system properties, not only the version. Each
		// value is trimmed, and one pair of surrounding double quotes is removed, so `  "abc"  `
		// becomes `abc`.
		logger.trace2("Entering CimomProvider.readCimomversion method");

		try{
			InputStream is = new FileInputStream(CIMOM_VERSION_FILE);
			Properties props = new Properties();
			props.load(is);
			for (Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
				logger.trace2("loads the values readCimomversion");
				Map.Entry entry = (Map.Entry)it.next();
				String propertyName = (String) entry.getKey();
				String value = (String) entry.getValue();
		      // Trim leading and trailing blanks
		      value = value.trim();
		      int len = value.length();
		      // Trim leading and trailing double quotes
		      if (len >= 2 && value.charAt(0) == '"' && value.charAt(len -1 ) == '"') {
		        value = value.substring(1, len - 1);
		      }
		    logger.trace2("sets the properties values readCimomversion");
		    System.setProperty(propertyName, value);
			}
		}
		catch(IOException ioe){
			// Only IOException is caught; a missing file leaves the system properties unchanged.
			logger.debug("Error reading:"+CIMOM_VERSION_FILE);
		}
		
		logger.trace2("Exiting CimomProvider.readCimomversion method!!!");

	}


}
