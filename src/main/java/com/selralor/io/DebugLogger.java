package com.selralor.io;

import android.util.Log;

/**
 * class DebugLogger i is used to print the debug Log on command Line
 */

public class DebugLogger {
	private static final boolean showMethod = true;

	/**
	 * method debug is used to print the Log on command Line
	 * @param debug represent true or false
	 * @param method name of the method we invoke
	 * @param message show the log message
	 */
	public static void debug(boolean debug, String method, String message) {
		// Nothing is logged unless the caller passes true, so each call site chooses which switch
		// governs its message.
		if (debug) {
			Log.d(EIOConstants.EIO_TAG, method + " " + message);
		}
	}
}
