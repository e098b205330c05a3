package com.obrara.mhm.log;

import android.util.Log;

/**
 * The app's log: a thin wrapper around android.util.Log that accepts a null message.
 */
public class SmartLog {

	/**
	 * A null message is logged as the text "null" in every overload here.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
