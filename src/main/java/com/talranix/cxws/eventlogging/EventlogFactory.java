/*
 * Loads the event log factory class named by the system property cxws.eventloggingFactory, which
 * defaults to the Windows event logger factory, through reflection.
 */
package com.talranix.cxws.eventlogging;

import com.talranix.log.TalraNixLogger;

public class EventlogFactory {
	
	  protected static TalraNixLogger logger = TalraNixLogger.getLogger( EventlogFactory.class.getName());
    /*
     * Obtain an event log factory instance
     */
    public static EventlogFactoryInterface createFactory()
    {
    	String defaultFactory = "com.talranix.cxws.eventlogging.windows.WindowsEventLoggerFactory";
		String factoryName = System.getProperty("cxws.eventloggingFactory",
						        defaultFactory);			
				
		try
		{
			// The class needs a public no-argument constructor and must implement
			// EventlogFactoryInterface; otherwise the failure is logged and null is returned.
			Class factoryClass = Class.forName(factoryName);
			EventlogFactoryInterface logFactory = 
			        (EventlogFactoryInterface)factoryClass.newInstance();
			return logFactory;
		}
		catch(Exception e)
		{
			logger.warnMessage("Failed to create eventlog factory: " + factoryName, e);
		}
		return null;

    }
}
