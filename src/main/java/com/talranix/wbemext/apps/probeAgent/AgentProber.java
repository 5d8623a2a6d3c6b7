/*
 * Command-line tool that calls GetAgentVersion through Win32HostJNI on a host's root\cimv2
 * namespace with the given credentials, parses the returned string as XML with JDOM, and prints
 * the root element's version, user, build, datetime and summary attributes.
 */
package com.talranix.wbemext.apps.probeAgent;

import com.talranix.elementManager.hostWin32.Win32HostJNI;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AgentProber {
    public static void main(String []argv) {
        // Exactly three arguments are required; any other count prints the usage line and returns
        // before the host is contacted.
        if (argv.length != 3) {
            System.out.println("com.talranix.wbemext.apps.probeAgent.AgentProber <hostname> <username> <password>");
            return;
        }
        String host = argv[0];
        String user = argv[1];
        String pass = argv[2];

        try {
            // The namespace is written as a UNC-style path, so host "srv1" gives
            // \\srv1\root\cimv2.
            String retval = Win32HostJNI.executeMethod("\\\\" + host + "\\root\\cimv2",
                                                       user, pass,
                                                       "GetAgentVersion",
                                                       null);

            StringReader reader = new StringReader(retval);
            // Passing false turns off DTD validation, so the reply only has to be well-formed XML.
            SAXBuilder builder = new SAXBuilder(false);
            Document doc = builder.build(reader);

            Element root = doc.getRootElement();
            System.out.println("");
            System.out.println("Agent on host " + host + ":");
            System.out.println("Version:  " + root.getAttribute("version").getValue());
            System.out.println("User:     " + root.getAttribute("user").getValue());
            System.out.println("Build:    " + root.getAttribute("build").getValue());
            System.out.println("DateTime: " + root.getAttribute("datetime").getValue());
            System.out.println("");
            System.out.println(root.getAttribute("summary").getValue());
            
        } catch (Throwable t) {
            // Catching Throwable means a failed call, a parse error or a missing attribute all end
            // here with a stack trace.
            t.printStackTrace();
        }
    }
}
