/*
 * Supplies an Eventlogger that passes each message to the native writeToLog2 call and logs a
 * warning that contains the message whenever that call returns nonzero.
 */
package com.talranix.cxws.eventlogging.windows;

import com.talranix.cxws.eventlogging.EventlogFactoryInterface;
import com.talranix.cxws.eventlogging.Eventlogger;
import com.talranix.log.TalraNixLogger;

public class WindowsEventLoggerFactory implements EventlogFactoryInterface {
	protected static TalraNixLogger logger = TalraNixLogger.getLogger(WindowsEventLoggerFactory.class.getName());

	public Eventlogger makeEventlogger() 
	{
		return new Eventlogger()
		{
			public int logevent(String cximsoName, String eventMessage)
			{
				int retVal = WindowsEventLoggingUtil.writeToLog2(cximsoName, eventMessage);
				if (retVal != 0)
					logger.getLogger().warn("Failed to write the following message to windows event log \"" + eventMessage + "\"\n");
				// The native status is returned unchanged, so callers can react to failures as
				// well.
				return retVal;
			}
		};
	}

}
