/*
 * Command-line tool that fetches a single instance of a class from a CIM server by its key values
 * and prints it in text or CIM-XML form. main connects through CliCommon, reads the flags, the
 * class name, the -key map and the output format from the same args, and requires both a class
 * name and at least one key. Each map entry becomes a key on the object path, which getInstance
 * then resolves on the server. Any exception prints a stack trace, the message and the usage text,
 * then exits with status 1.
 */
package com.talranix.wbemext.apps.CIMCLI;

import com.talranix.wbemext.cimxml.Utils;

import java.util.Iterator;
import java.util.Map;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cimxml.CIMXml;
import javax.wbem.cimxml.CIMXmlFactory;
import javax.wbem.client.CIMClient;

/**
 * 
 * This class will fetch an instance of a specified by className class,
 * based on the key and value passed.
 */

public class GetInstance {

	static public void Usage() {
		System.out.println("*******************************************************************");
		System.out.println("");
		System.out.println("GetInstance -host <hostName> " + "-className <className>"
		        + "-key name=value ..." + "[-localOnly] [-inclQuals] -[inclClOrigin]"
		        + "[-pns <NameSpace>]" + "[-port <portNumber>]"
		        + "[-uname <userName> -pwd <passWord>] "
		        + " [-deep] [-quals] [-prot <http|rmi] [-outformat <text|xml>");
		System.out.println("");
		System.out.println("Args: ");
		System.out.println("-host: Specify the host name or the IP address of the CIM-IQ server");
		System.out.println("-className: Specify the Class Name of the object");
		System.out.println("-localOnly: set to see only non-inherited properties");
		System.out.println("-inclQuals: set to see all Qualifiers");
		System.out.println("-inclClOrigin: set to view CLASSORIGIN property");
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

			// get all params..

			boolean localOnly = cli.optExists(args, "-localOnly");
			boolean inclQuals = cli.optExists(args, "-inclQuals");
			boolean inclClOrigin = cli.optExists(args, "-inclClOrigin");

			String className = cli.getOptVal(args, "-className");
			// The loop below casts both the keys and the values of this map to String, so any
			// other type ends in a ClassCastException and the catch block.
			Map keyValMap = cli.getOptMap(args, "-key");
			String printXml = cli.getOptVal(args, "-outformat");

			// do some validation on mandatory params...

			// if key or className is not provided.. don't do anything.. just
			// exit
			// with message.
			if (className == null) {
				System.out.println("");
				System.out.println("ERR: Class Name Required!");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			// Both null and empty are rejected, since a path with no keys names a class rather
			// than one instance.
			if (keyValMap == null || keyValMap.isEmpty()) {
				System.out.println("");
				System.out.println("ERR: Keys Required!");
				System.out.println("");
				Usage();
				System.exit(1);
			}

			// Keys are added to this path one per map entry, in the map's iteration order.
			CIMObjectPath cop = new CIMObjectPath(className);

			// now parse keys.
			Iterator it = keyValMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();

				// Every value is wrapped as a string CIMValue; for example, an entry Name mapped
				// to disk0 adds key Name with the string value disk0.
				cop.addKey(key, new CIMValue(value));
			}

			CIMInstance ci = cc
			        .getInstance(cop, localOnly, inclQuals, inclClOrigin, null);

			// if asked for xml...
			if (printXml != null && printXml.equalsIgnoreCase("xml")) {
				CIMXml xml = CIMXmlFactory.getCIMXmlImpl();
				System.out.println(Utils.CIMObjectToXml(xml, ci));
			}
			else
				System.out.println(ci);

		}
		catch (Exception e) {
			// The stack trace is printed before the short message and the usage text.
			e.printStackTrace();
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
