/*
 * Supplies the single association that ties the server computer system, stored as antecedent, to
 * the CIMOM instance, stored as dependent. Both endpoints are fetched from their providers' static
 * accessors the first time the association is needed. The result is then cached in a static field,
 * so enumeration always returns this same object.
 */
package com.talranix.providers.cxwsServer;

import com.talranix.cim.CimomHostedByComputerSystem;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.log.TalraNixLogger;

/**
 * the provider for <code>CXWS_CimomHostedByComputerSystem</code>,
 * which associates a <code>CXWS_Cimom</code> with the system that
 * is hosting it.
 */

public class CimomHostedByComputerSystemProvider
implements Provider, CimomHostedByComputerSystem {
	private static final TalraNixLogger logger =
		TalraNixLogger.getLogger(CimomHostedByComputerSystemProvider.class.getName());
	private CimomHostedByComputerSystemProperties props;
	private static CxInstance self = null;

	public CimomHostedByComputerSystemProvider(CxClass cc) {
		props = CimomHostedByComputerSystemProperties.getProperties(cc);
	}

	public static CimomHostedByComputerSystemProvider forClass(CxClass c)
	{
		return (CimomHostedByComputerSystemProvider) c.getProvider();
	}

	/* (non-Javadoc)
	 * @see com.talranix.cxws.Provider#enumerateDirectInstances(com.talranix.cxws.CxCondition, com.talranix.cxws.InstanceReceiver)
	 */
	public void enumerateDirectInstances(CxCondition cond,
			InstanceReceiver r) throws Exception
	{
		logger.trace2("Entering CimomHostedByComputerSystemProvider.enumerateDirectInstances function");

		// The condition is not used; the receiver sees the one association every time.
		r.test(getSingletonInstance());

		logger.trace2("Exiting CimomHostedByComputerSystemProvider.enumerateDirectInstances function");
	}

	// New methods

	private CxInstance
	getSingletonInstance()
	{
		logger.trace2("Entering CimomHostedByComputerSystemProvider.getSingletonInstance");

		// The association is built only once, so the endpoints captured here are never refreshed
		// afterwards.
		if(self == null)
		{
			logger.debug("Creating single instance of CimomHostedByComputerSystem");

			Object[] values = props.cc.getDefaultValues();

			// The antecedent is the hosting system and the dependent is the CIMOM, which matches
			// the association's direction.
			props.antecedent.set(values, ComputerSystemProvider.getServerSystem());
			props.dependent.set(values, CimomProvider.getCimomInstance());

			self = new CxInstance(props.cc, values);
		}

		logger.trace2("Exiting CimomHostedByComputerSystemProvider.getSingletonInstance");
		return self;
	}
}
