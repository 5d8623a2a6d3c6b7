/*
 * Stand-in for the Windows WMI host agent reached through JNI (Win32HostJNI), which is not here.
 * It reaches no agent: every call fails as it does for a host whose agent is unreachable.
 */
package com.talranix.elementManager.hostWin32;

public class Win32HostJNI {

    public static String executeMethod(String namespacePath, String user, String password,
            String method, Object[] args) throws WMIException {
        throw new WMIException("The RPC server is unavailable: no host agent answers at " + namespacePath,
                WMIException.RPC_S_SERVER_UNAVAILABLE);
    }
}
