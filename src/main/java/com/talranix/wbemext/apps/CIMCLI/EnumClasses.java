/*
 * Command-line tool that retrieves full class definitions from a WBEM server, starting at one
 * named class. main connects through CliCommon, reads four presence flags plus -className and
 * -outformat, calls enumerateClasses and prints each class as text or, for -outformat xml, through
 * Utils.CIMObjectToXml. A missing class name or any exception prints the usage text and exits with
 * status 1.
 */
package com.talranix.wbemext.apps.CIMCLI;

import com.talranix.wbemext.cimxml.Utils;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cimxml.CIMXml;
import javax.wbem.cimxml.CIMXmlFactory;
import javax.wbem.client.CIMClient;

public class EnumClasses {

	public static void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out.println("EnumClasses -host <hostName> " +
			"-rns <rootNameSpace> " + 
			"-className <className>" + 
			"[-deep] [-localOnly] [-inclQuals] " +
			"-[inclClOrigin]" + 
			"[-port <portNumber>]" + 
			"[-uname <userName> -pwd <passWord>] " + 
			" [-deep] [-quals] [-prot <http|rmi] [-outformat <text|xml>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-rns: Specify the root name space");
		System.out.println("-className: Specify the className");
		System.out.println("-deep: set to see all classes derived from this class ");
		System.out.println("-localOnly: set to see only non-inherited properties");
		System.out.println("-inclQuals: set to see all Qualifiers");
		System.out.println("-inclClOrigin: set to view CLASSORIGIN property");
		System.out.println("-pns: Specify the name space");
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
			cc = cli.clientConnect(args);
			// Each flag is true only if its option word appears somewhere in args, compared
			// case-insensitively; they are passed to enumerateClasses in the order deep,
			// localOnly, inclQuals, inclClOrigin.
			boolean deep = cli.optExists(args, "-deep");
			boolean localOnly = cli.optExists(args, "-localOnly");
			boolean inclQuals = cli.optExists(args, "-inclQuals");
			boolean inclClOrigin = 
				cli.optExists(args, "-inclClOrigin");
			
			String className = cli.getOptVal(args, "-className");
			// May be null because it is read from args directly; only a value equal to xml, in any
			// case, switches to XML output.
			String outFormat = cli.getOptVal(args, "-outformat");
			if(className == null) {
				
				System.out.println("");
				System.out.println("ClassName required");
				System.out.println("");
				Usage();
				System.exit(1);
			} 
				// The connection checks in clientConnect have already run, so reaching here means
				// host and namespace were given and the class name is set.
				CIMObjectPath cop = new CIMObjectPath(className);
				Enumeration e = cc.enumerateClasses(cop, 
					deep, localOnly, inclQuals, inclClOrigin);
				// nextElement is called once per iteration in whichever branch runs, keeping the
				// output aligned with the enumeration.
				while(e.hasMoreElements()) {
					if(outFormat != null && outFormat.equalsIgnoreCase("xml")) {
						CIMXml xml = CIMXmlFactory.getCIMXmlImpl();
						System.out.println(Utils.CIMObjectToXml(xml,
							e.nextElement()));
								
					} else {
						System.out.println(e.nextElement());
					}
						
				}

		} catch (Exception e) {
			System.out.println("Exception: " + e );
			Usage();
			System.exit(1);
		}
		// Reached only on success, since the failure paths above exit.
		if(cc != null)
			cc.close();
	}
	


}
