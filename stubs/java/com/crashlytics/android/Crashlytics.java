/*
 * Stand-in for Crashlytics (a crash-reporting service, not served from a registry). A caught
 * exception the app reports goes to the log; nothing leaves the device.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void logException(Throwable throwable) {
		Log.w("Crashlytics", "non-fatal exception", throwable);
	}
}
