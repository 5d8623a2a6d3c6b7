/*
 * Command-line tool that lists the object paths of associations referring to a class on a CIM
 * server, printing each as text or CIM-XML. main first checks for -help, -h or -?, which print
 * usage and exit before any connection is made, then connects through CliCommon, reads the class
 * name and the optional -resultClass and -role filters, and passes them to referenceNames.
 * Failures print the exception and the usage text and exit with status 1.
 */
package com.talranix.wbemext.apps.CIMCLI;

import com.talranix.wbemext.cimxml.Utils;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cimxml.CIMXml;
import javax.wbem.cimxml.CIMXmlFactory;
import javax.wbem.client.CIMClient;

public class RefNames {

	static public void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out.println("RefNames -host <hostName>" + " -rns <NameSpace>"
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
		System.out.println("-help | ?");
		System.out.println("");
		System.out.println("*******************************************************************");
		System.out.println("");
	}

	public static void main(String[] args) throws CIMException {

		CIMClient cc = null;
		try {

			CliCommon cli = new CliCommon();

			// Checked before clientConnect so help works without a reachable server; it still
			// exits with status 1.
			if (cli.optExists(args, "-help") || cli.optExists(args, "-h")
			        || cli.optExists(args, "-?")) {
				Usage();
				System.exit(1);
			}

			// Connecting comes before the class-name check, so a missing class name is reported
			// only after a connection has been made.
			cc = cli.clientConnect(args);

			// get the necessary params here.

			String className = cli.getOptVal(args, "-className");
			// resultClass and role stay null when their options are absent, and are passed to
			// referenceNames as null.
			String resultClass = cli.getOptVal(args, "-resultClass");
			String role = cli.getOptVal(args, "-role");
			boolean inclQuals = cli.optExists(args, "-inclQuals");
			boolean inclClOrigin = cli.optExists(args, "-inclClOrigin");
			String printXml = cli.getOptVal(args, "-outformat");

			if (className == null) {
				System.out.println("");
				System.out.println("ERR: ClassName Required!");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			// The path holds only the class name, with no keys.
			CIMObjectPath cop = new CIMObjectPath(className);
			Enumeration e = cc.referenceNames(cop, resultClass, role);

			while (e.hasMoreElements()) {

				// Each branch calls nextElement exactly once, so each path is printed once in the
				// chosen format.
				if (printXml != null && printXml.equalsIgnoreCase("xml")) {
					CIMXml xml = CIMXmlFactory.getCIMXmlImpl();
					System.out.println(Utils.CIMObjectToXml(xml, e.nextElement()));
				}
				else
					System.out.println(e.nextElement());

			}
		}
		catch (Exception e) {
			// Any failure, including a connection or server error, ends here with status 1, so the
			// close below is reached only after a full run.
			System.out.println("Exception: " + e);
			System.out.println("");
			Usage();
			System.exit(1);
		}

		if (cc != null)
			cc.close();

	}

}
