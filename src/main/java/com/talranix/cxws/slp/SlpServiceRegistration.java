package com.talranix.cxws.slp;

import com.talranix.log.TalraNixLogger;
import com.sun.slp.Advertiser;
import com.sun.slp.ServiceLocationException;
import com.sun.slp.ServiceLocationManager;
import com.sun.slp.ServiceURL;

import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * SlpServiceRegistration class will be used by talranix components to register Service with SLP.
 * Service advertisement will be maintained in vector. If SLP Daemon fails, then is reboot serivce,
 * then SlpServiceRegistration will try to register all the stored advertisement.
 *
 */
public class SlpServiceRegistration extends Thread {

	private static TalraNixLogger logger = TalraNixLogger.getLogger(SlpServiceRegistration.class.getName());
	
	/**
	 * Created on the first getInstance call. That also runs ServiceLocationManager.init.
	 */
	private static SlpServiceRegistration self = null;
	private static  Vector slpServices = new Vector();
	/**
	 * Set when the refresh thread starts. Cleared by unregisterService to end the refresh loop.
	 */
	private static boolean tryToRegister = false;
	/**
	 * Thread currently running the refresh loop, or null before the first start.
	 */
	private static Thread refresher = null;

	private static final String SLP_REGISTRATION_LIFETIME_PROP = "cxws.slpRegistrationLifetime";
	private static final int SLP_REGISTRATION_LIFETIME = 300;
	
	/**
	 * Default private Constructor
	 */
	private SlpServiceRegistration( ) {
		Properties p = new Properties();

		/*
		 * Check the System properties for a debug flag. If present, the slp traces will be turned on.
		 */
		if (System.getProperty("debugSlp") != null) {
			p.put("net.slp.traceDATraffic", "true");
			p.put("net.slp.traceMsg", "true");
			p.put("net.slp.traceDrop", "true");
			p.put("net.slp.traceReg", "true");
		}
		// Must run before any getAdvertiser call. Trace flags apply only when debugSlp is set at
		// that point.
		ServiceLocationManager.init(p);
	}

	/**
	 * Method getInstance is used to get the instance of SlpServiceRegistration
	 * @return SlpServiceRegsitration an instance
	 */
	public static SlpServiceRegistration getInstance() {
		if(self == null){
			self = new SlpServiceRegistration();
		}
		return self;
	}

	/**
	 * Method registerService is used by server components of talranix to register services by passeing 
	 * attributes of services in serviceAttr object
	 * @param serviceAttr to register
	 */
	public static void registerService(SlpServiceIF serviceAttr){
		getInstance().doRegistration(serviceAttr);
	}
	
	/**
	 * Method doRegistration will register the service with SLP, which implements SlpServiceIF.  
	 * @param serviceAttr should not be null. 
	 */
	private void doRegistration(SlpServiceIF serviceAttr){
		boolean succeeded = false;
		ServiceURL serviceUrl = null;
		try{
			// Stored before any attempt, so the refresh loop retries a service whose first
			// registration failed. Registering the same object twice stores it twice.
			slpServices.addElement(serviceAttr);
			// get the advertiser handle
			Advertiser advertiser = ServiceLocationManager.getAdvertiser(
					Locale.getDefault() );
			if (advertiser != null){
				//construct the service url
				serviceUrl = serviceAttr.getServiceURL();
				//register service with service url and service attributes
				logger.getLogger().info("Calling serviceAttr.getServiceAttributes()");
				try {
					advertiser.register(
							serviceUrl,
							serviceAttr.getServiceAttributes() );
				} catch(Exception exp){
					logger.trace2("Exception while trying to register for advertiser " + exp.toString());
				}
				// The flag makes the refresh loop start on the first registration that finds an
				// advertiser, and again after unregisterService once the previous loop has ended.
				if (!tryToRegister){
					tryToRegister = true;
					if (refresher == null || !refresher.isAlive()){
						refresher = (getState() == Thread.State.NEW) ? this : new Thread(this);
						refresher.start();
					}
				}
			}
			succeeded = true;
		}catch (ServiceLocationException e){
			// SLP error trying to register the service.
			if(e.getErrorCode() == ServiceLocationException.NETWORK_ERROR){
				logger.getLogger().warn("Unable to contact SLP daemon to register "
						+ serviceUrl);
			}
			else{
				logger.getLogger().warn("Unable to advertise "+serviceUrl 
						+ " (SLP error code "
						+ e.getErrorCode() + ")");
			}
			logger.trace2(e);
		}
		if( succeeded ){
			logger.getLogger().info(
					"SLP service " + serviceUrl + " registered."
			);
		}
	}
	/**
	 * Method doRegistration will register all services in the vector.
	 * @throws Exception
	 */
	private void doRegistration()
	throws Exception {
		Advertiser advertiser = ServiceLocationManager.getAdvertiser(
				Locale.getDefault() );
		if ( advertiser == null ) return;
		ServiceURL serviceURL = null;
		try {
			// The first ServiceLocationException ends this pass. Services after it wait for the
			// next cycle.
			for(int ii = 0; ii < slpServices.size(); ii++){
				SlpServiceIF serviceAttr = (SlpServiceIF)slpServices.get(ii);
				serviceURL = serviceAttr.getServiceURL();
				advertiser.register(serviceURL,serviceAttr.getServiceAttributes());
				// Cleared so that a failure in the next getServiceURL logs null, not the previous
				// service's URL.
				serviceURL = null;
			}
		} catch (ServiceLocationException e) {
			if(e.getErrorCode() == ServiceLocationException.NETWORK_ERROR){
				logger.getLogger().warn("SLP daemon not available for advertising "
						+ serviceURL);
			}
			else{
				logger.getLogger().warn("Can't advertise "+serviceURL+" ("+e.getErrorCode()+")");
			}
			logger.trace1(e);
		}
	}

	/**
	 * Method unregisterService will de-register all the services
	 * @throws Exception
	 */
	public static void unregisterService()
	throws Exception {
		// Stops the refresh loop. One more re-registration may still run after the current sleep.
		tryToRegister = false;
		Advertiser advertiser = ServiceLocationManager.getAdvertiser(
				Locale.getDefault() );
		if ( advertiser == null ) return;
		try {
			for(int ii = 0; ii < slpServices.size(); ii++){
				SlpServiceIF serviceAttr = (SlpServiceIF)slpServices.get(ii);
				advertiser.deregister(serviceAttr.getServiceURL());
			}
		} catch (ServiceLocationException e) {
			logger.getLogger().warn("Could not de-register services with slp.");
			logger.trace1(e);
		}
	}

	/**
	 * Lifetime in seconds, 300 by default. A non-numeric property value throws
	 * NumberFormatException.
	 */
	public static int getSlpRegistrationLifetime(){
		String life = System.getProperty(SLP_REGISTRATION_LIFETIME_PROP, null);
		return (life!=null) ? Integer.parseInt(life) : SLP_REGISTRATION_LIFETIME;
	}

	public void run( ) {
		// The flag is checked only after each sleep-and-register cycle.
		while(tryToRegister){
			try{
				// Re-registers once per lifetime so the advertisement is renewed, for example
				// every 300 s (300000 ms). Lifetimes above 2147483 s overflow the int product.
				Thread.sleep(getSlpRegistrationLifetime() * 1000 );
			}catch( InterruptedException e ){
				e.printStackTrace();
			}
			try{
				doRegistration();
			}catch( Exception e ){
				logger.warnMessage(
						"Exception while registering service with slp daemon."
				);
				logger.trace1(e);
			}
		}
	}
}
