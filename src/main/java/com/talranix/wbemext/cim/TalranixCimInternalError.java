/*
 * Exception fixed to the TALRANIX_CIM_ERR_INTERNAL_ERROR id. When arguments are given, the first
 * becomes the description, and a Throwable argument appends its stack trace.
 */
package com.talranix.wbemext.cim;

public final class TalranixCimInternalError extends TalranixCimException {
	public TalranixCimInternalError() {
		super(TALRANIX_CIM_ERR_INTERNAL_ERROR);
	}

	public TalranixCimInternalError(Object o1) {
		super(TALRANIX_CIM_ERR_INTERNAL_ERROR, o1);
	}

	public TalranixCimInternalError(Object o1, Object o2) {
		super(TALRANIX_CIM_ERR_INTERNAL_ERROR, o1, o2);
	}
}
