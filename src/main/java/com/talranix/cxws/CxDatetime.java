/*
 * Formats millisecond timestamps as CIM datetime strings in the default time zone.
 */
package com.talranix.cxws;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * CIM datetime values, which the model keeps as Strings (yyyyMMddHHmmss.mmmmmm+UUU).
 */
public class CxDatetime {
	/** The local time of a millisecond timestamp, with its UTC offset in minutes. */
	public static String valueOf(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		// Includes the DST offset in force at that instant.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(cal.getTimeZone());
		// The negative case keeps the millisecond field in 0..999: millis = -1 gives -1 % 1000 =
		// -1, plus 1000 = 999. "000" pads the microseconds. An offset of 3600000 ms gives "+060".
		return f.format(cal.getTime()) + "." + new DecimalFormat("000").format(millis % 1000 < 0 ? millis % 1000 + 1000 : millis % 1000)
			+ "000" + new DecimalFormat("+000;-000").format(offset / 60000);
	}
}
