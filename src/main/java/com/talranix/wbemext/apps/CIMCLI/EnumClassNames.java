/*
 * Command-line tool that lists class names from a WBEM server, optionally starting from one class.
 * main connects through CliCommon, reads -deep, -className and -outformat, calls
 * enumerateClassNames and prints each element either in its toString form or, when -outformat is
 * xml, through Utils.CIMObjectToXml. Any exception prints the usage text and exits with status 1.
 */
package com.talranix.wbemext.apps.CIMCLI;

import com.talranix.wbemext.cimxml.Utils;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cimxml.CIMXml;
import javax.wbem.cimxml.CIMXmlFactory;
import javax.wbem.client.CIMClient;

public class EnumClassNames {

	public static void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out.println("EnumClassNames -host <hostName> " +
			"-rns <NameSpace> "+
			"[-className <className>] "+
			"[-port <portNumber>]" + 
			"[-uname <userName> -pwd <passWord>] " + 
			" [-deep] [-prot <http|rmi] [-outformat <text|xml>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-rns: Specify the root name space");
		System.out.println("-port: Specify the port number for the CIM-IQ server");
		System.out.println("-uname: Specify the UserName to connect to the CIM-IQ server with");
		System.out.println("-pwd: Specify the password to connect to the CIM-IQ server with");
		System.out.println("-deep: set if beyond going one level");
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
			cc = cli.clientConnect(args);
			boolean deep = cli.optExists(args, "-deep");
			String className = cli.getOptVal(args, "-className");
			// Read directly from args rather than from the defaulted CliCommon field, so it is
			// null when -outformat is absent; the null check below covers that.
			String outFormat = cli.getOptVal(args, "-outformat");
			// Unlike the other tools, a missing class name is not an error: an empty name is used
			// for the starting path instead.
			if(className == null)
                                className = "";
				
                         CIMObjectPath cop = new CIMObjectPath(className);
                         Enumeration e = cc.enumerateClassNames(cop, deep);
				while(e.hasMoreElements()) {
				// Each branch calls nextElement exactly once, so every element is printed once;
				// only xml, in any case, selects the XML form.
				if(outFormat != null && outFormat.equalsIgnoreCase("xml")) {
					CIMXml xml = CIMXmlFactory.getCIMXmlImpl();
					System.out.println(Utils.CIMObjectToXml(xml,
						e.nextElement()));
				} else {
					System.out.println(e.nextElement());
				}
				}

		} catch (Exception ex) {
			System.out.println("Exception: " + ex );
			Usage();
			System.exit(1);
		}
		if(cc != null)
			cc.close();
	}
	


}
