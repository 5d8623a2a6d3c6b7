/*
 * Command-line tool that fetches one class definition from a CIM server and prints it in its
 * toString form; it has no XML output path. main connects through CliCommon, reads three boolean
 * flags and the required -className, then calls getClass on an object path made from the class
 * name. On any exception it prints the message and usage text and exits with status 1; otherwise
 * it closes the client.
 */
package com.talranix.wbemext.apps.CIMCLI;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;

public class GetClass {

	static public void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out.println("GetClass -host <hostName> " + "-rns <nameSpace> "
		        + "-className <className>" + "[-localOnly] [-inclQuals] -[inclClOrigin]"
		        + "[-port <portNumber>]" + "[-uname <userName> -pwd <passWord>] "
		        + " [-deep] [-quals] [-prot <http|rmi] [-output <text|rmi>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-className: Specify the Class Name of the object");
		System.out.println("-localOnly: set to see only non-inherited properties");
		System.out.println("-inclQuals: set to see all Qualifiers");
		System.out.println("-inclClOrigin: set to view CLASSORIGIN property");
		System.out.println("-rns: Specify the name space");
		System.out.println("-port: Specify the port number for the CIM-IQ server");
		System.out
		        .println("-uname: Specify the UserName to connect to the CIM-IQ server with");
		System.out.println("-pwd: Specify the password to connect to the CIM-IQ server with");
		System.out
		        .println("-prot: Specify the protocol for connection to the CIM-IQ server");
		System.out.println("-outformat: Specify the output format as either text or XML");
		System.out.println("");
		System.out.println("*******************************************************************");
		System.out.println("");
	}

	public static void main(String[] args) throws CIMException {

		CIMClient cc = null;

		try {

			CliCommon cli = new CliCommon();

			cc = cli.clientConnect(args);

			// get all optional params values...
			boolean localOnly = cli.optExists(args, "-localOnly");
			// Each flag is true only if present; they are passed positionally to getClass, so
			// their order must match that call.
			boolean inclQuals = cli.optExists(args, "-inclQuals");
			boolean inclClOrigin = cli.optExists(args, "-inclClOrigin");

			String className = cli.getOptVal(args, "-className");

			// validate all mandatory args.
			if (className == null) {
				System.out.println("");
				System.out.println("ERR: ClassName Required");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			// The path names only the class; no keys are added because a class definition, not an
			// instance, is requested.
			CIMObjectPath cop = new CIMObjectPath(className);

			CIMClass cclass = cc.getClass(cop, localOnly, inclQuals, inclClOrigin, null);

			// Always printed with toString; -outformat is not read by this tool.
			System.out.println(cclass);

		}
		catch (Exception e) {
			System.out.println("Exception: " + e);
			Usage();
			System.exit(1);
		}

		if (cc != null)
			cc.close();

	}

}
