package com.talranix.wbemext.cim;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.wbem.cim.CIMException;

public class TalranixCimException extends CIMException {

	public static final String TALRANIX_CIM_ERR_INTERNAL_ERROR = "TALRANIX_CIM_ERR_INTERNAL_ERROR";

	/**
	 * This form skips initializeCause, so no description or trace is added.
	 */
	TalranixCimException(String id) {
		super(id);
	}

	TalranixCimException(String id, Object o1) {
		super(id, o1);
		initializeCause();
	}

	TalranixCimException(String id, Object o1, Object o2) {
		super(id, o1, o2);
		initializeCause();
	}

	TalranixCimException(String id, Object o1, Object o2, Object o3) {
		super(id, o1, o2, o3);
		initializeCause();
	}

	private static String stacktrace(Throwable t) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.printStackTrace(new PrintStream(out));
		return out.toString();
	}

	/**
	 * The first non-null parameter's toString() becomes the description. The stack trace of the
	 * first Throwable parameter is then appended after a CAUSED BY marker.
	 */
	private void initializeCause() {
		// If the 0th parameter is a String, then it is the description for
		// the exception;
		// any other Object implies we can just use toString to make it a
		// String.
		Object[] params = getParams();
		if (params.length > 0 && params[0] != null) {
			setDescription(params[0].toString());
		}
		// If one of the parameters is a Throwable, the traceback should be
		// displayed in the
		// Description field in addition to the ID field. Note that if the
		// Description previously
		// was taken from the first parameter (above), it may not be the same
		// value.

		for (int i = 0; i < params.length; i++) {
			Object param = params[i];
			if (param instanceof Throwable) {
				// Uses the platform line separator, so the text differs between Windows and Unix.
				String nl = System.getProperty("line.separator");
				String traceMarker = nl + "CAUSED BY:" + nl;
				setDescription(getDescription() + traceMarker
						+ stacktrace((Throwable) param));
				// Only the first Throwable's trace is appended, even if several parameters are
				// Throwables.
				break;
			}
		}
	}

}
