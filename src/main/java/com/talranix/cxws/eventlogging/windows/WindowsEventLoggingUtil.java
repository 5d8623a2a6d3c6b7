/*
 * Declares native calls that write to the Windows event log, with progressively more arguments:
 * event id, category and severity.
 */
package com.talranix.cxws.eventlogging.windows;

public class WindowsEventLoggingUtil 
{
	public native static int writeToLog2(java.lang.String cximsoName, java.lang.String eventMessage);
	public native static int writeToLog3(java.lang.String cximsoName, java.lang.String eventMessage, int eventId);
	public native static int writeToLog4(java.lang.String cximsoName, java.lang.String eventMessage, int eventId, int eventcategory);
	public native static int writeToLog5(java.lang.String cximsoName, java.lang.String eventMessage, int eventId, int eventcategory, int dwSeverity);

	/**
	 * Loads the native library when the class is first initialised; if the library is missing, an
	 * UnsatisfiedLinkError is raised at that point.
	 */
	static
	{
		System.loadLibrary("WindowsEventLoggingUtil");
	}
}
