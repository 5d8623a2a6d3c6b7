/*
 * Command-line tool that fetches the association objects referring to a class on a CIM server and
 * prints each in text or CIM-XML form. main connects through CliCommon, reads the required class
 * name, the optional -resultClass and -role filters and the two inclusion flags, then passes them
 * all to references. Unlike referenceNames, which yields object paths, this call returns full
 * objects. Any exception prints the message and the usage text and exits with status 1.
 */
package com.talranix.wbemext.apps.CIMCLI;

import com.talranix.wbemext.cimxml.Utils;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cimxml.CIMXml;
import javax.wbem.cimxml.CIMXmlFactory;
import javax.wbem.client.CIMClient;

public class References {

	static public void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out.println("References -host <hostName>" + " -rns <NameSpace>"
		        + " -className <className> [-resultClass <resultClass>]"
		        + " [-role <role>] [-inclQuals]" + " [-inclClOrigin]"
		        + "[-port <portNumber>]" + "[-uname <userName> -pwd <passWord>] "
		        + " [-deep] [-quals] [-prot <http|rmi] [-outformat <text|xml>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-className: Specify the class Name for operation");
		System.out.println("-resultClass: Specify the filter for the result class in association");
		System.out.println("-role: Specify the filter for role in association");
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

			// get the necessary params here.

			String className = cli.getOptVal(args, "-className");
			// Absent filters stay null and are passed to references as null.
			String resultClass = cli.getOptVal(args, "-resultClass");
			String role = cli.getOptVal(args, "-role");
			// Each flag is true only when present; both are passed to references right after role,
			// in this order.
			boolean inclQuals = cli.optExists(args, "-inclQuals");
			boolean inclClOrigin = cli.optExists(args, "-inclClOrigin");
			String printXml = cli.getOptVal(args, "-outformat");

			// This check runs after connecting, so a missing class name still costs a connection.
			if (className == null) {
				System.out.println("");
				System.out.println("ERR: ClassName Required!");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			CIMObjectPath cop = new CIMObjectPath(className);
			Enumeration e = cc.references(cop, resultClass, role, inclQuals, inclClOrigin,
			        null);

			while (e.hasMoreElements()) {

				// The format is checked for every element; each branch consumes exactly one
				// element, so each is printed once.
				if (printXml != null && printXml.equalsIgnoreCase("xml")) {
					CIMXml xml = CIMXmlFactory.getCIMXmlImpl();
					System.out.println(Utils.CIMObjectToXml(xml, e.nextElement()));
				}
				else
					System.out.println(e.nextElement());

			}
		}
		catch (Exception e) {
			// System.exit ends the JVM here, so the close below runs only when the try block
			// completes.
			System.out.println("Exception: " + e);
			System.out.println("");
			Usage();
			System.exit(1);
		}

		if (cc != null)
			cc.close();

	}

}
