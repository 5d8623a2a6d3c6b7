/*
 * Stand-in for the Windows WMI host agent reached through JNI (Win32HostJNI), which is not here.
 * It reaches no agent: every call answers with an agent description saying so.
 */
package com.talranix.elementManager.hostWin32;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Win32HostJNI {

    public static String executeMethod(String namespacePath, String user, String password,
            String method, Object[] args) {
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return "<agent version=\"0\" user=\"" + escape(user) + "\" build=\"0\" datetime=\"" + now
                + "\" summary=\"No Windows WMI host agent on this machine: " + escape(method)
                + " was not run on " + escape(namespacePath) + "\"/>";
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
