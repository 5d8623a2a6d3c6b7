/*
 * Shared option parsing and connection setup for the command-line tools. clientConnect(String[])
 * first runs getArgs to fill the fields and apply defaults, then checks host and namespace, picks
 * the protocol name and builds the address before the five-argument clientConnect creates the
 * CIMClient. Option lookups compare names case-insensitively and scan args from the start, so the
 * first occurrence of an option wins.
 */
package com.talranix.wbemext.apps.CIMCLI;

import java.util.HashMap;
import java.util.Map;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.client.CIMClient;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

public class CliCommon {

	/**
	 * Connection settings written by getArgs and read by clientConnect(String[]); they hold values
	 * only after getArgs has run.
	 */
	String host;
	String uname;
	String pwd;
	String port;
	String deep;
	String prot;
	String outFormat;
	String ns;


	public boolean optExists(String[] args, String opt) {
		for(int i=0;i<args.length;i++) {
			if(args[i].equalsIgnoreCase(opt)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns the token after the first matching option, whatever that token is: {"-host","srv"}
	 * gives srv, while {"-host"} alone gives null because nothing follows.
	 */
	public String getOptVal(String[] args, String opt) {

		for(int i=0;i<args.length;i++) {
			if(args[i].equalsIgnoreCase(opt)) {
				if(i < (args.length -1) && args[i+1] != null)
					return args[i+1];
				else 
					return null;
			}
		}
		return null;
	}

	// Collects every "opt name=value" pair into a map; null if none or malformed.
	public Map getOptMap(String[] args, String opt) {
		Map map = new HashMap();
		String arg;
		// A missing value after the last option, or a value with no '=', throws an index exception
		// that ends parsing with null; a repeated name keeps the later value, and only the first
		// '=' splits, so Name=a=b stores a=b under Name.
		for(int i=0;i<args.length;i++) {
			arg = args[i];
			if(args[i].equalsIgnoreCase(opt)) {
				try {
					String optVal = args[i+1];
					int equalsIx = optVal.indexOf('=');
					String name = optVal.substring(0, equalsIx);
					String val = optVal.substring(equalsIx + 1);
					map.put(name, val);
				} catch (IndexOutOfBoundsException e) {
					return null;
				}
			}
		}
		if(map.isEmpty())
			return null;
		return map;
	}



	public void getArgs(String[] args) {
		host	= getOptVal(args, "-host");
		port	= getOptVal(args, "-port");
		ns	= getOptVal(args, "-rns");
		uname	= getOptVal(args, "-uname");
		pwd	= getOptVal(args, "-pwd");
		deep	= getOptVal(args, "-deep");
		prot	= getOptVal(args, "-prot");
		outFormat = getOptVal(args, "-outformat");
	
		// Defaults are guest credentials, http protocol and text output; host, port, namespace and
		// deep stay null when absent.
		if(uname == null)
			uname = "guest";
		if(pwd == null)
			pwd = "guest";
		if(prot == null)
			prot = "http";
		if(outFormat == null)
			outFormat = "text";
		
	}

	public CIMClient clientConnect(String[] args) throws CIMException {
		String protocol = "cim-rmi";
		try { 
			getArgs(args);
			if(host == null) {
				System.out.println("");
				System.out.println("hostname required");
				System.out.println("");
				throw new CIMException("CIM_ERR_INVALID_PARAMETER");
			}
			if(ns == null) {
				System.out.println("");
				System.out.println("NameSpace required");
				System.out.println("");
				throw new CIMException("CIM_ERR_INVALID_PARAMETER");
			}
			// Only http, in any case, selects cim-xml; any other -prot value keeps cim-rmi.
			if(prot.equalsIgnoreCase("http"))
				protocol = "cim-xml";

			// With -host srv and -port 5988 the address becomes srv:5988; without -port the host
			// is used alone.
			return clientConnect(port == null ? host : host + ":" + port, ns, protocol, uname, pwd);
		} catch (CIMException ex) {
			throw ex;
		}
	}

	public CIMClient clientConnect(String host, String ns, String protocol,
		String uname, String pwd) throws CIMException {

		try {
			CIMNameSpace cns = new CIMNameSpace(host, ns);
			UserPrincipal up = new UserPrincipal(uname);
			PasswordCredential pc = new PasswordCredential(pwd);
			return new CIMClient(cns, up, pc, protocol);
		} catch (CIMException ex) {
			throw ex;
		}
	}


}
