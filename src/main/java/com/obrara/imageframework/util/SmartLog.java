package com.obrara.imageframework.util;

import android.util.Log;

/**
 * The image framework's log: a thin wrapper around android.util.Log that accepts a null message.
 */
public class SmartLog {

	public static void e(String tag, String msg) {
		// String.valueOf turns a null message into "null" rather than failing.
		Log.e(tag, String.valueOf(msg));
	}
}
