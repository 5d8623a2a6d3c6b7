/*
 * Fields stay null until native code writes them. After a login, WindowsAuthenticator reads only
 * getPrivs; the other fields are left for other callers.
 */
package com.talranix.cxws.authenticator.windows;

/**
 * This class holds the details of security Token. This class is used in the JNI
 * interface with Windows Authentication Module. All the fields in this class
 * are passed by reference between Java and C layer. These do not have setters
 * but have getter. These values are set in the JNI.
 * 
 *  
 */
public class OSUserToken {

	private String userName;

	private String realm;

	private String acctName;

	private String osPrivs[];

	private String osGroups[];

	/**
	 * These are the privilege names that checkUserGroup compares against the admin and user
	 * privilege strings.
	 */
	private String privs[];

	public String getUserName() {
		return userName;
	}

	public String getRealm() {
		return realm;
	}

	public String[] getPrivs() {
		return privs;
	}

	public String[] getOsPrivs() {
		return osPrivs;
	}

	public String[] getOsGroups() {
		return osGroups;
	}

	public String getAcctName() {
		return acctName;
	}

}
