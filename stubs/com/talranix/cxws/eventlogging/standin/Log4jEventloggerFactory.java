/*
 * Stand-in for the Windows event log (eventlogging.windows.WindowsEventLoggerFactory, which calls
 * a Windows-only native library): writes each event as a log4j warning. Select it with
 * -Dcxws.eventloggingFactory=com.talranix.cxws.eventlogging.standin.Log4jEventloggerFactory
 */
package com.talranix.cxws.eventlogging.standin;

import com.talranix.cxws.eventlogging.EventlogFactoryInterface;
import com.talranix.cxws.eventlogging.Eventlogger;
import com.talranix.log.TalraNixLogger;

public class Log4jEventloggerFactory implements EventlogFactoryInterface {
	protected static TalraNixLogger logger = TalraNixLogger.getLogger(Log4jEventloggerFactory.class.getName());

	public Eventlogger makeEventlogger() {
		return new Eventlogger() {
			public int logevent(String cximsoName, String eventMessage) {
				logger.getLogger().warn(cximsoName + ": " + eventMessage);
				return 0;
			}
		};
	}
}
