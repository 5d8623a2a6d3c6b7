/*
 * Command-line tool that lists the namespaces found under a given namespace on a CIM server,
 * printing each as an object path in text or CIM-XML form. main connects through CliCommon, reads
 * -deep, -outformat and the required -rns from the same args, builds an object path from the
 * namespace string and passes it with the deep flag to enumNameSpace. Errors print the exception,
 * its stack trace and the usage text, then exit with status 1.
 */
package com.talranix.wbemext.apps.CIMCLI;

import com.talranix.wbemext.cimxml.Utils;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cimxml.CIMXml;
import javax.wbem.cimxml.CIMXmlFactory;
import javax.wbem.client.CIMClient;

public class EnumNameSpace {

	static public void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out
		        .println("EnumNameSpace -host <hostName>" + " -rns <rootNameSpace>] [-deep]"
		                + " [-port <portNumber>]"
		                + " [-uname <userName> -pwd <passWord>] "
		                + " [-prot <http|rmi] [-output <text|rmi>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-rns: Specify the root name space");
		System.out.println("-port: Specify the port number for the CIM-IQ server");
		System.out
		        .println("-uname: Specify the UserName to connect to the CIM-IQ server with");
		System.out.println("-pwd: Specify the password to connect to the CIM-IQ server with");
		System.out.println("-deep: set if beyond going one level");
		System.out
		        .println("-prot: Specify the protocol for connection to the CIM-IQ server");
		System.out.println("-outformat: Specify the output format as either text or XML");
		System.out.println("");
		System.out.println("*******************************************************************");
		System.out.println("");
	}

	public static void main(String[] args) throws CIMException {

		// Stays null if clientConnect throws, which is why the close at the end is guarded.
		CIMClient cc = null;

		try {

			CliCommon cli = new CliCommon();

			cc = cli.clientConnect(args);

			// get all optional params values...
			boolean deep = cli.optExists(args, "-deep");
			String printXml = cli.getOptVal(args, "-outformat");
			String pns = cli.getOptVal(args, "-rns");

			// do some mandatory param check
			if (pns == null) {
				System.out.println("");
				System.out.println("NameSpace required");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			CIMObjectPath cop = new CIMObjectPath(pns);
			Enumeration e = cc.enumNameSpace(cop, deep);

			while (e.hasMoreElements()) {
				// The cast expects every element to be a CIMObjectPath; any other type throws
				// ClassCastException, which the catch below reports.
				CIMObjectPath nsop = (CIMObjectPath) e.nextElement();
				if (printXml != null && printXml.equalsIgnoreCase("xml")) {
					CIMXml xml = CIMXmlFactory.getCIMXmlImpl();
					System.out.println(Utils.CIMObjectToXml(xml, nsop));
				}
				else
					System.out.println(nsop);
			}
		}
		catch (Exception e) {
			System.out.println("Exception: " + e);
			// The full stack trace goes to standard output along with the message.
			e.printStackTrace(System.out);
			Usage();
			System.exit(1);
		}

		if (cc != null)
			cc.close();

	}

}
