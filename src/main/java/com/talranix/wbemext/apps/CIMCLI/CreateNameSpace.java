/*
 * Command-line tool that creates a namespace on a WBEM server. main connects through CliCommon,
 * reads the parent and child namespace names, joins them with a slash and calls createNameSpace
 * with the result. A failure prints the exception and exits with status 1 without showing the
 * usage text.
 */
package com.talranix.wbemext.apps.CIMCLI;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.client.CIMClient;

public class CreateNameSpace {

        public static void Usage() {
                System.out.println("*******************************************************************");
                System.out.println("");
                System.out.println("CreateNameSpace -host <hostName> " +
                        "-pns <parentNameSpace> "+
			"-cns <ChildNameSpace>" +
                        "[-port <portNumber>]" +
                        "[-uname <userName> -pwd <passWord>] " +
                        "[-prot <http|rmi] [-output <text|rmi>");
                System.out.println("");
                System.out.println("Args: ");
                System.out.println("-host: Specify the host name or the " +
				"IP address of the CIM-IQ server");
		System.out.println("-pns: Specify the parent name space");
		System.out.println("-cns: Specify the name space to create");
                System.out.println("-port: Specify the port number for the " +
				"CIM-IQ server");
                System.out.println("-uname: Specify the UserName to connect " +
				"to the CIM-IQ server with");
                System.out.println("-pwd: Specify the password to connect to " +
				"the CIM-IQ server with");
                System.out.println("-prot: Specify the protocol for " +
				"connection to the CIM-IQ server");
                System.out.println("-outformat: Specify the output format as " +
				"either text or XML");
                System.out.println("");
                System.out.println("*******************************************************************");
                System.out.println("");
        }

        public static void main(String[] args) throws CIMException {
                CIMClient cc = null;
                try {

                        CliCommon cli = new CliCommon();
                        // clientConnect rejects a missing -host or -rns before -pns and -cns are
                        // read, so -rns must be given even though the usage text does not list it.
                        cc = cli.clientConnect(args);
			String pns = cli.getOptVal(args, "-pns");
			String cns = cli.getOptVal(args, "-cns");

			// Each missing name prints its own error with the usage text and exits with status 1,
			// so the parent is reported first when both are absent.
			if(pns == null) {
				System.out.println("");
				System.out.println("ARGS ERR: Parent Name Space required!! ");
				System.out.println("");
				Usage();
				System.exit(1);
			}
			if(cns == null) {
				System.out.println("");
				System.out.println("ARGS ERR: Child Name Space required!! ");
				System.out.println("");
				Usage();
				System.exit(1);
			}
			
			// The namespace object carries an empty host and the -cns name placed under the -pns
			// parent namespace.
			CIMNameSpace nameSpace = new CIMNameSpace("", pns + "/" + cns);
			// For -pns root and -cns test the name passed is root/test.
			cc.createNameSpace(nameSpace);		
                } catch (Exception e) {
                        System.out.println("Exception: " + e );
                        System.exit(1);
                }
                // Only reached after a successful create, because every failure above exits the
                // process.
                if(cc != null)
                        cc.close();
        }



}
