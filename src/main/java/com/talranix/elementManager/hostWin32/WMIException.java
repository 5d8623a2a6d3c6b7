/*
 * Carries a WMI failure as a CIMException with the CIM_ERR_FAILED id and keeps the numeric result
 * code in hr beside the message. It can be rebuilt from an argument array: getConstructorArguments
 * builds the array, and the Object[] constructor reads it back.
 */
package com.talranix.elementManager.hostWin32;

import com.talranix.cxws.exceptions.Reconstructable;

import javax.wbem.cim.CIMException;

/**
 * An exception thrown by WMI code when something is wrong.
 */
public class WMIException extends CIMException implements Reconstructable {

	public int hr;

	public static final int WBEM_E_FAILED = 0x80041001;

	public static final int WBEM_E_NOT_FOUND = 0x80041002;

	public static final int WBEM_E_ACCESS_DENIED = 0x80041003;

	public static final int WBEM_E_PROVIDER_FAILURE = 0x80041004;

	public static final int WBEM_E_INVALID_CLASS = 0x80041010;

	public static final int WBEM_E_TRANSPORT_FAILURE = 0x80041015;

	public static final int WBEM_E_SHUTTING_DOWN = 0x80041033;

	public static final int WBEM_E_SERVER_TOO_BUSY = 0x80041045;

	public static final int WBEM_E_BACKUP_RESTORE_WINMGMT_RUNNING = 0x80041060;

	public static final int WBEM_E_LOCAL_CREDENTIALS = 0x80041064;

	public static final int WBEM_E_CLIENT_TOO_SLOW = 0x80041067;

	public static final int WBEM_E_INVALID_STREAM = 0x8004100b;

	public static final int RPC_S_SERVER_UNAVAILABLE = 0x800706ba;

	public static final int E_FAIL = 0x80004005;

	public static final int WBEM_DCOM_ACCESS_DENIED = 0x80070005;

	/**
	 * The message gets a "WMI: " prefix, while hr is stored unchanged so callers can compare it
	 * with the code constants.
	 */
	public WMIException(String message, int hr) {
		super(CIMException.CIM_ERR_FAILED, "WMI: " + message);
		this.hr = hr;
	}

	/**
	 * Order matters here: element 0 must be a String and element 1 an Integer, because the
	 * Object[] constructor casts them by position.
	 */
	public Object[] getConstructorArguments() {
		return new Object[] { getDescription(),
				new Integer(hr) };
	}

	public WMIException(Object[] stuff) {
		super(CIMException.CIM_ERR_FAILED, (String) stuff[0]);
		this.hr = ((Integer) stuff[1]).intValue();
	}
}
