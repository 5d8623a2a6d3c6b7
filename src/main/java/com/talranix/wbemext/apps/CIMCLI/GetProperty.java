/*
 * Command-line tool that reads one property value from a single instance on a CIM server and
 * prints it as text. main connects through CliCommon, then requires a class name, at least one
 * -key entry and a -prop name, checked in that order; each missing value prints an error and the
 * usage text and exits with status 1. The keys are added to an object path built from the class
 * name, and getProperty returns the named property's value for that instance. Exceptions end the
 * same way, with status 1.
 */
package com.talranix.wbemext.apps.CIMCLI;

import java.util.Iterator;
import java.util.Map;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMClient;

public class GetProperty {

	static public void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out
		        .println("GetProperty -host <hostName> " + "-className <className>"
		                + "-key name=value ..." + " -prop <property>"
		                + "[-pns <NameSpace>]" + "[-port <portNumber>]"
		                + "[-uname <userName> -pwd <passWord>] "
		                + " [-deep] [-quals] [-prot <http|rmi] [-output <text|rmi>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-className: Specify the className name to operate on");
		System.out.println("-keyName: Specify the name of the key for the object");
		System.out.println("-keyVal: Specify the value for the key for the object");
		System.out.println("-prop: Specify the property name to get");
		System.out.println("-pns: Specify the name space");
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

			// get all necessary params...
			String className = cli.getOptVal(args, "-className");
			cli.getOptVal(args, "-keyName");
			cli.getOptVal(args, "-keyVal");

			if (className == null) {
				System.out.println("");
				System.out.println("ERR: Class Name Required!");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			// Read after the class-name check, so a missing class name is reported first even when
			// the keys are also missing.
			Map keyValMap = cli.getOptMap(args, "-key");

			if (keyValMap == null || keyValMap.isEmpty()) {
				System.out.println("");
				System.out.println("ERR: Keys Required!");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			String property = cli.getOptVal(args, "-prop");

			// Checked last; all three required values must be present before the path is built.
			if (property == null) {
				System.out.println("");
				System.out.println("ERR: Property Name Required!");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			// The path starts with only the class name; the loop adds one key per map entry, in
			// the map's iteration order.
			CIMObjectPath cop = new CIMObjectPath(className);
			Iterator it = keyValMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();

				// Each key value is wrapped as a string CIMValue; a non-String key or value in the
				// map fails the casts above and ends in the catch block.
				cop.addKey(key, new CIMValue(value));
			}

			// Only the value comes back, and it is printed with toString; -outformat is not read
			// by this tool.
			CIMValue cv = cc.getProperty(cop, property);
			System.out.println(cv);

		}
		catch (Exception e) {
			System.out.println("");
			System.out.println("Exception: " + e);
			System.out.println("");
			Usage();
			System.exit(1);
		}

		if (cc != null)
			cc.close();

	}

}
