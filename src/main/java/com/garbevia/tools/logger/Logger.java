package com.garbevia.tools.logger;

import android.util.Log;

/**
 * Static logging front for the device layer; every message goes to android.util.Log under one tag.
 */
public final class Logger {

	public static final String TAG = "GarbeviaTools";

	/**
	 * Only static methods; there are no instances.
	 */
	private Logger() {
	}

	/**
	 * Logs a debug message. A null message is logged as "null", since Log refuses a null message.
	 *
	 * @param message text to log
	 */
	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	/**
	 * Logs a throwable, with its stack trace, at error level.
	 *
	 * @param throwable error to log; a null throwable logs a plain "null" line
	 */
	public static void error(Throwable throwable) {
		if (throwable == null) {
			Log.e(TAG, "null");
		} else {
			// getMessage may be null, and String.valueOf turns that into "null" for Log.
			Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
		}
	}
}
