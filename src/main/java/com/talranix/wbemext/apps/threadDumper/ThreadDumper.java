/*
 * Command-line tool that connects to a CIM object manager over the cim-rmi protocol and asks it to
 * dump or list its threads. main parses flags into a host, a password and a list flag, then
 * causeThreadDump opens a client, finds an object manager instance and invokes a method on it.
 * Failures print a message and exit with status 1.
 */
package com.talranix.wbemext.apps.threadDumper;

import java.util.Enumeration;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

public class ThreadDumper {
	
	private static void usage()
	{
		System.err.println("Usage: threaddump [-h hostname] [-p password] [-l]");
		System.err.println("   -l: just list threads with no stack traces");
		// Exiting here stops parsing, so a flag missing its value never falls through with
		// defaults.
		System.exit(1);
	}
	
	public static void main(String argv[])
	{
		String host = "localhost";
		String password = "guest";
		boolean list = false;
		for(int i=0; i<argv.length; i++)
		{
			if(argv[i].equals("-h"))
			{
				// The flag takes the next argument, so "-h" given last fails the bound check and
				// ends in usage.
				i++;
				if(i<argv.length)
					host = argv[i];
				else
					usage();
			}
			else if(argv[i].equals("-p"))
			{
				i++;
				if(i<argv.length)
					password = argv[i];
				else
					usage(); 
			}
			else if(argv[i].equals("-l"))
			{
				list = true;
			}
			else
			{
				usage();
			}
		}
		try
		{
			ThreadDumper threadDumper = new ThreadDumper();
			threadDumper.causeThreadDump(host, password, list);
		}
		catch(CIMException ex)
		{
			System.err.println(ex.getMessage());
			System.exit(1);
		}
		catch(Throwable t)
		{
			t.printStackTrace(System.err);
			System.exit(1);
		}
	}
	
	private void causeThreadDump(String host, String password, boolean list)
		throws CIMException
	{
		String ns = "root/cimiq/system";
		String user = "talranix";
		CIMClient client = new CIMClient(
			new CIMNameSpace(host, ns), 
			new UserPrincipal(user),
			new PasswordCredential(password),
			"cim-rmi"); 
	
		CIMObjectPath op = new CIMObjectPath("CXWS_Cimom"); 
		Enumeration ops = client.enumerateInstanceNames(op);
		// When no instance is found the method returns without invoking anything, and main exits
		// normally.
		if(ops == null || !ops.hasMoreElements())
		{
			System.out.println("Unable to find TALRANIX_Cimom on "+host);
			return;
		}
			
		// Only the first enumerated instance is used.
		CIMObjectPath cimomOp = (CIMObjectPath) ops.nextElement();

   		System.out.println("Starting thread-dump on "+host+" ...");
 		// The flag picks the method name, and both are called with empty input and output argument
 		// arrays.
 		client.invokeMethod(
 			cimomOp, (list ? "ListThreads" : "DumpThreads"),
 			new CIMArgument[] {}, new CIMArgument[] {});
   		System.out.println("Done");
	}
}
