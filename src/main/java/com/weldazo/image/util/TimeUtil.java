/*
 * Converts between epoch seconds and text: currentUnixTime divides the current milliseconds by
 * 1000, and formatTime multiplies seconds back to milliseconds and formats them with the given
 * pattern in the default time zone.
 */
package com.weldazo.image.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeUtil {
	/**
	 * 生成当前UNIX时间戳
	 */
	public static long currentUnixTime() {
		Calendar c = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		return c.getTimeInMillis() / 1000;
	}


	public static String formatTime(long seconds, String format) {

		TimeZone tz = TimeZone.getDefault();
		long offset = tz.getRawOffset();
		Date date = new Date(seconds * 1000);
		DateFormat sdfs = new SimpleDateFormat(format);
		return sdfs.format(date);
	}
}
