/*
 * Stand-in for the BugSense crash-reporting SDK (a crash-reporting service, not served
 * from a registry). It only keeps the session state the callers start; nothing is sent.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	private static String sApiKey;

	public static void initAndStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
	}

	public static boolean isSessionStarted() {
		return sApiKey != null;
	}
}
