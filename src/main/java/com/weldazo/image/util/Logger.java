package com.weldazo.image.util;

import android.util.Log;

/**
 * SDK log output, written through android.util.Log at the named level.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * log writes at the verbose level, the lowest one, not at a level of its own.
	 */
	public static void log(String tag, String msg) {
		Log.v(tag, msg);
	}
}
