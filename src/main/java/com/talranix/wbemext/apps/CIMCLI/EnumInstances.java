/*
 * Command-line tool that connects to a CIM server through CliCommon, enumerates the instances of
 * one class and prints each one, either in its toString form or as CIM-XML through
 * Utils.CIMObjectToXml. Control runs once through main: connect, read flags and values from the
 * same args array, require -className, build an object path from it, then walk the enumeration the
 * client returns. Any exception prints a message and the usage text and exits with status 1; on
 * normal completion the client is closed.
 */
package com.talranix.wbemext.apps.CIMCLI;

import com.talranix.wbemext.cimxml.Utils;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cimxml.CIMXml;
import javax.wbem.cimxml.CIMXmlFactory;
import javax.wbem.client.CIMClient;

public class EnumInstances {

	/**
	 * Prints the option summary to standard output; main calls it on each error path just before
	 * exiting.
	 */
	static public void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out.println("EnumInstances -host <hostName>-rns <NameSpace>"
		        + " -className <className>[-deep] [-localOnly]" + " [-inclQuals] -[inclClOrigin]"
		        + "[-port <portNumber>]" + "[-uname <userName> -pwd <passWord>] "
		        + " [-deep] [-quals] [-prot <http|rmi]" + " [-outformat <text|xml>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-deep: set to see all classes derived from this class ");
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

		// Declared outside the try so the close after the catch can reach it; it stays null if
		// clientConnect throws.
		CIMClient cc = null;

		try {

			CliCommon cli = new CliCommon();

			// The connection is made before any option is checked, so a missing -className is
			// reported only after connecting.
			cc = cli.clientConnect(args);

			// get all optional params values...
			boolean deep = cli.optExists(args, "-deep");
			// Each flag is true only when present in args; the four are passed positionally to
			// enumerateInstances, so their order in that call matters.
			boolean localOnly = cli.optExists(args, "-localOnly");
			boolean inclQuals = cli.optExists(args, "-inclQuals");
			boolean inclClOrigin = cli.optExists(args, "-inclClOrigin");

			String className = cli.getOptVal(args, "-className");
			// Only the value xml, compared ignoring case, selects XML; any other value, or no
			// -outformat at all, gives plain text.
			String printXml = cli.getOptVal(args, "-outformat");

			// do some mandatory param check
			if (className == null) {
				System.out.println("");
				System.out.println("ERR: ClassName Required");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			CIMObjectPath cop = new CIMObjectPath(className);

			Enumeration e = cc.enumerateInstances(cop, deep, localOnly, inclQuals,
			        inclClOrigin, null);

			while (e.hasMoreElements()) {

				// Each branch calls nextElement exactly once, so every element is printed once, in
				// whichever format was chosen.
				if (printXml != null && printXml.equalsIgnoreCase("xml")) {
					CIMXml xml = CIMXmlFactory.getCIMXmlImpl();
					System.out.println(Utils.CIMObjectToXml(xml, e.nextElement()));
				}
				else
					System.out.println(e.nextElement());

			}

		}
		catch (Exception e) {
			// System.exit ends the JVM, so the close below runs only when the whole try block
			// completes.
			System.out.println("Exception: " + e);
			Usage();
			System.exit(1);
		}

		if (cc != null)
			cc.close();

	}

}
