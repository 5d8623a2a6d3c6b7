/*
 * Authenticates against the operating system through a native library and records the caller's
 * role in two static flags. authenticate calls the native login, which fills an OSUserToken. On
 * success, checkUserGroup scans the token's privilege names and sets adminGroup or userGroup,
 * which the two isUserMemberOf getters report. The flags are shared by the whole class, so they
 * describe the most recent successful login and are meaningful only when read right after
 * authenticate.
 */
package com.talranix.cxws.authenticator.windows;

import com.talranix.cxws.authorization.AuthorizationFactory;
import com.talranix.log.TalraNixLogger;

/** 
 * This class provides a native interface for windows OS module.
 * It loads the lib for OS modules and exposes JNI call for authentication.
 */
public class WindowsAuthenticator {
	// Loading the Windows Authentication lib. The JVM looks for a library 
	// with name  WindowsAuthenticator.dll or WindowsAuthenticator.so 
	// in the directories given by -Djava.library.path
	private static final String _jnilib = "WindowsAuthenticator";
	private static boolean userGroup = false;
	private static boolean adminGroup = false;

	protected static TalraNixLogger logger = TalraNixLogger.getLogger(AuthorizationFactory.class.getName());

	static {
		// A load failure is only logged at trace level, so the class still initializes, and the
		// first call to _nativeLoginUser then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary(_jnilib);
			System.out.println("Load library Success");
		} catch (SecurityException se) {
			logger.trace1 ("Security Exception while loading " + _jnilib);
		} catch (UnsatisfiedLinkError ue) {
			logger.trace1 ("Failed to load native library" + _jnilib);
		}
	}

	/**
	 *  Sets the admin or user group flag from the privileges
	 *  returned by the native login.
	 */
	public static void checkUserGroup(String[] UsrPriv) {
		// Both flags are reset first, so a token without the matching privileges clears any
		// earlier role; a null array leaves both false.
		adminGroup = false;
		userGroup = false;

		if (UsrPriv != null) {
			for (int i = 0; i < UsrPriv.length; i++) {
				// Names are compared ignoring case, and an admin match returns at once, so an
				// admin never has userGroup set as well.
				if (UsrPriv[i].compareToIgnoreCase("Manage HP Storage") == 0) {
					adminGroup = true;
					logger.trace2("Member of admin group");
					return;
				}
			}

			/* if user is not in the admin group, then check for user privilege */
			if (!adminGroup) {
				for (int i = 0; i < UsrPriv.length; i++) {
					if (UsrPriv[i].compareToIgnoreCase("View HP Storage") == 0) {
						userGroup = true;
						logger.trace2("Member of user group");
					}
				}
			}
		}
		if(!adminGroup && !userGroup) {
			logger.trace2("Insufficient Privilege");
		}
	}

	/**
	 * windows implementation of authenticate method. 
	 */

	public static boolean authenticate(String username, String realm, String password) {
		boolean logonStatus = false;
		OSUserToken ost = new OSUserToken();

		/* call native method to authenticate user */
		logonStatus = _nativeLoginUser(username, realm, password, ost);

		if (!logonStatus) {
			logger.trace1("Login Failed");
			return logonStatus;
		}

		logger.trace3("Login Success");

		// Check user group is admin group or user group
		checkUserGroup(ost.getPrivs());

		return logonStatus;
	}

	public static boolean isUserMemberOfusrGroup() {
		return userGroup;
	}

	public static boolean isUserMemberOfadminGroup() {
		return adminGroup;
	}

	/**
	 *_nativeLoginUser is the native interface with 
	 *WindowsAuthentication C module. This returns
	 *the logonStatus i.e. logon success or failure
	 *and the OST structure is updated.
	 */
	public static native boolean _nativeLoginUser(String username, String realm, String password, OSUserToken _ost);

	

}
