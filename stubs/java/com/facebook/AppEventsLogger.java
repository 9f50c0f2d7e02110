/*
 * Stand-in for the Facebook SDK 3.x AppEventsLogger (Facebook app analytics, a service not
 * served from a registry). An app activation is written to the log; nothing leaves the device.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
		Log.i("AppEventsLogger", "activateApp " + context.getPackageName() + " for application " + applicationId);
	}
}
