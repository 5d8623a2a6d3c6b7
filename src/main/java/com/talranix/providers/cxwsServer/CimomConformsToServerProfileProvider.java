/*
 * Supplies the single association that links the server's registered profile to the CIMOM
 * instance. The association is built once from RegisteredProfileProvider.getServerProfile and
 * CimomProvider.getCimomInstance, then cached in a static field shared by every provider object.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.CimomConformsToServerProfile;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.log.TalraNixLogger;

public class CimomConformsToServerProfileProvider
implements Provider, CimomConformsToServerProfile {
	private CimomConformsToServerProfileProperties props;
	private static CxInstance self = null;

	private static TalraNixLogger logger = TalraNixLogger.getLogger
	(CimomConformsToServerProfileProvider.class.getName());

	public CimomConformsToServerProfileProvider(CxClass cc) {
		props = CimomConformsToServerProfileProperties.getProperties(cc);
	}

	public static CimomConformsToServerProfileProvider forClass(CxClass c)
	{
		return (CimomConformsToServerProfileProvider) c.getProvider();
	}

	public void enumerateDirectInstances(CxCondition cond,
			InstanceReceiver r) throws Exception
	{
		logger.trace2("Entering CimomConformsToServerProfileProvider.enumerateDirectInstances function");

		// The condition is ignored; exactly one instance is reported.
		r.test(getSingletonInstance());

		logger.trace2("Exiting CimomConformsToServerProfileProvider.enumerateDirectInstances function");
	}

	private CxInstance
	getSingletonInstance()
	{
		logger.trace2("Entering CimomConformsToServerProfileProvider.getSingletonInstance function");

		// The association is built only on the first call; the endpoint objects fetched then are
		// kept for the life of the cache.
		if(self == null)
		{
			logger.debug("Creating single instance of CimomConformsToServerProfile");

			Object[] values = props.cc.getDefaultValues();

			// The profile is stored first; the CIMOM instance is then fetched, which may build it
			// on demand.
			props.conformantStandard.set(values, 
					RegisteredProfileProvider.getServerProfile());
			props.managedElement.set(values, 
					CimomProvider.getCimomInstance());

			self = new CxInstance(props.cc, values);
		}

		logger.trace2("Exiting CimomConformsToServerProfileProvider.getSingletonInstance function");
		return self;
	}
}
