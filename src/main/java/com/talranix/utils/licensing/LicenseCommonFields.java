/*
 * Holds two shared SimpleDateFormat patterns for licence time stamps; LicensesInfo locks
 * timeFormatter around each parse because SimpleDateFormat is not thread-safe.
 */
package com.talranix.utils.licensing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date formats of the licence fields: LICENSE_IMPORT_DATE is written with timeFormatter, and an
 * imported licence file is named "...LicenseFile__&lt;stamp&gt;.txt" with a timeFormatterInFilename
 * stamp.
 */
public class LicenseCommonFields
{
	public static final DateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final DateFormat timeFormatterInFilename = new SimpleDateFormat("yyyyMMdd_HHmmss");
}
