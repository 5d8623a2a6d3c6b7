/*
 * Command-line tool that connects to a WBEM server through CliCommon and lists the object paths
 * associated with one class. main opens the client from the shared connection options, then reads
 * the class and the four association filters and passes them to associatorNames. Each returned
 * element is printed on its own line in its toString form. Any failure, including a missing host
 * or namespace, prints the usage text and exits with status 1.
 */
package com.talranix.wbemext.apps.CIMCLI;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;

public class AssocNames {
	
  	/**
  	 * Prints the option summary; it is called both for a missing class name and from the catch
  	 * block.
  	 */
  	public static void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out.println("AssocNames -host <hostName> [-rns <NameSpace>] " + 
			"-className <className> "+
			"[-assocClass <assocClassName>] " + 
			"[-resultClass <resultClass>] " + 
			"[-role <role>] " + 
			"[-resultRole <resultRole>]" + 
			"[-port <portNumber>]" + 
			"[-uname <userName> -pwd <passWord>] " + 
			" [-deep] [-quals] [-prot <http|rmi] [-output <text|rmi>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-className: Specify the class Name for operation");
		System.out.println("-assocClass: Specify the filter for specific class in association");
		System.out.println("-resultClass: Specify the filter for the result class in association");
		System.out.println("-role: Specify the filter for specific role of the class in association");
		System.out.println("-resultRole: Specify the filter for result role in association");
		System.out.println("-rns: Specify the name space");
		System.out.println("-port: Specify the port number for the CIM-IQ server");
		System.out.println("-uname: Specify the UserName to connect to the CIM-IQ server with");
		System.out.println("-pwd: Specify the password to connect to the CIM-IQ server with");
		System.out.println("-prot: Specify the protocol for connection to the CIM-IQ server");
		System.out.println("-outformat: Specify the output format as either text or XML");
		System.out.println("");
		System.out.println("*******************************************************************");
		System.out.println("");
	}

	public static void main(String[] args) throws CIMException {
		CIMClient cc = null;
		try {
			 
			CliCommon cli = new CliCommon();
			// The connection is made before the class name is checked, so a missing -host or -rns
			// surfaces as an exception in the catch below rather than as the class name error.
			cc = cli.clientConnect(args);
			String className = cli.getOptVal(args, "-className");
			// Each filter option that is absent stays null and is handed to associatorNames as
			// null.
			String assocClass = cli.getOptVal(args, "-assocClass");
			String resultClass = cli.getOptVal(args, "-resultClass");
			String role = cli.getOptVal(args, "-role");
			String resultRole = cli.getOptVal(args, "-resultRole");
			String pns = cli.getOptVal(args, "-pns");
			
			if(className == null) {
				System.out.println("");
				System.out.println("ERR: ClassName Required!");
				System.out.println("");
				Usage();
				System.exit(1);
			}
				// The path holds only the class name; the namespace was given to the client when
				// clientConnect built it.
				CIMObjectPath cop = new CIMObjectPath(className);
				Enumeration e = cc.associatorNames(cop, assocClass, 
					resultClass, role, resultRole);
				while(e.hasMoreElements()) {
					System.out.println(e.nextElement());
				}
		} catch (Exception e) {
			System.out.println("Exception: " + e );
			System.out.println("");
			Usage();
			System.exit(1);
		}
		// Reached only when no exception occurred, because every error path above exits the
		// process.
		if(cc != null)
			cc.close();
	}
	


}
