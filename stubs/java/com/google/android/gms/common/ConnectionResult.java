/*
 * Stand-in for Google Play services' ConnectionResult (a device service, not served from a
 * registry): the outcome of connecting a Play services client, with an optional PendingIntent
 * that lets the user fix the problem.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mStatusCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mStatusCode;
	}

	public boolean hasResolution() {
		return mStatusCode != SUCCESS && mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + mStatusCode + ", resolution=" + mResolution + "}";
	}
}
